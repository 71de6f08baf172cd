/*
 * Robolectric tests of how the main activity and its WebView handle web content: the offline cache
 * of files on TestServer, stored photos and cached files served through shouldInterceptRequest,
 * links sent to the PDF viewer, to the external content screen and to other apps, mail, SMS and
 * dialer links, toasts when no app can take a link, the PDF viewer's download and hand-off, and
 * sharing text. serve puts files on the shared TestServer under unique names. heldServer is a
 * loopback server whose answer waits on latches, so a download can be kept in flight. load builds
 * a fake GET request to see what the client would serve, and install registers a fake app for a
 * URI scheme. Cache tests end with clearCache so cached entries do not carry into later tests.
 */
package valmeMex.valmeMex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.activities.MissingBrowserActivity;
import valmeMex.valmeMex.activities.PdfViewerActivity;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-17: offline cache, stored photos, links, PDF, share. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

    /**
     * Served by several tests and compared unchanged with what the viewer hands on.
     */
    private static final String PDF = "%PDF-1.4 test";

    @Test
    public void offlineCacheDownloadsServesReplacesAndClears() throws Exception {
        String u1 = serve("c1.txt", "one");
        String u2 = serve("c2.html", "<p>two</p>");
        MainActivity a = AppRun.launch();
        AppRun.call(a, "setCurrentTemplate", "T");

        // The list holds u1 twice and a blank entry; the progress checks below expect 2 files in
        // total, so duplicates and blank entries are dropped.
        AppRun.call(a, "cacheFiles", "[\"" + u1 + "\",\"" + u2 + "\",\" \",\"" + u1 + "\"]", "T", "cached1()");
        AppRun.waitFor(() -> AppRun.ranScript("cached1()") && AppRun.ranScript("\"completionType\":\"CacheChanged\""));
        // Exactly two progress calls, one of which reports 2 of 2.
        assertEquals(2, JsRecorder.SCRIPTS.stream().filter(s -> s.contains("JeeneeBrowserAPI.offlineProgressChanged")).count());
        assertTrue(AppRun.ranScript("JeeneeBrowserAPI.offlineProgressChanged({\"totalFilesToCache\":2,\"filesCached\":2})"));
        assertTrue(AppRun.ranScript("new CustomEvent('nativeCacheComplete'"));
        WebResourceResponse cached = load(a, u1);
        // The MIME type follows the file's extension: .txt gives text/plain.
        assertEquals("text/plain", cached.getMimeType());
        assertEquals("one", IOUtils.toString(cached.getData(), "UTF-8"));
        // The file path is taken before the list is replaced, so the check below can see that the
        // file was deleted.
        File file1 = new File(OfflineCache.getInstance(a).getCachedDataForUrl(a, "T", u1).getFilePath());

        // the new list drops u1; u2 is already there, so nothing is fetched
        AppRun.call(a, "cacheFiles", "[\"" + u2 + "\"]", "T", "cached2()");
        // Waits for the second request's callback before checking what is still served.
        AppRun.waitFor(() -> AppRun.ranScript("cached2()"));
        // Nothing had to be fetched, so the completion type is NoUpdate rather than CacheChanged.
        assertTrue(AppRun.ranScript("{\"completionType\":\"NoUpdate\"}"));
        // An entry dropped from the list is no longer served, and its file is removed.
        assertNull(load(a, u1));
        assertFalse(file1.exists());
        assertNotNull(load(a, u2));

        AppRun.call(a, "clearCache");
        AppRun.call(a, "clearCache"); // a second clear must not throw
        // null here means the WebView would fetch from the network itself.
        assertNull(load(a, u2));

        a.onLowMemory();
        // Low memory is passed to the page as a nativeLowMemory DOM event.
        assertTrue(AppRun.ranScript("new CustomEvent('nativeLowMemory'"));
    }

    @Test
    public void aRecreatedActivitySeesWhatDownloadsInFlightCache() throws Exception {
        // a loopback server that holds its answer, so the download is still in flight below
        CountDownLatch release = new CountDownLatch(1);
        // This asked latch is not awaited; only release matters, keeping the download unfinished
        // while a second activity is launched.
        HttpServer held = heldServer(new CountDownLatch(1), release);
        String url = "http://127.0.0.1:" + held.getAddress().getPort() + "/held.txt";
        try {
            MainActivity first = AppRun.launch();
            AppRun.call(first, "cacheFiles", "[\"" + url + "\"]", "H", "heldCached()");
            // A new MainActivity that takes the same template before the first one's download
            // ends.
            MainActivity second = AppRun.launch();
            AppRun.call(second, "setCurrentTemplate", "H");
            release.countDown();
            AppRun.waitFor(() -> AppRun.ranScript("heldCached()"));
            // The second activity serves the file the first one's download wrote, so cache state
            // is shared across activity instances.
            assertEquals("held", IOUtils.toString(load(second, url).getData(), "UTF-8"));
            AppRun.call(second, "clearCache");
        } finally {
            // Stopped in finally so the server does not outlive a failed test.
            held.stop(0);
        }
    }

    @Test
    public void cacheRequestsMadeWhileOneDownloadsRunAfterIt() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer held = heldServer(asked, release);
        try {
            MainActivity a = AppRun.launch();
            AppRun.call(a, "cacheFiles", "[\"http://127.0.0.1:" + held.getAddress().getPort() + "/q.txt\"]", "Q1", "q1()");
            // Waits until the first download has reached the server, so the next two requests are
            // made while it is held.
            asked.await();
            AppRun.callAndJoin(a, "cacheFiles", "[\"" + serve("q2.txt", "two") + "\"]", "Q2", "q2()");
            AppRun.callAndJoin(a, "cacheFiles", "[\"" + serve("q3.txt", "three") + "\"]", "Q3", "q3()");
            release.countDown();
            // All three callbacks run after release, so requests made during a download run
            // afterwards rather than being dropped.
            AppRun.waitFor(() -> AppRun.ranScript("q1()") && AppRun.ranScript("q2()") && AppRun.ranScript("q3()"));
            AppRun.call(a, "clearCache");
        } finally {
            held.stop(0);
        }
    }

    @Test
    public void storedPhotoIsServedAsJpeg() throws Exception {
        MainActivity a = AppRun.launch();
        // Arbitrary bytes; the response must return them unchanged.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        PhotoStorage.FileTokenPair photo = PhotoStorage.getInstance(a).createUniqueFile(a);
        FileUtils.writeByteArrayToFile(photo.getFile(), jpeg);

        // A jeenee_url request whose path parameter is the photo's token is answered from the
        // stored file as image/jpeg.
        WebResourceResponse response = load(a, "https://www.appsheet.com/jeenee_url?path=" + photo.getToken());
        assertEquals("image/jpeg", response.getMimeType());
        assertArrayEquals(jpeg, IOUtils.toByteArray(response.getData()));
    }

    @Test
    public void bridgeLinksOpenTheirScreens() throws Exception {
        MainActivity a = AppRun.launch();
        ShadowActivity started = shadowOf(a);
        AppRun.call(a, "setAuthCookie", "abc");
        // An empty cache request still sets the template L, which the PDF intent below carries as
        // appLongName.
        AppRun.call(a, "cacheFiles", "[]", "L", "linksCached()");
        AppRun.waitFor(() -> AppRun.ranScript("linksCached()"));

        // The upper-case .PDF extension still reaches the PDF viewer, so the extension check
        // ignores case.
        AppRun.call(a, "externalLink", "http://127.0.0.1/doc.PDF");
        Intent pdf = started.getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("http://127.0.0.1/doc.PDF", pdf.getStringExtra("pdf_url"));
        assertEquals("L", pdf.getStringExtra("appLongName"));
        // The auth cookie set earlier goes with the intent, for the viewer's download.
        assertEquals("abc", pdf.getStringExtra("extra_auth_cookie"));

        install("com.scanner", "zxing");
        AppRun.call(a, "externalLink", "intent://scan/#Intent;scheme=zxing;package=com.scanner;end");
        Intent app = started.getNextStartedActivity();
        assertEquals("zxing://scan/", app.getDataString());
        assertEquals("com.scanner", app.getPackage());

        // Other http links open inside the app's ExternalContentActivity.
        AppRun.call(a, "externalLink", "http://127.0.0.1/page");
        Intent external = started.getNextStartedActivity();
        assertEquals(ExternalContentActivity.class.getName(), external.getComponent().getClassName());
        assertEquals("http://127.0.0.1/page", external.getStringExtra("url"));

        AppRun.call(a, "externalIntent", "geo:1,2");
        assertView(started.getNextStartedActivity(), "geo:1,2");

        // openInNativeBrowser needs an installed https handler; without one it shows a toast, as
        // tested below.
        install("com.browser", "https");
        AppRun.call(a, "openInNativeBrowser", "https://127.0.0.1/x");
        assertView(started.getNextStartedActivity(), "https://127.0.0.1/x");

        AppRun.call(a, "openMap", "geo:0,0?q=cafe");
        Intent map = started.getNextStartedActivity();
        assertView(map, "geo:0,0?q=cafe");
        // Map links name the maps package directly.
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());

        AppRun.call(a, "triggerChromeInstall");
        assertEquals(MissingBrowserActivity.class.getName(), started.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageLinksGoToMailSmsDialerAndMethodHandlers() throws Exception {
        MainActivity a = AppRun.launch();
        ShadowActivity started = shadowOf(a);
        WebView webView = AppRun.webView(a);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // true means the client handled the link itself; the mail is started through a chooser, so
        // the SENDTO intent is unwrapped.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b?subject=s&body=b"));
        Intent mail = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The query is stripped from the data; subject and body become extras.
        assertEquals("a@b", mail.getData().getSchemeSpecificPart());
        assertEquals("s", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("b", mail.getStringExtra(Intent.EXTRA_TEXT));

        install("com.sms", "sms");
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:123?body=hi%20there"));
        Intent sms = started.getNextStartedActivity();
        // The data keeps only sms:123; the body is percent-decoded into sms_body, and an empty
        // body gives "" rather than null.
        assertView(sms, "sms:123");
        assertEquals("hi there", sms.getStringExtra("sms_body"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:123?body="));
        assertEquals("", started.getNextStartedActivity().getStringExtra("sms_body"));

        // tel: links start a VIEW intent with no dialer registered first.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:555"));
        assertView(started.getNextStartedActivity(), "tel:555");

        View loading = a.findViewById(R.id.loading_view);
        String method = "https://www.appsheet.com/x?jeenee_method=1&method=";
        // The jeenee_method parameter counts with or without a value.
        client.shouldOverrideUrlLoading(webView, "https://www.appsheet.com/x?jeenee_method&method=StopSpinner");
        // The spinner change is posted to the main looper, so it is run before the visibility is
        // read.
        AppRun.idle();
        assertEquals(View.INVISIBLE, loading.getVisibility());
        client.shouldOverrideUrlLoading(webView, method + "StartSpinner");
        AppRun.idle();
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.shouldOverrideUrlLoading(webView, method + "TargetBlank");
        Intent blank = started.getNextStartedActivity();
        assertEquals(ExternalContentActivity.class.getName(), blank.getComponent().getClassName());
        // TargetBlank opens the whole method URL, query included, in ExternalContentActivity.
        assertEquals(method + "TargetBlank", blank.getStringExtra("url"));
    }

    @Test
    public void linksWithoutAnAppShowAToast() {
        MainActivity a = AppRun.launch();
        AppRun.call(a, "externalLink", "intent://scan/#Intent;scheme=zxing;package=com.nothing;end");
        assertEquals("No installed app can open com.nothing", ShadowToast.getTextOfLatestToast());
        AppRun.call(a, "openInNativeBrowser", "https://127.0.0.1/x");
        assertEquals("No app can handle url: https://127.0.0.1/x", ShadowToast.getTextOfLatestToast());
        WebView webView = AppRun.webView(a);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sms:123");
        // The SMS toast is posted, so the looper is run before the toast is read.
        AppRun.idle();
        assertEquals("Sms messenger app not found. Can't send sms.", ShadowToast.getTextOfLatestToast());
        // None of the three links started an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void pdfViewerDownloadsWithTheCookieAndHandsThePdfToAViewer() throws Exception {
        String url = serve("d.pdf", PDF);
        MainActivity main = AppRun.launch();
        AppRun.call(main, "setAuthCookie", "abc");
        PdfViewerActivity viewer = pdfViewer(main, url).get();
        WebView webView = viewer.findViewById(R.id.pdf_viwer_webview);
        // The page loaded into the viewer calls the pdf bridge; Robolectric runs no JavaScript, so
        // the test calls startDownloadingPdf itself.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("pdf.startDownloadingPdf()"));

        startDownloadingPdf(viewer);
        // The download runs off the main thread, so this waits for both the hand-off intent and
        // the final progress script.
        AppRun.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null && AppRun.ranScript("updateProgress(100)"));
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString(), view.getDataString().startsWith("content://valmeMex.valmeMex/private_files/"));
        // The viewer gets the downloaded bytes through the app's content provider.
        assertEquals(PDF, IOUtils.toString(viewer.getContentResolver().openInputStream(view.getData()), "UTF-8"));
        // the server keeps no headers: the request the downloader builds carries the cookie
        try (Response response = FileDownloader.downloadFileSync(url, "abc")) {
            // The cookie goes out under the name .JEENEEATH with the given value;
            // try-with-resources closes the response.
            assertEquals(".JEENEEATH=abc", response.request().header("Cookie"));
        }
    }

    @Test
    public void pdfViewerOpensACachedCopyWithoutDownloadAndFinishesOnReturn() throws Exception {
        String url = serve("p.pdf", PDF);
        MainActivity main = AppRun.launch();
        AppRun.call(main, "cacheFiles", "[\"" + url + "\"]", "P", "pdfCached()");
        AppRun.waitFor(() -> AppRun.ranScript("pdfCached()"));
        // The served file is deleted, so a fresh download would fail and the viewer must use the
        // cached copy.
        assertTrue(new File(TestServer.folder(), Uri.parse(url).getLastPathSegment()).delete());

        ActivityController<PdfViewerActivity> controller = pdfViewer(main, url);
        startDownloadingPdf(controller.get());
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        // The copy is handed over at once, with no wait, since nothing is downloaded.
        assertEquals(PDF, IOUtils.toString(main.getContentResolver().openInputStream(view.getData()), "UTF-8"));
        // Returning to the viewer after the PDF app finishes it.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pdfViewerTellsThePageOfA404AndOfAMissingViewer() throws Exception {
        MainActivity main = AppRun.launch();
        // The downloader's static OkHttpClient is read by reflection to count connections in use
        // before the request.
        ConnectionPool pool = ((OkHttpClient) ReflectionHelpers.getStaticField(FileDownloader.class, "client")).connectionPool();
        int inUse = pool.connectionCount() - pool.idleConnectionCount();
        // TestServer answers 404 for a file it does not have.
        PdfViewerActivity missing = pdfViewer(main, TestServer.url() + "/files/none.pdf").get();
        startDownloadingPdf(missing);
        AppRun.waitFor(() -> AppRun.ranScript("displayDownloadError()"));
        // A failed download starts no viewer and tells the page through displayDownloadError.
        assertNull(shadowOf(missing).getNextStartedActivity());
        // the 404 answer is closed, so its connection goes back to the downloader's pool
        assertEquals(inUse, pool.connectionCount() - pool.idleConnectionCount());

        PdfViewerActivity noReader = pdfViewer(main, serve("e.pdf", PDF)).get();
        // With this set, starting an activity that nothing resolves throws, so the hand-off fails
        // and the page is told through displayPdfReaderWarning.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        startDownloadingPdf(noReader);
        AppRun.waitFor(() -> AppRun.ranScript("displayPdfReaderWarning()"));
    }

    @Test
    public void shareTextOffersTheMessageToAnyApp() {
        MainActivity a = AppRun.launch();
        AppRun.call(a, "shareText", "hello", "Greeting");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser is titled with the app's share_with string.
        assertEquals(a.getString(R.string.share_with), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Greeting", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Puts a file on the server replacement under a name of this run; returns its URL. */
    private static String serve(String name, String content) throws Exception {
        // The nanoTime prefix keeps names distinct, since every test in the JVM shares one server
        // folder.
        String unique = System.nanoTime() + name;
        FileUtils.writeStringToFile(new File(TestServer.folder(), unique), content, "UTF-8");
        return TestServer.url() + "/files/" + unique;
    }

    /** A loopback server that counts down asked on a request and holds its answer until release. */
    private static HttpServer heldServer(CountDownLatch asked, CountDownLatch release) throws Exception {
        // Port 0 takes a free port; with no executor set, handlers run on the server's own thread,
        // so a held request also holds any that follow.
        HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        held.createContext("/", exchange -> {
            asked.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // If interrupted while held, it returns without answering.
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // The length 4 is the byte length of "held"; close ends the exchange.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("held".getBytes());
            exchange.close();
        });
        held.start();
        return held;
    }

    private static WebResourceResponse load(MainActivity activity, final String url) {
        WebView webView = AppRun.webView(activity);
        // A bare GET with no headers; the client returns null when it has nothing of its own to
        // serve.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    /** Opens the PDF link through MainActivity and builds the viewer from the intent it starts. */
    private static ActivityController<PdfViewerActivity> pdfViewer(MainActivity main, String url) {
        AppRun.call(main, "externalLink", url);
        // setup takes the viewer through create, start and resume.
        return Robolectric.buildActivity(PdfViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static void startDownloadingPdf(PdfViewerActivity viewer) throws Exception {
        // The bridge is the object the viewer registers on its WebView under the name pdf.
        Object bridge = shadowOf((WebView) viewer.findViewById(R.id.pdf_viwer_webview)).getJavascriptInterface("pdf");
        Method method = bridge.getClass().getDeclaredMethod("startDownloadingPdf");
        // The method must carry @JavascriptInterface, or page scripts could not call it on a
        // device.
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        // setAccessible is needed because the bridge's class may not be public.
        method.setAccessible(true);
        method.invoke(bridge);
        // Runs the main-looper work the call posted.
        AppRun.idle();
    }

    /** Installs an app whose activity views URIs of the scheme. */
    private static void install(String pkg, String scheme) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // DEFAULT is needed because implicit startActivity only matches filters with that
        // category; BROWSABLE lets links from a page match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private static void assertView(Intent intent, String data) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(data, intent.getDataString());
    }
}
