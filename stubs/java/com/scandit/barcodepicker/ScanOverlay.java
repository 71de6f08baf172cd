// Stand-in (stubs/): plain replacement for the Scandit picker overlay, which is not served; it
// keeps the camera-switch visibility and torch setting (there is no camera view to draw them on).
package com.scandit.barcodepicker;

public class ScanOverlay {

    private int cameraSwitchVisibility;
    private boolean torchEnabled;

    ScanOverlay() {}

    public void setCameraSwitchVisibility(int visibility) {
        cameraSwitchVisibility = visibility;
    }

    public void setTorchEnabled(boolean enabled) {
        torchEnabled = enabled;
    }
}
