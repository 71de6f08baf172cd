package valmeMex.valmeMex.generic;

import android.content.Intent;

/**
 * Handles the result of an activity started for one request code, see
 * BaseActivity.addOnActivityResultHandler.
 */
public interface ActivityResultHandler {
    /**
     * resultCode is typically Activity.RESULT_OK or RESULT_CANCELED; data can be null.
     */
    void onActivityResult(int resultCode, Intent data);
}
