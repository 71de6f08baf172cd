package valmeMex.valmeMex.data;

/**
 * The host's answer for an app's shortcut, filled by Gson. The field names are the JSON keys.
 */
public class AppSheetShortcutInfo {
    /**
     * The capitalised names must stay as they are; renaming one breaks the Gson mapping.
     */
    public String HomescreenAppName;
    public String IconUrl;
}
