// Stand-in (stubs/): plain replacement for the Scandit barcode picker, which is not served; a
// View holding its settings, overlay and listener. Recognition needs a Scandit licence key and
// none can be made here, so it accepts none and never starts recognizing: it shows a line saying
// so, and start/stopScanning only keep the state. The listener is never called by it.
package com.scandit.barcodepicker;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class BarcodePicker extends TextView {

    private final ScanSettings settings;
    private final ScanOverlay overlay = new ScanOverlay();
    private OnScanListener listener;
    private boolean scanning;

    public BarcodePicker(Context context, ScanSettings settings) {
        super(context);
        this.settings = settings;
        setGravity(Gravity.CENTER);
        setText("Barcode scanning is not available: no Scandit licence.");
    }

    public void setOnScanListener(OnScanListener listener) {
        this.listener = listener;
    }

    public ScanOverlay getOverlayView() {
        return overlay;
    }

    public void startScanning() {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }
}
