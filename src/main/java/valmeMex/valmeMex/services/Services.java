package valmeMex.valmeMex.services;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;

/**
 * Retrofit services of the host. The base URL is the system property valmeMex.apiBaseUrl, or the
 * host itself when it is not set.
 */
public final class Services {

    /**
     * Read once, when the class loads, so setting the property later has no effect.
     * getAppSheetHost runs even when the property is set.
     */
    private static final String API_BASE_URL = System.getProperty("valmeMex.apiBaseUrl", MainActivity.getAppSheetHost());

    public interface AppSheetService {
        // GET <base>/api/shortcutInfo/<appId>, answering {"HomescreenAppName": "...", "IconUrl": "..."}
        @GET("api/shortcutInfo/{appId}")
        Call<AppSheetShortcutInfo> getShortcutInfo(@Path("appId") String appId);
    }

    // Retrofit resolves relative paths against the base URL only up to its last '/'.
    public static final AppSheetService APPSHEET = new Retrofit.Builder()
            .baseUrl(API_BASE_URL.endsWith("/") ? API_BASE_URL : API_BASE_URL + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AppSheetService.class);

    private Services() {
    }
}
