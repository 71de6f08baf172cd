// Stand-in (stubs/): plain replacement for the Scandit scan settings, which are not served; it
// keeps the enabled symbologies and one SymbologySettings per symbology asked for.
package com.scandit.barcodepicker;

import com.scandit.recognition.SymbologySettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ScanSettings {

    private final Set<Integer> enabledSymbologies = new HashSet<>();
    private final Map<Integer, SymbologySettings> symbologySettings = new HashMap<>();

    private ScanSettings() {}

    public static ScanSettings create() {
        return new ScanSettings();
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        if (enabled) {
            enabledSymbologies.add(symbology);
        } else {
            enabledSymbologies.remove(symbology);
        }
    }

    public SymbologySettings getSymbologySettings(int symbology) {
        SymbologySettings settings = symbologySettings.get(symbology);
        if (settings == null) {
            settings = new SymbologySettings();
            symbologySettings.put(symbology, settings);
        }
        return settings;
    }
}
