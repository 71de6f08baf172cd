/*
 * Checks the push and connectivity side of MainActivity under Robolectric. It covers topic
 * subscriptions that wait for an FCM token, storing the token and handing it to the page, turning
 * incoming messages into notifications or page callbacks, and reporting network changes from a
 * polling thread. The @Before step clears static singletons by reflection so that each test starts
 * as a new process would. tokenIsStoredAndHandedToThePage calls the same reset mid-test to show
 * the token is read back from storage. Background work is awaited with AppRun.waitFor, and
 * reflection helpers reach private fields such as the messaging topic set and the poll thread.
 */
package valmeMex.valmeMex;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.notifications.MyFirebaseInstanceIDService;
import valmeMex.valmeMex.notifications.MyFirebaseMessagingService;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;
import valmeMex.valmeMex.storage.SyncRequiredManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18-21: topics, token, messages, network. FCM is the stand-in; the run plays the system. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Robolectric's application, shared by the stores, services and system managers used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // these singletons outlive a test here; a new process starts without them
        for (Class<?> type : new Class<?>[]{FirebaseTokenContainer.class, FirebaseMessaging.class, SyncRequiredManager.class}) {
            // Setting each class's static field named "instance" to null makes the next
            // getInstance build afresh from persisted state; getDeclaredField throws if a class
            // has no field of exactly that name.
            setField(type, "instance", null);
        }
    }

    @Test
    public void topicsWaitForTheTokenThenFollowTheApps() throws Exception {
        MainActivity activity = AppRun.launch();
        // The GUID is stored as a subscription at once, yet no topic is subscribed until a token
        // exists.
        AppRun.call(activity, "setCurrentAppGuid", "a-b", false);
        NotificationSubscriptionPersistenceLayer store = new NotificationSubscriptionPersistenceLayer(app);
        assertEquals(Collections.singletonList("a-b"), Arrays.asList(store.getAllNotificationSubscriptions()));
        assertTrue(topics().isEmpty());

        // Creating the instance-ID service leads to six topics. The current app "a-b" appears as
        // "a_b" and "DATA_ONLY_a_b", with its hyphen turned into an underscore.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create();
        AppRun.waitFor(() -> topics().size() == 6);
        assertEquals(set("all", "android", "whitelabel-test", "YOUR_APP_GUID", "DATA_ONLY_a_b", "a_b"), topics());

        // The duplicate "x" is stored once, and each app gets both a plain topic and a DATA_ONLY
        // one.
        AppRun.callAndJoin(activity, "subscribeToApps", "g", "[\"x\",\"y\",\"x\"]");
        assertEquals(Arrays.asList("x", "y"), sorted(store.getNotificationSubscriptions("g")));
        assertTrue(topics().containsAll(set("DATA_ONLY_x", "x", "DATA_ONLY_y", "y")));
        // A second list for group "g" replaces the first, so both of x's topics go and z's are
        // added. The malformed JSON after it changes nothing, and topics from outside the group
        // remain.
        AppRun.callAndJoin(activity, "subscribeToApps", "g", "[\"y\",\"z\"]");
        AppRun.callAndJoin(activity, "subscribeToApps", "g", "[\"x\"");
        assertEquals(Arrays.asList("y", "z"), sorted(store.getNotificationSubscriptions("g")));
        assertEquals(set("all", "android", "whitelabel-test", "YOUR_APP_GUID", "DATA_ONLY_a_b", "a_b",
                "DATA_ONLY_y", "y", "DATA_ONLY_z", "z"), topics());
    }

    @Test
    public void tokenIsStoredAndHandedToThePage() throws Exception {
        MainActivity activity = AppRun.launch();
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        // The token comes from FirebaseInstanceId, and the wait ends once the container has saved
        // that same string.
        String token = FirebaseInstanceId.getInstance().getToken();
        AppRun.waitFor(() -> token.equals(FirebaseTokenContainer.getInstance(app).getToken()));

        // Placeholders {0}, {1} and {2} are filled with the token, "true" and the app GUID.
        // Registering the listener runs the script once at once, and a refresh runs it again, for
        // a count of 2.
        String callback = "f('" + token + "','true','YOUR_APP_GUID')";
        AppRun.call(activity, "setOnTokenRefreshListener", "f('{0}','{1}','{2}')");
        assertEquals(1, Collections.frequency(JsRecorder.SCRIPTS, callback));
        service.onTokenRefresh();
        AppRun.waitFor(() -> Collections.frequency(JsRecorder.SCRIPTS, callback) == 2);

        // a template with more placeholders than values runs nothing
        AppRun.call(activity, "setOnTokenRefreshListener", "g('{0}','{1}','{2}','{3}')");
        assertFalse(AppRun.ranScript("g('"));

        // After the singletons are cleared, the new container must read the same token back from
        // storage.
        newProcess();
        assertEquals(token, FirebaseTokenContainer.getInstance(app).getToken());
    }

    @Test
    public void messagesShowNotificationsOrReachTheSyncListener() {
        MainActivity activity = AppRun.launch();
        Map<String, String> open = new HashMap<>();
        open.put("isNotification", "true");
        open.put("name", "OPEN_APP");
        open.put("appGuid", "G");
        // Two identical messages must give two separate notifications.
        receive(open, new RemoteMessage.Notification("Title", "Body"));
        receive(open, new RemoteMessage.Notification("Title", "Body"));

        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Title", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Body", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(R.drawable.ic_notif, notification.getSmallIcon().getResId());
        // The tap intent must resolve to MainActivity and carry the message data as string extras,
        // the same shape NavigationTest sends for a tapped notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        assertEquals(open, map(tap, "isNotification", "name", "appGuid"));

        // An APP_SYNC_REQUIRED message without a notification payload shows nothing. It arrives
        // before any listener exists, yet registering the listener still runs it with 'G', while
        // 'H' later reaches the listener directly; the notification count stays at the earlier 2.
        Map<String, String> sync = new HashMap<>();
        sync.put("name", "APP_SYNC_REQUIRED");
        sync.put("appGuid", "G");
        receive(sync, null);
        AppRun.call(activity, "setOnSyncRequiredListener", "s('{0}')");
        assertTrue(AppRun.ranScript("s('G')"));
        sync.put("appGuid", "H");
        receive(sync, null);
        assertTrue(AppRun.ranScript("s('H')"));
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void networkChangesReachThePage() throws Exception {
        MainActivity activity = AppRun.launch();
        AppRun.call(activity, "setOnNetworkConnectivityChangedListener", "n({0})");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The poller is read by reflection. TIMED_WAITING means it is sleeping after its first
        // check, which saw the network present.
        Thread poller = (Thread) get(get(activity, "networkStateChangeManager"), "networkPollThread");
        AppRun.waitFor(() -> poller.getState() == Thread.State.TIMED_WAITING); // its first poll saw the network

        // Removing the active network and waking the poller must produce n(false). SCRIPTS is
        // cleared afterwards so that n(true) can only come from the next poll.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        poll(activity);
        AppRun.waitFor(() -> AppRun.ranScript("n(false)"));
        JsRecorder.SCRIPTS.clear();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        poll(activity);
        AppRun.waitFor(() -> AppRun.ranScript("n(true)"));
    }

    @Test
    public void networkPollingEndsWithTheActivity() throws Exception {
        // After destroy, an interrupted poller must exit instead of polling again; join is capped
        // at 5 s so that a failure does not hang the run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Thread poller = (Thread) get(get(controller.get(), "networkStateChangeManager"), "networkPollThread");
        controller.destroy();
        poller.interrupt();
        poller.join(5000);
        assertFalse(poller.isAlive());
    }

    /** A message FCM delivers, each to a newly created service. */
    private void receive(Map<String, String> data, RemoteMessage.Notification notification) {
        // Each message goes to a newly created service, so nothing carries over between deliveries
        // in service fields.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("id", data, notification));
        // Idling lets work posted on the main looper, such as the notification or page script,
        // finish before the asserts.
        AppRun.idle();
    }

    /** The manager polls every 10 s: wake its thread now rather than wait. */
    private void poll(MainActivity activity) throws Exception {
        ((Thread) get(get(activity, "networkStateChangeManager"), "networkPollThread")).interrupt();
    }

    /** The topics the FCM stand-in holds (it has no getter). */
    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws Exception {
        synchronized (FirebaseMessaging.getInstance()) {
            // The set is copied while holding the instance's monitor, and callers compare the copy
            // after the lock is released.
            return new HashSet<>((Set<String>) get(FirebaseMessaging.getInstance(), "subscribedTopics"));
        }
    }

    private static Map<String, String> map(Intent intent, String... keys) {
        Map<String, String> map = new HashMap<>();
        for (String key : keys) {
            map.put(key, intent.getStringExtra(key));
        }
        return map;
    }

    private static List<String> sorted(String[] values) {
        // The array is sorted in place, and the returned list is a fixed-size view over it.
        Arrays.sort(values);
        return Arrays.asList(values);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static Object get(Object owner, String name) throws Exception {
        // Only fields declared on the object's runtime class are found, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void setField(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver means only static fields can be set.
        field.set(null, value);
    }
}
