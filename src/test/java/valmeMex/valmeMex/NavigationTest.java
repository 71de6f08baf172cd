/*
 * Drives MainActivity under Robolectric and checks, for each way the app can be opened, which URL
 * its WebView loads or which activity it starts. The cases are launch and new intents, bridge
 * calls from the page, the back key, AddonActivity and install-referrer broadcasts. send delivers
 * each intent through ActivityController.newIntent and then idles. loaded reads the shadow
 * WebView's last loaded URL. startUrl rebuilds the whole expected start query, so each assertion
 * compares complete strings rather than fragments. AppRun does the launching, bridge calls and
 * looper idling, so a step's effects are visible before the next assertion runs.
 */
package valmeMex.valmeMex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import valmeMex.valmeMex.activities.AddonActivity;
import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.data.RollOuts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-6: intents, bridge navigation, back, AddonActivity, install referrers that are ignored (a GUID one: ShortcutsTest). */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Every in-app URL below is built from this host as MainActivity reports it, so the expected
     * strings follow the app's own setting.
     */
    private static final String HOST = MainActivity.getAppSheetHost();

    /**
     * One controller receives a whole series of intents, so each assertion also shows that a later
     * intent replaces what the earlier one loaded, not only that the first launch works.
     */
    @Test
    public void intentsOpenTheirTargetAtLaunchAndLater() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("template", guid(1))).setup();
        MainActivity activity = controller.get();
        WebView webView = AppRun.webView(activity);
        // A template extra at launch gives that GUID's start URL with closeAfterSync false and an
        // empty hash.
        assertEquals(startUrl(guid(1), false, ""), loaded(activity));

        // A url extra pointing at the host is loaded unchanged in the main WebView.
        send(controller, new Intent().putExtra("url", HOST + "/page"));
        assertEquals(HOST + "/page", loaded(activity));
        // onPageFinished is called by hand on the client the activity installed; after a page
        // loaded from an intent finishes, the WebView's history must have been cleared.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOST + "/page");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());

        // A URL off the host is not loaded in place; an activity intent is started instead, and
        // building ExternalContentActivity from that intent checks that it shows the URL in its
        // own WebView.
        send(controller, new Intent().putExtra("url", "http://127.0.0.1/doc"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        ExternalContentActivity content = Robolectric.buildActivity(ExternalContentActivity.class, external).setup().get();
        assertEquals("http://127.0.0.1/doc",
                shadowOf((WebView) content.findViewById(R.id.external_content_webview)).getLastLoadedUrl());

        // An appid extra, sent to the running activity, behaves like the template extra at launch.
        send(controller, new Intent().putExtra("appid", guid(2)));
        assertEquals(startUrl(guid(2), false, ""), loaded(activity));

        // The return ticket is encoded with Uri.encode and must come back decoded: a ticket on the
        // host loads in place, while one off the host leaves as a started intent whose url extra
        // holds it.
        send(controller, view("appsheet://login?returnticket=" + Uri.encode(HOST + "/ticket?t=1")));
        assertEquals(HOST + "/ticket?t=1", loaded(activity));
        send(controller, view("appsheet://login?returnticket=" + Uri.encode("http://127.0.0.1/ticket")));
        assertEquals("http://127.0.0.1/ticket", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // Three link shapes give the same start URL: an app link with appGuid, a web start path
        // ending in the GUID, and appId. A fragment after the GUID becomes the hash, so "#h3" ends
        // the URL, and createShortcut=false adds nothing to it.
        send(controller, view("appsheet://app?appGuid=" + guid(3) + "#h3"));
        assertEquals(startUrl(guid(3), false, "#h3"), loaded(activity));
        send(controller, view("https://www.appsheet.com/start/" + guid(4) + "#h4"));
        assertEquals(startUrl(guid(4), false, "#h4"), loaded(activity));
        send(controller, view("appsheet://?appId=" + guid(5) + "&createShortcut=false"));
        assertEquals(startUrl(guid(5), false, ""), loaded(activity));

        // a tapped notification opens appsheet:// with the message data as string extras
        send(controller, view("appsheet://").putExtra("isNotification", "true")
                .putExtra("name", "OPEN_APP").putExtra("appGuid", guid(6)));
        assertEquals(startUrl(guid(6), false, ""), loaded(activity));
        send(controller, view("appsheet://").putExtra("isNotification", "true")
                .putExtra("name", "DEEP_LINK").putExtra("appGuid", guid(7)).putExtra("hashState", "#h7"));
        assertEquals(startUrl(guid(7), false, "#h7"), loaded(activity));

        // NDEF_DISCOVERED intents carrying the same URIs are handled like ACTION_VIEW; send also
        // checks that the manifest routes that action to MainActivity.
        send(controller, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("appsheet://app?appGuid=" + guid(8) + "#h8")));
        assertEquals(startUrl(guid(8), false, "#h8"), loaded(activity));
        send(controller, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(HOST + "/tag")));
        assertEquals(HOST + "/tag", loaded(activity));
    }

    /**
     * Each bridge method is invoked by name through AppRun.call, as the page would call it, and
     * its effect is checked on the activity, window, cookies, dialogs or rollout state.
     */
    @Test
    public void bridgeNavigatesStylesLocalizesAndAsksRollouts() {
        MainActivity activity = AppRun.launch();
        View loadingView = activity.findViewById(R.id.loading_view);
        // The loading view starts visible, and hideLoadingView must leave it INVISIBLE rather than
        // GONE.
        assertEquals(View.VISIBLE, loadingView.getVisibility());
        AppRun.call(activity, "hideLoadingView");
        assertEquals(View.INVISIBLE, loadingView.getVisibility());

        AppRun.call(activity, "navigateToApp", guid(1), "#h");
        assertEquals(startUrl(guid(1), false, "#h"), loaded(activity));
        // The close-after-sync variant differs from navigateToApp only in closeAfterSync=true
        // inside the URL.
        AppRun.call(activity, "navigateToAppAndCloseAfterSync", guid(2), "#h");
        assertEquals(startUrl(guid(2), true, "#h"), loaded(activity));

        // The six-digit string must yield opaque red, exactly Color.RED, so an alpha byte of zero
        // would fail this check.
        AppRun.call(activity, "setStatusBarColor", "#ff0000");
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());

        // CookieManager.getCookie returns null when no cookie remains for the URL, which is what
        // clearCookies must leave behind.
        CookieManager.getInstance().setCookie(HOST, "session=1");
        AppRun.call(activity, "clearCookies");
        assertNull(CookieManager.getInstance().getCookie(HOST));

        // Camera and storage permissions are granted before takePhoto; with them in place, the
        // test expects the source picker dialog to appear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The JSON maps the picker's English strings to replacements. The title and all three
        // items must come from it, and with the gallery enabled the existing-photo item sits
        // between take and cancel.
        AppRun.call(activity, "setNativeLocalizationStrings", "{\"Select a photo source\":\"Fotoquelle\","
                + "\"Take a photo\":\"Foto machen\",\"Choose an existing photo\":\"Foto wählen\",\"Cancel\":\"Abbrechen\"}");
        AppRun.call(activity, "setGalleryEnabledForImagePicker", true);
        // The "cb({0})" callback template is handed over, but only the dialog it opens is checked
        // here.
        AppRun.call(activity, "takePhoto", "cb({0})");
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Fotoquelle", picker.getTitle());
        assertArrayEquals(new CharSequence[]{"Foto machen", "Foto wählen", "Abbrechen"}, picker.getItems());

        // the page answers each rollout question through the script's callback
        AppRun.call(activity, "setCurrentAppGuid", guid(3), false);
        ShadowWebView page = shadowOf(AppRun.webView(activity));
        assertEquals("window.AppModel.inRollout('firebaseImages')", page.getLastEvaluatedJavascript());
        assertFalse(MainActivity.mRollOuts.inRollOut(RollOuts.RollOutName.firebaseImages));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(MainActivity.mRollOuts.inRollOut(RollOuts.RollOutName.firebaseImages));

        // closeAppSheet given the host finishes the activity.
        AppRun.call(activity, "closeAppSheet", HOST);
        assertTrue(activity.isFinishing());
    }

    /**
     * The back key is routed through the page first, and the page's answer through the goBack
     * bridge call decides between WebView history and a close dialog.
     */
    @Test
    public void backKeyAsksThePageWhichGoesBackOrOffersToClose() {
        MainActivity activity = AppRun.launch();
        WebView webView = AppRun.webView(activity);
        // onBackPressed does not navigate itself; it only runs a JeeneeAndroid.goBack( script,
        // which ranScript finds by prefix.
        activity.onBackPressed();
        assertTrue(AppRun.ranScript("JeeneeAndroid.goBack("));

        // With WebView history available, goBack(true) calls WebView.goBack exactly once and shows
        // no dialog.
        shadowOf(webView).setCanGoBack(true);
        AppRun.call(activity, "goBack", true);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // goBack(false) opens a dialog even though the WebView could go back; first is kept so the
        // next call can be shown to open a new one.
        AppRun.call(activity, "goBack", false); // the page has no history of its own
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

        // Without WebView history, goBack(true) also opens the close dialog. Its positive button
        // moves the task to the back, and goBack is not called again, so the count stays 1.
        shadowOf(webView).setCanGoBack(false);
        AppRun.call(activity, "goBack", true);
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, close);
        assertEquals(activity.getString(R.string.close_dialog_title), shadowOf(close).getTitle());
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs the work the click posted before the task state is read.
        AppRun.idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void addonOpensTheAppCreationPageForItsDocumentThenFinishes() {
        // The docId "1a b" shows the encoding: its space becomes %20 in the landing-page query,
        // and the default app name is encoded the same way.
        AddonActivity addon = Robolectric.buildActivity(AddonActivity.class,
                new Intent().putExtra("docId", "1a b")).setup().get();
        // AddonActivity finishes during setup, after starting an intent whose url extra is the
        // landing page.
        assertTrue(addon.isFinishing());
        Intent started = shadowOf(addon).getNextStartedActivity();
        String page = HOST + "/template/AndroidAddonLandingPage?docId=1a%20b&appName=Your%20New%20App";
        assertEquals(page, started.getStringExtra("url"));
        // Launching MainActivity with that started intent loads the page unchanged, since it is on
        // the host.
        assertEquals(page, loaded(AppRun.launch(started)));
    }

    @Test
    public void badHashColourDocumentAndReferrersAreIgnored() {
        MainActivity activity = AppRun.launch();
        // A hash without a leading '#' is rejected with a toast, and the app still opens with an
        // empty hash.
        AppRun.call(activity, "navigateToApp", guid(1), "h");
        assertEquals("Invalid deep link.", ShadowToast.getTextOfLatestToast());
        assertEquals(startUrl(guid(1), false, ""), loaded(activity));

        AppRun.call(activity, "setStatusBarColor", "#ff0000");
        // A string that does not parse as a colour leaves the red set just before.
        AppRun.call(activity, "setStatusBarColor", "reddish");
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());

        Application app = RuntimeEnvironment.getApplication();
        // Neither an organic store referrer nor an empty one starts an activity; the referrer text
        // serves as the assertion message, so a failure names the case.
        for (String referrer : new String[]{"utm_source=google-play&utm_medium=organic", ""}) {
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
            AppRun.idle();
            assertNull(referrer, shadowOf(app).getNextStartedActivity());
        }

        // With no docId extra, AddonActivity still finishes but starts nothing.
        AddonActivity addon = Robolectric.buildActivity(AddonActivity.class).setup().get();
        assertTrue(addon.isFinishing());
        assertNull(shadowOf(addon).getNextStartedActivity());
    }

    /** Delivers an intent to the running activity; one without a component must reach it through the manifest. */
    private static void send(ActivityController<MainActivity> controller, Intent intent) {
        // newIntent calls the activity directly and skips intent resolution, so an intent without
        // a component is first resolved against the manifest; the test fails if its filters would
        // not reach MainActivity.
        if (intent.getComponent() == null) {
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertEquals(intent.toString(), MainActivity.class.getName(), target.activityInfo.name);
        }
        controller.newIntent(intent);
        // Idling the main looper lets any work that onNewIntent posts finish before the caller
        // asserts.
        AppRun.idle();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static String loaded(MainActivity activity) {
        // getLastLoadedUrl gives the last URL passed to loadUrl, so it shows the most recent
        // navigation only.
        return shadowOf(AppRun.webView(activity)).getLastLoadedUrl();
    }

    private static String guid(int n) {
        // The last digit is n, so guid(1) ends in 000000000001 and single-digit n keeps the
        // 36-character GUID shape; n of 10 or more would make it one character longer.
        return "6f1c2a3b-4d5e-4f60-8a7b-00000000000" + n;
    }

    private static String startUrl(String guid, boolean closeAfterSync, String hash) {
        // For example, startUrl(guid(3), false, "#h3") is HOST followed by
        // ?appver=13.8.1&android=true&from=, the GUID, &closeAfterSync=false&a=1t&osv= and the
        // run's Build.VERSION.RELEASE, then the fixed wlg and whitelabel pair and #h3. The hash is
        // appended raw, so callers include the '#'.
        return HOST + "?appver=13.8.1&android=true&from=" + guid + "&closeAfterSync=" + closeAfterSync
                + "&a=1t&osv=" + Build.VERSION.RELEASE + "&wlg=appsheet-YOUR_APP_GUID&whitelabel=true" + hash;
    }
}
