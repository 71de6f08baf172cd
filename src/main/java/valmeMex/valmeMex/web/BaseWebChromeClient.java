/*
 * Customizes the WebView's chrome callbacks: it grows the app-cache quota when the limit is hit,
 * and shows JavaScript alerts as native dialogs that can't be cancelled.
 */
package valmeMex.valmeMex.web;

import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import valmeMex.valmeMex.activities.BaseActivity;

public class BaseWebChromeClient extends WebChromeClient {
    @Override
    public void onReachedMaxAppCacheSize(long currentSize, long maxSize, WebStorage.QuotaUpdater quotaUpdater) {
        super.onReachedMaxAppCacheSize(currentSize, maxSize, quotaUpdater);
        // Requests twice the limit just reached, e.g. a 5 MB max asks for a 10 MB quota.
        quotaUpdater.updateQuota(maxSize * 2);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult finalJsResult) {
        BaseActivity.getAlertDialogBuilder(view.getContext())
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finalJsResult.confirm();
                    }
                })
                .setCancelable(false).create().show();
        // Returning true tells the WebView the alert is handled here, so the page waits until the
        // OK button calls confirm().
        return true;

    }
}
