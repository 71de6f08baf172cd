// Stand-in (stubs/): plain replacement for the Scandit per-symbology settings, which are not
// served; it only keeps the values ScanActivity sets (no recognizer reads them here).
package com.scandit.recognition;

public class SymbologySettings {

    private short[] activeSymbolCounts;
    private boolean colorInvertedEnabled;

    public void setActiveSymbolCounts(short[] counts) {
        activeSymbolCounts = counts == null ? null : counts.clone();
    }

    public void setColorInvertedEnabled(boolean enabled) {
        colorInvertedEnabled = enabled;
    }
}
