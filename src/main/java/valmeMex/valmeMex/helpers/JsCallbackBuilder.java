/*
 * Fills numbered placeholders such as {0} and {1} in a JavaScript callback string, in order, one
 * per insert call, escaping string values for ECMAScript. toString yields the filled string only
 * once as many values have been inserted as there are distinct placeholders; until then it yields
 * the empty string.
 */
package valmeMex.valmeMex.helpers;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

import valmeMex.valmeMex.util.Util;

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
        // Counts the distinct placeholders in the string; a repeated {0} is filled by one insertion.
        Matcher matcher = PARAMETER_PATTERN.matcher(currentCallbackString);
        Set<String> placeholders = new HashSet<>();
        while (matcher.find()) placeholders.add(matcher.group());
        totalParameters = placeholders.size();
    }

    public JsCallbackBuilder insertNumberParameter(double parameter) {
        return insertCurrentParameter(String.valueOf(parameter));
    }

    public JsCallbackBuilder insertBooleanParameter(boolean parameter) {
        return insertCurrentParameter(parameter ? "true" : "false");
    }

    public JsCallbackBuilder insertStringParameter(String parameter) {
        return insertCurrentParameter(StringEscapeUtils.escapeEcmaScript(parameter));
    }

    public boolean isComplete() {
        return !invalid && (totalParametersInserted >= totalParameters);
    }

    private void parameterIncrement() {
        totalParametersInserted++;
    }

    private JsCallbackBuilder insertCurrentParameter(String parameter) {
        // Each call fills the placeholder numbered by the count of inserts so far: for
        // "cb({0},'{1}')", insertNumberParameter(3) then insertStringParameter("a'b") gives
        // cb(3.0,'a\'b') and completes at 2 of 2.
        currentCallbackString = currentCallbackString.replace("{" + totalParametersInserted + "}", Util.notNull(parameter));
        parameterIncrement();
        return this;
    }

    @Override
    public String toString() {
        if (!isComplete()) return "";
        return currentCallbackString;
    }
}
