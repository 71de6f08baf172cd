/*
 * Opens the URL from the "url" extra in a WebView that exposes no JavaScript object to the page.
 */
package valmeMex.valmeMex.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;

/**
 * An activity to hold a webview. Only use this for opening external websites.
 */
public class ExternalContentActivity extends WebViewActivity {

    public static final String URL_EXTRA_KEY = "url";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getWebView() returns this field, so the layout is set and the field assigned before
        // super.onCreate runs.
        setContentView(R.layout.activity_external_content);
        webView = findViewById(R.id.external_content_webview);

        super.onCreate(savedInstanceState);

        setupWebView();
        handleUrl(getIntent().getStringExtra(URL_EXTRA_KEY));
    }

    private void handleUrl(String uriString){
        Logger.logDebug("navigating external content webview to url: " + uriString);
        webView.loadUrl(uriString);
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    @Override
    protected void setupWebView() {
        super.setupWebView();
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to another app.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected Object getJavascriptInterface() {
        // Returns null for both the object and its name, so there is no bridge for pages to call.
        return null;
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return null;
    }
}
