package valmeMex.valmeMex.helpers;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

import valmeMex.valmeMex.util.Util;

/**
 * Fills numbered placeholders {0}, {1}, ... in a JS callback string, one per insert call, in that
 * order.
 */
public class JsCallbackBuilder {

    private static final Pattern PARAMETER_PATTERN = Pattern.compile("(\\{\\d+\\})");

    private String currentCallbackString;
    private boolean invalid;
    private int totalParametersInserted;
    private final int totalParameters;

    public JsCallbackBuilder(String callbackString) {
        currentCallbackString = callbackString == null ? "" : callbackString;
        invalid = false;
        totalParametersInserted = 0;
        // groupCount() counts the capturing groups in the pattern, which is always 1. It does not
        // count the placeholders in the string, so any template counts as complete after one
        // insertion.
        totalParameters = PARAMETER_PATTERN.matcher(currentCallbackString).groupCount();
    }

    public JsCallbackBuilder insertNumberParameter(double parameter) {
        return insertCurrentParameter(String.valueOf(parameter));
    }

    public JsCallbackBuilder insertBooleanParameter(boolean parameter) {
        return insertCurrentParameter(parameter ? "true" : "false");
    }

    public JsCallbackBuilder insertStringParameter(String parameter) {
        // Escapes the value so that quotes and backslashes cannot end a JS string literal in the
        // template.
        return insertCurrentParameter(StringEscapeUtils.escapeEcmaScript(parameter));
    }

    public boolean isComplete() {
        return !invalid && (totalParametersInserted >= totalParameters);
    }

    private void parameterIncrement() {
        totalParametersInserted++;
    }

    private JsCallbackBuilder insertCurrentParameter(String parameter) {
        // Replaces every occurrence of the current index, so a repeated {0} gets the same value
        // each time. A null value is passed through Util.notNull before insertion.
        currentCallbackString = currentCallbackString.replace("{" + totalParametersInserted + "}", Util.notNull(parameter));
        parameterIncrement();
        return this;
    }

    @Override
    public String toString() {
        // An incomplete template gives an empty string instead of JS with unfilled placeholders.
        if (!isComplete()) return "";
        return currentCallbackString;
    }
}
