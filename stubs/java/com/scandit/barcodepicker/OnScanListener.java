// Stand-in (stubs/): plain replacement for the Scandit scan callback, which is not served.
package com.scandit.barcodepicker;

public interface OnScanListener {
    /** Called with the session holding the codes recognized in the last frame. */
    void didScan(ScanSession session);
}
