/*
 * Turns a caching outcome into JSON for the page, using a new Gson each call. With a null type,
 * Gson leaves the field out and writes {}.
 */
package valmeMex.valmeMex.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CachingCompletionInfo {

    private CachingCompletionType completionType;

    public CachingCompletionInfo(CachingCompletionType completionType) {
        this.completionType = completionType;
    }

    /**
     * Example output: {"completionType":"CacheChanged"}. Gson writes the enum by its name.
     */
    public String toJSON() {
        Gson gson = new GsonBuilder()
                .create();
        return gson.toJson(this);
    }
}
