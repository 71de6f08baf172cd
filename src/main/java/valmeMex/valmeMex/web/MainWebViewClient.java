/*
 * Routes the main WebView's resource loading and link navigation for MainActivity. Resource
 * requests are answered first from the offline cache for the current app, then for photo URLs from
 * photo storage, and otherwise fall through to the default loading. Link clicks go to native mail,
 * SMS or phone sharing, or run a named method handler that toggles the loading view or opens an
 * external-content activity, and are then loaded in this same WebView; blacklisted substrings
 * leave navigation to the WebView itself. SSL errors are let through only for one host whose
 * untrusted certificate equals one bundled in the assets.
 */
package valmeMex.valmeMex.web;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.MixPanel;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.util.Util;

public class MainWebViewClient extends WebViewClient {

    /**
     * Marker substring: URLs containing it are dispatched by their "method" query parameter.
     */
    private static final String URL_METHOD_INDICATOR = "jeenee_method";
    /**
     * Marker substring for photo URLs, whose "path" query parameter is a token looked up in photo
     * storage.
     */
    private static final String URL_PHOTO_INDICATOR = "jeenee_url";

    private OfflineCache offlineCache;
    private PhotoStorage photoStorage;
    private MainActivity mainActivity;

    /**
     * Handlers are built before the fields are set, which is harmless because they read
     * mainActivity only when invoked.
     */
    public MainWebViewClient(MainActivity mainActivity, OfflineCache offlineCache, PhotoStorage photoStorage) {
        super();
        initOverrideUrlHandlers();
        this.offlineCache = offlineCache;
        this.photoStorage = photoStorage;
        this.mainActivity = mainActivity;
    }

    // the purpose of this option is to tell our app to not handle links itself with custom functions,
    // and to let our WebView handle them as it naturally want (i.e. links to a "...page=..." will do something specific)
    private String[] blacklistedUrlOverrideSubstrings = {
            "_page=",
            "jeenee",
            "about:blank",
            "account/login"
    };

    /**
     * Action for one method name; it receives the whole URL.
     */
    private interface UrlOverrideHandler {
        void OverrideUrl(String url);
    }

    /**
     * Keyed by the exact, case-sensitive value of the URL's "method" parameter.
     */
    private Map<String, UrlOverrideHandler> overrideUrlHandlers;
    private void initOverrideUrlHandlers() {
        overrideUrlHandlers = new HashMap<>();
        overrideUrlHandlers.put("StartSpinner", new UrlOverrideHandler() {
            @Override
            public void OverrideUrl(String url) {
                mainActivity.showLoadingView();
            }
        });
        overrideUrlHandlers.put("StopSpinner", new UrlOverrideHandler() {
            @Override
            public void OverrideUrl(String url) {
                mainActivity.hideLoadingView();
            }
        });
        overrideUrlHandlers.put("TargetBlank", new UrlOverrideHandler() {
            @Override
            public void OverrideUrl(String url) {
                // Passes the full method URL, not a parsed target, to ExternalContentActivity
                // under the "url" extra.
                Intent i = new Intent(mainActivity, ExternalContentActivity.class);
                i.putExtra("url", url);
                mainActivity.startActivity(i);
            }
        });
    }

