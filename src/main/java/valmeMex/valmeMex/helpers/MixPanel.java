/*
 * Sends analytics events to Mixpanel through one lazily created, process-wide instance. Each track
 * method builds a fresh map holding the app name and app GUID from the setters, adds its own
 * properties and hands the map to the Mixpanel client; trackShortcutAppStart alone skips those two
 * keys. Timeout exceptions and shortcut launches are randomly sampled, and sampled events carry
 * the factor so counts can be scaled back up. The low-memory counter lives on the instance, so its
 * throttling spans all callers.
 */
package valmeMex.valmeMex.helpers;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import valmeMex.valmeMex.AppSheetApplication;

public class MixPanel {

    /**
     * Monitor for the double-checked creation in getInstance; the volatile INSTANCE lets threads
     * that skip the lock see a fully built object.
     */
    private static final Object singletonLocker = new Object();

    private static final String TEST_TOKEN = "TEST_MIXPANEL_TOKEN_PLACEHOLDER";
    private static final String APPSHEET_TOKEN = "APPSHEET_MIXPANEL_TOKEN_PLACEHOLDER";
    private static final String APPSHEET_WEB_TOKEN = "APPSHEET_WEB_MIXPANEL_TOKEN_PLACEHOLDER";

    private static final String APP_NAME_PROPERTY = "zApp Name";
    private static final String APP_GUID_PROPERTY = "zApp Guid";

    private static final String DID_CRASH_PROPERTY = "zDidCrash";
    private static final String WEBVIEW_CRASH_EVENT_NAME = "Webview Crash";

    private static final String EXCEPTION_EVENT_NAME = "Exception";
    private static final String EXCEPTION_STACK_TRACE_PROPERTY = "zStackTrace";
    private static final String EXCEPTION_MESSAGE_PROPERTY = "zMessage";
    private static final String SAMPLE_FACTOR_PROPERTY = "zsample factor";

    private static final String LOW_MEMORY_EVENT_NAME = "Low Memory";
    private static final String LOW_MEMORY_EVENT_COUNTER_PROPERTY = "zEvent Counter";
    private static final String LOW_MEMORY_ACTIVITY_NAME_PROPERTY = "zActivity Name";

    private static final String SUBSCRIBE_TO_TOPICS_EVENT_NAME = "Subscribed to Topics";
    private static final String RECEIVE_NOTIFICATION_EVENT_NAME = "Received Notification";
    private static final String TOPIC_SUBSCRIPTION_COUNT_PROPERTY = "zSubscription Count";

    private static final String SHORTCUT_APP_START_EVENT_NAME = "InstallLaunching";

    private static final String PROPERTY_PREFIX = "z";

    private static volatile MixPanel INSTANCE = null;

    //init members
    private int mLowMemoryEventCounter;
    private String mAppName;
    private String mAppGuid;

    private static int DEFAULT_SAMPLE_FACTOR = 1000;
    private Random rnd;

    private MixpanelAPI mMixpanelAPI;

    /**
     * Both app fields start empty, so events sent before setAppName and setAppGuid still carry
     * both keys; the client is bound to the application context and APPSHEET_TOKEN.
     */
    private MixPanel() {

        mAppName = "";
        mAppGuid = "";
        mLowMemoryEventCounter = 0;

        mMixpanelAPI = MixpanelAPI.getInstance(AppSheetApplication.getContext(), APPSHEET_TOKEN);
        rnd = new Random();
    }

    public static MixPanel getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new MixPanel();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Caller keys get the z prefix unless they already start with z or their prefixed form is a
     * basic key: count becomes zcount, App Name stays App Name because zApp Name exists, and zApp
     * Name overwrites the basic app name. The check is case-sensitive, so Zfoo becomes zZfoo.
     */
    public void trackEvent(String name, @Nullable Map<String, Object> additionalProperties) {
        Map<String, Object> properties = this.getBasicProperties();

        if (null != additionalProperties) {
            for (String key : additionalProperties.keySet()) {
                Object value = additionalProperties.get(key);

                if (!key.startsWith(PROPERTY_PREFIX) && !properties.containsKey(PROPERTY_PREFIX + key)) {
                    key = PROPERTY_PREFIX + key;
                }

                properties.put(key, value);
            }
        }

        mMixpanelAPI.trackMap(name, properties);
    }

