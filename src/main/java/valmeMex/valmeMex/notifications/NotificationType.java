package valmeMex.valmeMex.notifications;

/**
 * The kinds of notification an app can send; each has its own Firebase topic.
 */
public enum NotificationType {
    UI, DataOnly
}
