/*
 * Builds readable diagnostic lines for device name, OS release, app version and notification
 * token. sendEmailWithLogsAndDiagnosticInfo sends these lines through an email share intent, with
 * the app's log file attached.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;

import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

public class DiagnosticsHelper {

    private DiagnosticsHelper() {
    }

    public static String getDeviceModelString() {
        return "Device name: " + DeviceName.getDeviceName();
    }

    public static String getAndroidVersionString() {
        return "Android version: " + Build.VERSION.RELEASE;
    }

    public static String getDeviceNotificationTokenString(Context context) {
        // device notification key
        String deviceNotificationKey = FirebaseTokenContainer.getInstance(context).getToken();
        return "Device notification token: " + (deviceNotificationKey == null ? "<none>" : deviceNotificationKey);
    }

    /**
     * Joins the four lines with newlines in a fixed order: device, Android version, app version,
     * token.
     */
    public static String getAllDiagnosticInfoAsString(Context context) {
        return getDeviceModelString() + "\n" +
                getAndroidVersionString() + "\n" +
                getAppVersionString() + "\n" +
                getDeviceNotificationTokenString(context);
    }

    public static void sendEmailWithLogsAndDiagnosticInfo(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "AppSheet Diagnostic Information");
        intent.putExtra(Intent.EXTRA_TEXT, getAllDiagnosticInfoAsString(context));
        // The log file is exposed through the app's content provider, so the receiving mail app
        // can read it from the attachment URI.
        Uri fileUri = PrivateFileContentProvider.allowFile(Logger.getPathToLogFile(context));
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The chooser lets the user pick which installed app handles the send, instead of the
        // system default.
        context.startActivity(Intent.createChooser(intent, "Pick an Email provider"));
    }

    /**
     * Fixed text; not read from the installed package.
     */
    public static String getAppVersionString() {
        return "Appsheet version code: 9 version name: 13.8.1";
    }
}
