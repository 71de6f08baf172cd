/*
 * Static helpers that hand mailto, sms and tel URLs, or plain text, to other apps through Android
 * intents, with a prefix test for each URL kind.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import valmeMex.valmeMex.R;

public final class ShareManager {

    private static final String SHARE_CHOOSER_TITLE = "Share";

    private static final String MAIL_PROTOCOL = "mailto:";
    private static final String TELEPHONE_PROTOCOL = "tel:";
    private static final String SMS_PROTOCOL = "sms:";

    private ShareManager() {
    }

    /**
     * Matching is case-sensitive on the exact prefix, so MAILTO: or a leading space does not
     * match; the other two tests behave the same.
     */
    public static boolean isMailtoUrl(String url) {
        return url.startsWith(MAIL_PROTOCOL);
    }

    /**
     * The chooser lets the user pick among apps that handle SENDTO for this mailto address.
     */
    public static void shareWithEmail (Context context, String email, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        context.startActivity(Intent.createChooser(intent, SHARE_CHOOSER_TITLE));
    }

    public static boolean isSmsUrl(String url) {
        return url.startsWith(SMS_PROTOCOL);
    }

    /**
     * Example: sms:555?body=hi%20there gives number 555 and body hi there; without a ? the whole
     * rest of the URL is the number.
     */
    public static void shareWithSms(Context context, String url) {
        String phoneNumber = url.replace(SMS_PROTOCOL, "").split("\\?")[0];
        // Everything after the first "body=" becomes the body and is URL-decoded; an empty body
        // at the end is kept as "".
        String body = url.contains("body=") ? url.split("body=", -1)[1] : "";
        body = Uri.decode(body);

        Uri uri = Uri.fromParts("sms", phoneNumber, null);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra("sms_body", body);

        // Checked first because startActivity throws when no app handles the intent; the user sees
        // a toast instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toaster.displayToast("Sms messenger app not found. Can't send sms.");
        }
    }

    public static boolean isTelUrl(String url) {
        return url.startsWith(TELEPHONE_PROTOCOL);
    }

    /**
     * The whole URL becomes the intent data, so the dialer receives the tel: URI unchanged.
     */
    public static void shareWithTelephone(Context context, String url) {
        Intent launchDial = new Intent(Intent.ACTION_VIEW);
        launchDial.setData(Uri.parse(url));
        context.startActivity(launchDial);
    }

    /**
     * Unlike shareWithEmail, the chooser title here comes from a string resource.
     */
    public static void shareWithAnyApp(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        String shareTitle = context.getResources().getString(R.string.share_with);
        context.startActivity(Intent.createChooser(intent, shareTitle));
    }

}
