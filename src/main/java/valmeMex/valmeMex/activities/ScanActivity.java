/*
 * Asks for camera permission on create and, only once it is granted, builds a barcode picker for a
 * fixed set of symbologies and shows it as the whole screen. The first recognized code ends the
 * activity with RESULT_OK and an Intent holding the code's data under SCANNED_TEXT_KEY, plus the
 * callback string from the launching Intent passed back unchanged. If permission is refused, the
 * error dialog's button finishes the activity with no result set. onResume and onPause start and
 * stop the picker only once it exists, and isDone keeps a second result from being delivered.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.scandit.barcodepicker.BarcodePicker;
import com.scandit.barcodepicker.OnScanListener;
import com.scandit.barcodepicker.ScanOverlay;
import com.scandit.barcodepicker.ScanSession;
import com.scandit.barcodepicker.ScanSettings;
import com.scandit.barcodepicker.ScanditLicense;
import com.scandit.recognition.Barcode;

import java.util.Collections;
import java.util.List;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;

public class ScanActivity extends BaseActivity implements OnScanListener
{
	/**
	 * Key under which the scanned barcode's data is returned in the result Intent.
	 */
	public static final String SCANNED_TEXT_KEY = "text";
	/**
	 * Extra read from the launching Intent and written back into the result Intent under the same
	 * key, so the caller gets its own value back with the scan.
	 */
	public static final String CALLBACK_EXTRA_KEY = "callback";

	/**
	 * Request code sent with the camera permission request; WebViewActivity uses 1 for location.
	 */
	private static final int CAMERA_PERMISSION_REQUEST_CODE = 0;

	// Scandit SDK license key.
    private static final String SCANDIT_API_KEY = "YOUR_SCANDIT_LICENSE_KEY";
 
    /**
     * Stays null until the camera permission callback runs initializePicker, which is why onResume
     * and onPause test it first.
     */
    private BarcodePicker picker;

    /**
     * Set when the first code is handled, so later didScan calls return early and setResult and
     * finish run only once.
     */
    private boolean isDone;

    private String callback;
 
    public ScanActivity() {}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Null when the launcher supplied no such extra; it is returned as is either way.
        callback = getIntent().getStringExtra(CALLBACK_EXTRA_KEY);

        isDone = false;

        // request permission to access the camera
        explicitlyRequestPermission(Collections.singletonList(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE, new PermissionResultCallback()
        {
            @Override
            public void onPermissionResult(int[] permissionResult, Status status)
            {
                if(status.isSuccess())
                {
                    initializePicker();
                }
                else
                {
                    displayErrorDialog(getString(R.string.permission_not_granted_dialog_title), getString(R.string.permission_not_granted_scanner), getString(R.string.permission_not_granted_ok_text), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void initializePicker()
    {
        // Set the license key.
        ScanditLicense.setAppKey(SCANDIT_API_KEY);
 
        // Setup the bar code picker with the default settings.
        ScanSettings settings = ScanSettings.create();
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODABAR, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODE128, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODE39, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_DATA_MATRIX, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_EAN13, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_EAN8, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_QR, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_UPCE, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_UPCA, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_PDF417, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODE93, true);
        // Thirty-seven values, 4 through 40 inclusive, used as the accepted symbol counts for both
        // Code 128 and Code 39 below.
        short[] symbolCounts = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40 };
        settings.getSymbologySettings(Barcode.SYMBOLOGY_CODE128).setActiveSymbolCounts(symbolCounts);
        settings.getSymbologySettings(Barcode.SYMBOLOGY_CODE39).setActiveSymbolCounts(symbolCounts);
        
        // Lets QR codes printed light-on-dark be read as well as the normal dark-on-light form.
        settings.getSymbologySettings(Barcode.SYMBOLOGY_QR).setColorInvertedEnabled(true);
 
        // This instance is the scan listener, so results arrive in didScan.
        picker = new BarcodePicker(this, settings);
        picker.setOnScanListener(this);

        ScanOverlay overlay = picker.getOverlayView();
        overlay.setCameraSwitchVisibility(2);
        overlay.setTorchEnabled(true);

        // The picker is the entire content view; no layout resource is inflated.
        setContentView(picker);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void didScan(ScanSession session){
        // Further callbacks can still arrive after a result has been taken while the activity is
        // finishing; this drops them.
        if (isDone) {
            return;
        }
        
        List<Barcode> newlyRecognizedCodes = session.getNewlyRecognizedCodes();
        if(newlyRecognizedCodes.size() > 0)
        {
            isDone = true;
            
            // Only the first newly recognized code is used; any others in the same callback are
            // ignored.
            Barcode barcode = newlyRecognizedCodes.get(0);
            
            Intent intent = new Intent();
            intent.putExtra(SCANNED_TEXT_KEY, barcode.getData());
            intent.putExtra(CALLBACK_EXTRA_KEY, callback);
            setResult(RESULT_OK, intent);
            
            finish();
        }
    }
 
    /**
     * Restart the picker in onResume.
     */
    @Override
    protected void onResume() {
		// Before permission is granted there is no picker to start; once it exists, scanning
		// resumes each time the activity returns to the foreground.
		if (picker != null) {
			picker.startScanning();
		}
        super.onResume();
    }
 
    /**
     * Make sure to stop the picker in onPause.
     */
    @Override
    protected void onPause() {
		if (picker != null) {
			picker.stopScanning();
		}
        super.onPause();
    }
}
