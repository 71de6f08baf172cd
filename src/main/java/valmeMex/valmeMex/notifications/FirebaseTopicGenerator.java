package valmeMex.valmeMex.notifications;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Generate topics based on types of notifications.
 *
 */
public class FirebaseTopicGenerator {

    /**
     * Static helpers only; not instantiable.
     */
    private FirebaseTopicGenerator() {}

    /**
     * Converts the app GUID parameter to the matching Firebase topic by replacing dashes with underscores.
     * @param appGuid the GUID to convert.
     * @param notificationType whether the topic is for Data Only or UI notifications.
     * @return the matching Firebase topic for the given GUID.
     */
    public static String convertAppGuidToTopic(String appGuid, NotificationType notificationType) {
        // Example: "ab-cd-12" becomes "ab_cd_12" for UI and "DATA_ONLY_ab_cd_12" for any other
        // type.
        String topic = appGuid.replace("-", "_");
        if (notificationType == NotificationType.UI) {
            return topic;
        } else {
            return "DATA_ONLY_" + topic ;
        }
    }

    /**
     * Returns the Firebase topics for the given AppId.
     * This method will return both the UI and the Data Only topics for an app.
     * @param appGuid the app GUID.
     * @return Firebase topics matching the given app.
     */
    public static List<String> getTopicsForAppGuid(String appGuid) {
        // Fixed-size list: data-only topic first, then UI topic.
        return Arrays.asList(
           convertAppGuidToTopic(appGuid, NotificationType.DataOnly),
           convertAppGuidToTopic(appGuid, NotificationType.UI)
        );
    }

    /**
     * Converts a collection of appGuids to firebase topics.
     * @param appGuids the collections of GUIDS.
     * @return the matching Firebase Topics.
     */
    public static Collection<String> convertAppGuidsToTopics(Collection<String> appGuids) {
        // Two topics per GUID in input order; duplicate GUIDs produce duplicate topics.
        ArrayList<String> topics = new ArrayList<>();
        for(String appGuid : appGuids) {
            topics.add(convertAppGuidToTopic(appGuid, NotificationType.DataOnly));
            topics.add(convertAppGuidToTopic(appGuid, NotificationType.UI));

        }
        return topics;
    }
}
