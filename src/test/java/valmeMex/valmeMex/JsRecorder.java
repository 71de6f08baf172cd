package valmeMex.valmeMex;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test shadow (robolectric.properties): keeps every script a WebView is given, as the page would see them. */
@Implements(WebView.class)
public class JsRecorder extends ShadowWebView {

    /**
     * Static and shared by every WebView, so scripts from earlier steps stay in the list until a
     * test clears it.
     */
    public static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Recorded before the real call, so the script is kept even if evaluating it throws.
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
