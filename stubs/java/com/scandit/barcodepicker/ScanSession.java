// Stand-in (stubs/): plain replacement for the Scandit scan session, which is not served; the
// stand-in picker never recognizes, so runs and tests build one with the recognized codes and
// hand it to OnScanListener.didScan.
package com.scandit.barcodepicker;

import com.scandit.recognition.Barcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanSession {

    private final List<Barcode> newlyRecognizedCodes;

    public ScanSession(List<Barcode> newlyRecognizedCodes) {
        this.newlyRecognizedCodes = Collections.unmodifiableList(new ArrayList<>(newlyRecognizedCodes));
    }

    /** The codes recognized for the first time in this session's frame (never null). */
    public List<Barcode> getNewlyRecognizedCodes() {
        return newlyRecognizedCodes;
    }
}
