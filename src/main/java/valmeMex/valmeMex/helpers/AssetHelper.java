package valmeMex.valmeMex.helpers;

import android.content.Context;

import org.apache.commons.io.IOUtils;

public class AssetHelper {
    public static String getAsset(Context context, String filePath) {
        try {
            // Reads the whole asset as a string with the platform default charset.
            return IOUtils.toString(context.getAssets().open(filePath));
        } catch (Exception e) {
            // Any failure becomes an unchecked exception that carries only the path and drops the
            // original cause.
            throw new RuntimeException("failed to load asset: " + filePath);
        }
    }
}
