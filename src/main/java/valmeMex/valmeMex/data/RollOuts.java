/*
 * Keeps on/off rollout flags keyed by the enum constant's name.
 */
package valmeMex.valmeMex.data;

import java.util.HashMap;

public class RollOuts {

    public enum RollOutName {
        firebaseImages,
    }

    private HashMap<String, Boolean> mRollOuts;

    public RollOuts() {
        mRollOuts = new HashMap<>();
    }

    public void setRollOut(RollOutName rollOut, boolean inRollOut) {
        mRollOuts.put(rollOut.name(), inRollOut);
    }

    public boolean inRollOut(RollOutName rollOut) {
        // A flag that was never set reads as false, because the map returns null for it.
        return Boolean.TRUE.equals(mRollOuts.get(rollOut.name()));
    }
}