    /**
     * Only exceptions whose message contains timeout are sampled: about one in
     * DEFAULT_SAMPLE_FACTOR is sent, tagged with the factor, and the rest are dropped; all other
     * exceptions go out on every call.
     */
    public void trackException(Throwable e) {
        Map<String, Object> properties = this.getBasicProperties();

        if (shouldSampleException(e)) {
            if (!sample(DEFAULT_SAMPLE_FACTOR)) {
                return;
            }

            properties.put(SAMPLE_FACTOR_PROPERTY, DEFAULT_SAMPLE_FACTOR);
        }

        properties.put(EXCEPTION_MESSAGE_PROPERTY, e.getMessage());
        // The stack trace is stored as the StackTraceElement array itself, not as text.
        properties.put(EXCEPTION_STACK_TRACE_PROPERTY, e.getStackTrace());

        mMixpanelAPI.trackMap(EXCEPTION_EVENT_NAME, properties);
    }

    /**
     * The counter is read before it is incremented, so calls 1, 51 and 101 report, with zEvent
     * Counter set to 1, 51 and 101; the 49 calls between are only counted.
     */
    public void trackLowMemory(String activityName) {
        // reports the first event and then every 50th one
        if (mLowMemoryEventCounter++ % 50 != 0) return;

        Map<String, Object> properties = this.getBasicProperties();
        properties.put(LOW_MEMORY_EVENT_COUNTER_PROPERTY, mLowMemoryEventCounter);
        properties.put(LOW_MEMORY_ACTIVITY_NAME_PROPERTY, activityName);

        mMixpanelAPI.trackMap(LOW_MEMORY_EVENT_NAME, properties);
    }

    public void trackWebViewCrash(Boolean didCrash) {
        Map<String, Object> properties = this.getBasicProperties();

        if (null != didCrash) {
            properties.put(DID_CRASH_PROPERTY, didCrash);
        }

        mMixpanelAPI.trackMap(WEBVIEW_CRASH_EVENT_NAME, properties);
    }

    public void trackAppSubscriptions(int topicSubscriptionCount) {
        Map<String, Object> properties = this.getBasicProperties();
        properties.put(TOPIC_SUBSCRIPTION_COUNT_PROPERTY, topicSubscriptionCount);

        mMixpanelAPI.trackMap(SUBSCRIBE_TO_TOPICS_EVENT_NAME, properties);
    }

    public void trackNotificationReceive() {
        Map<String, Object> properties = this.getBasicProperties();

        mMixpanelAPI.trackMap(RECEIVE_NOTIFICATION_EVENT_NAME, properties);
    }

    /**
     * Sends about one launch in 1000 with only the sample factor and ZAppId; the capital Z key is
     * stored as written because it bypasses trackEvent's prefixing.
     */
    public void trackShortcutAppStart(String appId) {
        if (!sample(DEFAULT_SAMPLE_FACTOR)) {
            return;
        }

        Map<String, Object> properties = new HashMap<>();
        properties.put(SAMPLE_FACTOR_PROPERTY, DEFAULT_SAMPLE_FACTOR);
        properties.put("ZAppId", appId);

        mMixpanelAPI.trackMap(SHORTCUT_APP_START_EVENT_NAME, properties);
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setAppGuid(String appGuid) {
        this.mAppGuid = appGuid;
    }

    /**
     * Returns a new mutable map on each call, so callers can add to it without affecting other
     * events.
     */
    private Map<String, Object> getBasicProperties() {
        Map<String, Object> basicProperties = new HashMap<>();
        basicProperties.put(APP_NAME_PROPERTY, mAppName);
        basicProperties.put(APP_GUID_PROPERTY, mAppGuid);

        return basicProperties;
    }

    /**
     * A null throwable or null message means no sampling; the match is case-sensitive, so Timeout
     * does not count.
     */
    private boolean shouldSampleException(Throwable e) {
        if (null == e || null == e.getMessage()) {
            return false;
        }

        return e.getMessage().contains("timeout");
    }

    /**
     * True with probability 1/factor, since nextInt picks uniformly from 0 to factor-1; factor
     * must be positive or nextInt throws.
     */
    private boolean sample(int factor) {
        return rnd.nextInt(factor) == 0;
    }

    public void flush() {
        mMixpanelAPI.flush();
    }

}
