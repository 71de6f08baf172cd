// Stand-in (stubs/): plain replacement for the Scandit recognized barcode, which is not served;
// it carries the symbology and the decoded text given to it (tests and runs build one by hand).
package com.scandit.recognition;

public class Barcode {

    public static final int SYMBOLOGY_EAN13 = 1;
    public static final int SYMBOLOGY_EAN8 = 2;
    public static final int SYMBOLOGY_UPCA = 3;
    public static final int SYMBOLOGY_UPCE = 4;
    public static final int SYMBOLOGY_CODE39 = 5;
    public static final int SYMBOLOGY_CODE93 = 6;
    public static final int SYMBOLOGY_CODE128 = 7;
    public static final int SYMBOLOGY_INTERLEAVED_2_OF_5 = 8;
    public static final int SYMBOLOGY_CODABAR = 9;
    public static final int SYMBOLOGY_QR = 10;
    public static final int SYMBOLOGY_DATA_MATRIX = 11;
    public static final int SYMBOLOGY_PDF417 = 12;

    private final int symbology;
    private final String data;

    public Barcode(int symbology, String data) {
        this.symbology = symbology;
        this.data = data;
    }

    /** The decoded text of the code. */
    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Barcode(" + symbology + ", " + data + ")";
    }
}
