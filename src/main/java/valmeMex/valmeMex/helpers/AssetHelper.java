/*
 * Reads a whole file from the app's bundled assets into a string and turns any failure into an
 * unchecked exception naming the path.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AssetHelper {
    public static String getAsset(Context context, String filePath) {
        try (InputStream asset = context.getAssets().open(filePath)) {
            return IOUtils.toString(asset);
        } catch (Exception e) {
            throw new RuntimeException("failed to load asset: " + filePath);
        }
    }
}
