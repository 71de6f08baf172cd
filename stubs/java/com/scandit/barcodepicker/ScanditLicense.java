// Stand-in (stubs/): plain replacement for the Scandit licence holder, which is not served; it
// just stores the key it is given (the stand-in BarcodePicker accepts no key, none can be made).
package com.scandit.barcodepicker;

public class ScanditLicense {

    private static String appKey;

    private ScanditLicense() {}

    public static synchronized void setAppKey(String key) {
        appKey = key;
    }
}