    /**
     * Lowercases first, so "About:Blank" matches too; a single substring hit is enough.
     */
    private boolean isBlacklistedOverrideUrl(String url) {
        String toCheck = url.toLowerCase();
        for (String s : blacklistedUrlOverrideSubstrings) {
            if (toCheck.contains(s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Stays null below API 26, where didCrash() is not available, so logging and tracking
        // receive null rather than false.
        Boolean didCrash = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            didCrash = detail.didCrash();
        }
        Logger.logDebug("Renderer Gone. Did crash? " + didCrash);
        MixPanel.getInstance().trackWebViewCrash(didCrash);
        CrashlyticsHelper.logException(new Throwable("Webview crash"));
        return super.onRenderProcessGone(view, detail);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            // Any failure below, such as a bad URL, a missing field or an unreadable asset, lands
            // in the catch and cancels.
            String urlHost = (new URL(view.getUrl())).getHost();

            // Only one fixed host can ever proceed; requests to every other host are cancelled.
            if (!urlHost.equals("www.appsheet.com")) {
                Logger.logDebug(String.format("do not proceed with ssl erroring request to %s because it wasn't to www.appsheet.com", view.getUrl()));
                handler.cancel();
                return;
            }

            // Errors other than an untrusted issuer, such as expiry or a host mismatch, are
            // cancelled even for that host.
            if (error.getPrimaryError() != SslError.SSL_UNTRUSTED) {
                Logger.logDebug(String.format("do not proceed with ssl erroring request to %s because it wasn't an SSL_UNTRUSTED error", view.getUrl()));
                handler.cancel();
                return;
            }

            SslCertificate cert = error.getCertificate();
            // Reads the wrapped X509Certificate from a private field by reflection; if the field
            // is absent, the exception path cancels.
            Field field = cert.getClass().getDeclaredField("mX509Certificate");
            field.setAccessible(true);
            X509Certificate actualCert = (X509Certificate) field.get(cert);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Parses the certificate bundled in the assets to compare against the server's.
            InputStream caInput = mainActivity.getAssets().open("appsheet.com-ssl-certificate.txt");
            X509Certificate expectedCert = (X509Certificate) cf.generateCertificate(caInput);

            // Proceeds only on exact certificate equality, so a renewed server certificate is
            // cancelled until the asset matches it.
            if (!actualCert.equals(expectedCert)) {
                Logger.logDebug(String.format("do not proceed with ssl erroring request to %s because the response's certificate doesn't match the known good certificate. this may be happening because we updated our certificate, or because someone is trying to MITM us which would be poor", view.getUrl()));
                handler.cancel();
                return;
            }

            Logger.logDebug(String.format("proceeding with request to %s despite ssl error", view.getUrl()));
            handler.proceed();

        } catch (Exception e) {
            Logger.logDebugException("exception in SSL error handling code", e);
            Logger.logDebug(String.format("do not proceed with request to %s because of ssl error", view.getUrl()));
            handler.cancel();
            return;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        final String requestedUrl = request.getUrl().toString();
        // Cache entries are scoped by the current app's long name as well as by the URL.
        if (offlineCache.containsCachedDataForUrl(mainActivity, mainActivity.getCurrentAppLongName(), requestedUrl)) {
            OfflineCache.CachedFileMetadata metadata = offlineCache.getCachedDataForUrl(mainActivity, mainActivity.getCurrentAppLongName(), requestedUrl);

            // A reported hit can still yield null metadata; that case falls through to the final
            // super call.
            if (metadata != null) {
                FileInputStream inputStream;
                try {
                    inputStream = new FileInputStream(metadata.getFilePath());
                } catch (FileNotFoundException e) {
                    Logger.logDebugException("failed to return cached resource for url: " + requestedUrl, e);
                    return super.shouldInterceptRequest(view, request);
                }

                Logger.logDebug("intercepting request for url: " + requestedUrl);
                // Serves the cached file with its stored MIME type and an empty encoding.
                return new WebResourceResponse(metadata.getMimeType(),
                        "" /* character encoding */,
                        inputStream);
            }
        // not in the offline cache,
        // let's see if it's a photo, and then check the photo store if available
        } else if (requestedUrl.contains(URL_PHOTO_INDICATOR)) {
            // E.g. "…/img?jeenee_url=1&path=abc123" gives the token "abc123".
            Uri uri = Uri.parse(requestedUrl);
            String token = uri.getQueryParameter("path");
            InputStream fis = null;
            try {
                fis = photoStorage.openPhotoForToken(this.mainActivity, token);
            } catch (FileNotFoundException | SecurityException e) {
                Logger.logDebugException("failed to open photo file", e);
                return super.shouldInterceptRequest(view, request);
            }

            // This branch serves the photo as JPEG whatever the stored file type.
            return new WebResourceResponse("image/jpeg", "", fis);
        }

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // mailto, sms and tel links go to native apps, and true keeps the WebView from loading
        // them.
        if (ShareManager.isMailtoUrl(url)) {
            MailTo mailTo = MailTo.parse(url);
            ShareManager.shareWithEmail(this.mainActivity, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody());
            return true;
        } else if (ShareManager.isSmsUrl(url)) {
            ShareManager.shareWithSms(this.mainActivity, url);
            return true;
        } else if (ShareManager.isTelUrl(url)) {
            ShareManager.shareWithTelephone(this.mainActivity, url);
            return true;
        }

        // see details in isBlacklistedOverrideUrl, but basically we want to override for all URLs apart
        // from exceptions; method URLs contain the blacklisted "jeenee" but still go to their handlers
        if (isBlacklistedOverrideUrl(url) && !url.contains(URL_METHOD_INDICATOR)) {
            // false lets the WebView load the URL itself, e.g. a link containing "account/login".
            return false;
        }

        // for urls with "method" defined, let's try and handle these in a generic way
        if (url.contains(URL_METHOD_INDICATOR)) {
            Map<String, String> urlParams;
            try {
                // If the query string can't be parsed, the WebView's default loading takes over.
                urlParams = Util.getQueryStringParameters(url);
            } catch (Exception e) {
                Logger.logDebugException("failed to get method params of url when during overriding for url=" + url, e);
                return false;
            }

            // A marker without a "method" parameter is also left to the WebView.
            if (!urlParams.containsKey("method")) {
                Logger.logDebug("the url was in a format that should be overridden, but did not contain a method: " + url);
                return false;
            }

            String method = urlParams.get("method");

            if (overrideUrlHandlers.containsKey(method)) {
                try {
                    // Handler exceptions are logged and not rethrown, so the URL is still loaded
                    // below.
                    overrideUrlHandlers.get(method).OverrideUrl(url);
                } catch (Exception e) {
                    Logger.logDebugException("failed to override url=" + url + " with method=" + method, e);
                }
                Logger.logDebug("successfully overrode url=" + url + " with method=" + method);
            }else{
                // An unknown method only logs; the URL is still loaded below.
                Logger.logDebug("did not contain a handler for method=" + method);
            }
        }


        // load the URL in our own WebView
        view.loadUrl(url);

        // Every URL that reaches here, method URLs included after their handler, is loaded in this
        // WebView, and true stops the default load.
        return true;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        // The flag is read and reset in one call, so one request from the activity clears history
        // at most once.
        if (mainActivity.getAndResetShouldClearHistoryAfterLoad()){
            webView.clearHistory();
        }
        // Hides the loading view after every finished page, including one that a StartSpinner
        // method showed.
        mainActivity.hideLoadingView();
    }
}
