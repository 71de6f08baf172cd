/*
 * Immutable snapshot of caching progress, counting files queued and files already cached, which
 * can be rendered as JSON.
 */
package valmeMex.valmeMex.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CachingProgressInfo {

    private int totalFilesToCache;
    private int filesCached;

    public CachingProgressInfo(int totalFilesInQueue, int totalFilesCachedSoFar) {
        this.totalFilesToCache = totalFilesInQueue;
        this.filesCached = totalFilesCachedSoFar;
    }

    public int getTotalFilesToCache() {
        return totalFilesToCache;
    }

    public int getFilesCached() {
        return filesCached;
    }

    /**
     * Gson uses the field names as keys, e.g. {"totalFilesToCache":10,"filesCached":4}.
     */
    public String toJSON() {
        Gson gson = new GsonBuilder()
                .create();
        return gson.toJson(this);
    }
}
