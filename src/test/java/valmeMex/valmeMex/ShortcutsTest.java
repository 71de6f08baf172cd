/*
 * Checks shortcut creation in MainActivity against TestServer, which each test fills with apps
 * that have a random GUID, a name and, optionally, a PNG icon written to its folder. Pinned
 * shortcuts come from the createShortcut bridge call, from a template launch intent with
 * createShortcut set, and from an install-referrer broadcast naming an app. Dynamic shortcuts
 * follow setCurrentAppGuid. Results arrive off the main thread, so the tests poll ShortcutManager
 * or the latest toast through AppRun.waitFor.
 */
package valmeMex.valmeMex;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import valmeMex.valmeMex.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22 and 23: home-screen and dynamic shortcuts built from the host's shortcut info (the replacement server). */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    /**
     * Every failure case must show this exact two-line toast.
     */
    private static final String FAILURE = "Failed to create shortcut.\nMake sure device has internet connectivity.";

    @Test
    public void createShortcutPinsTheServersNameAndIconOpeningTheApp() throws Exception {
        String guid = app("Inventory", true);
        MainActivity activity = AppRun.launch();

        AppRun.call(activity, "createShortcut", guid);

        // The label is the server's app name, and the intent opens the app's link with
        // createShortcut=false. The 64-pixel PNG icon must arrive as a 192-pixel-wide bitmap.
        ShortcutInfo pinned = waitForPinned(guid);
        assertEquals("Inventory", pinned.getShortLabel().toString());
        assertEquals("appsheet://?appId=" + guid + "&createShortcut=false", pinned.getIntent().getDataString());
        assertEquals(Intent.ACTION_VIEW, pinned.getIntent().getAction());
        // getIcon and getBitmap are called by reflection because these tests do not reach them as
        // public API.
        Icon icon = ReflectionHelpers.callInstanceMethod(pinned, "getIcon");
        Bitmap bitmap = ReflectionHelpers.callInstanceMethod(icon, "getBitmap");
        assertEquals(192, bitmap.getWidth());
    }

    @Test
    public void createShortcutFailsWithToastWithoutIconUnknownAppOrOffline() throws Exception {
        MainActivity activity = AppRun.launch();
        // An app with no icon and a GUID the server does not know both fail. The toast is reset
        // first so that the wait sees a new toast rather than the previous one.
        for (String guid : new String[]{app("No icon", false), UUID.randomUUID().toString()}) {
            ShadowToast.reset();
            AppRun.call(activity, "createShortcut", guid);
            AppRun.waitFor(() -> FAILURE.equals(ShadowToast.getTextOfLatestToast()));
        }
        ShadowToast.reset();
        // With no active network info, even an app that has an icon must fail and pin nothing.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AppRun.call(activity, "createShortcut", app("Offline", true));
        AppRun.waitFor(() -> FAILURE.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shortcuts().getPinnedShortcuts().isEmpty());
    }

    @Test
    public void templateIntentAndInstallReferrerMakeTheShortcutAndOpenTheApp() throws Exception {
        String template = app("From template", true);
        // A template launch with createShortcut true both pins the shortcut and loads the app.
        MainActivity activity = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("template", template).putExtra("createShortcut", true));
        assertEquals("From template", waitForPinned(template).getShortLabel().toString());
        assertTrue(shadowOf(AppRun.webView(activity)).getLastLoadedUrl().contains(template));

        String referred = app("Referred", true);
        // A referrer that is a known app GUID pins that app and starts MainActivity with the GUID
        // in the appid extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("referrer", referred));
        AppRun.idle();
        assertEquals("Referred", waitForPinned(referred).getShortLabel().toString());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(referred, started.getStringExtra("appid"));
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void setCurrentAppGuidKeepsTheThreeLatestAppsButNotTheGallery() throws Exception {
        MainActivity activity = AppRun.launch();
        List<String> guids = new ArrayList<>();
        // Each of the four apps becomes a dynamic shortcut in turn, and the wait makes each one
        // register before the next is set.
        for (int i = 0; i < 4; i++) {
            String guid = app("App " + i, true);
            guids.add(guid);
            AppRun.call(activity, "setCurrentAppGuid", guid, false);
            AppRun.waitFor(() -> ids().contains(guid));
        }
        // This GUID is registered on the server but must add no shortcut. Absence cannot be
        // awaited, so a fixed 500 ms sleep is used. Only apps 1 to 3 remain, because the oldest
        // was dropped when the fourth arrived.
        String gallery = "c37bc8a4-6b53-4e71-812c-2348072cbf2e";
        TestServer.server().addApp(gallery, "Gallery", guids.get(0) + ".png");
        AppRun.call(activity, "setCurrentAppGuid", gallery, false);
        Thread.sleep(500);
        assertEquals(new HashSet<>(guids.subList(1, 4)), new HashSet<>(ids()));
    }

    // an app the host knows, with a PNG icon (or none)
    private static String app(String name, boolean withIcon) throws Exception {
        // Random GUIDs keep apps apart across tests that share one server and folder.
        String guid = UUID.randomUUID().toString();
        if (withIcon) {
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", new File(TestServer.folder(), guid + ".png"));
        }
        TestServer.server().addApp(guid, name, withIcon ? guid + ".png" : null);
        return guid;
    }

    private static ShortcutManager shortcuts() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
    }

    private static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo info : shortcuts().getDynamicShortcuts()) {
            ids.add(info.getId());
        }
        return ids;
    }

    private static ShortcutInfo waitForPinned(String guid) {
        AppRun.waitFor(() -> shortcuts().getPinnedShortcuts().stream().anyMatch(s -> s.getId().equals(guid)));
        return shortcuts().getPinnedShortcuts().stream().filter(s -> s.getId().equals(guid)).findFirst().get();
    }
}
