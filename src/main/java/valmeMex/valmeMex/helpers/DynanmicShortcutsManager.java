/*
 * Keeps up to three launcher shortcuts for recently opened apps. Each new app id is appended as
 * the newest, the oldest is dropped when the list is full, and the whole list is rebuilt on a
 * background thread. Building each shortcut makes a synchronous server call for its label and icon
 * URL, then downloads the icon through FileDownloader. Shortcut rank records age, so the next call
 * can restore oldest-first order from the system's unordered list.
 * recreateShortcutIfExistsWithWrongName reuses the same path to replace a shortcut whose label no
 * longer matches.
 */
package valmeMex.valmeMex.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Response;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.util.Util;

@TargetApi(Build.VERSION_CODES.N_MR1)
public class DynanmicShortcutsManager {

    /**
     * Cap on the list passed to setDynamicShortcuts; with three present, the lowest-ranked one is
     * dropped before the new id is added.
     */
    private static final int MAX_DYNAMIC_SHORTCUTS = 3;
    // id of the app gallery, which never gets a dynamic shortcut
    private static final String APP_GALLERY_ID = "c37bc8a4-6b53-4e71-812c-2348072cbf2e";

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static void createDynamicShortcut(final Context context, String appId) {
        // On older releases the call does nothing, since ShortcutManager exists only from Android
        // 7.1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (appId.equals(APP_GALLERY_ID)) {
                // we don't want to create an app gallery shortcut
                return;
            }
            final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                Logger.logDebug("shortcutManager null error");
                return;
            }
            // get current list of ids
            final List<String> shortcutsIds = new ArrayList<>();
            // Ids are collected oldest first: the system returns them in no set order, so they are
            // sorted by rank, which is their position in the last list set.
            List<ShortcutInfo> dynamicShortcuts = new ArrayList<>(shortcutManager.getDynamicShortcuts());
            Collections.sort(dynamicShortcuts, new Comparator<ShortcutInfo>() {
                @Override
                public int compare(ShortcutInfo a, ShortcutInfo b) {
                    return Integer.compare(a.getRank(), b.getRank());
                }
            });
            for (ShortcutInfo shortcutInfo : dynamicShortcuts) {
                if (shortcutInfo.getId().equals(appId)) {
                    // do not add duplicate entries
                    return;
                }
                shortcutsIds.add(shortcutInfo.getId());
            }
            // remove one to make room if we have too many
            if (shortcutsIds.size() >= MAX_DYNAMIC_SHORTCUTS)
                shortcutsIds.remove(0);
            // add the new one to it
            shortcutsIds.add(appId);

            // The server and icon requests are synchronous, so the list is built off the calling
            // thread. A thrown failure, including being offline, is logged and tracked and leaves
            // the existing shortcuts untouched.
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // setDynamicShortcuts replaces the whole set, so any id whose info came
                        // back null disappears from the launcher.
                        boolean success = shortcutManager.setDynamicShortcuts(crateDynamicShortcutInfos(context, shortcutsIds));
                        Logger.logDebug("created shortcut, success: " + success);
                    } catch (Exception e) {
                        e.printStackTrace();
                        MixPanel.getInstance().trackException(e);
                    }

                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static List<ShortcutInfo> crateDynamicShortcutInfos(Context context, List<String> appIds) throws Exception {
        if (!Util.isConnectedToInternet(AppSheetApplication.getContext())) {
            throw new Exception("offline. can't get shortcut info.");
        }
        List<ShortcutInfo> shortcutInfos = new ArrayList<>();
        for (String id : appIds) {
            // Rank is the count of shortcuts built so far, so ids that return null leave no gaps:
            // if B fails in B, C, D, then C gets 0 and D gets 1.
            ShortcutInfo shortcutInfo = createDynamicShortcutInfo(context, id, shortcutInfos.size());
            if (shortcutInfo != null)
                shortcutInfos.add(shortcutInfo);
        }
        return shortcutInfos;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static ShortcutInfo createDynamicShortcutInfo(final Context context, final String appId, int rank) throws Exception {
        // make synchronous req to server to get shortcut info
        retrofit2.Response<AppSheetShortcutInfo> shortcutInfoResponse = Services.APPSHEET.getShortcutInfo(appId).execute();
        AppSheetShortcutInfo shortcutInfo = shortcutInfoResponse.body();

        if (shortcutInfo != null && !Util.isNullOrEmpty(shortcutInfo.IconUrl)) {
            // make synchronous request for image
            Response imageResp = FileDownloader.downloadFileSync(shortcutInfo.IconUrl, null);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Keeps the icon at its source pixel size instead of scaling it for screen density.
            opts.inScaled = false;
            Bitmap iconImage = BitmapFactory.decodeStream(imageResp.body().byteStream(), new Rect(0, 0, 0, 0), opts);
            imageResp.close();
            // Both labels use the same server-supplied name, and the intent opens a URI built for
            // this app id.
            return new ShortcutInfo.Builder(context, appId)
                    .setShortLabel(shortcutInfo.HomescreenAppName)
                    .setLongLabel(shortcutInfo.HomescreenAppName)
                    .setIcon(Icon.createWithBitmap(iconImage))
                    .setRank(rank)
                    .setIntent(new Intent(Intent.ACTION_VIEW, HomescreenShortcutManager.createAppSheetUriToStartApp(appId)
                    )).build();
        } else {
            Logger.logDebug("no IconUrl, can't create shortcut for " + appId);
            // can't create shortcut
            return null;
        }
    }


    /**
     * Acts only when a dynamic shortcut has the same id and a non-null short label that differs
     * from the given one. It then removes that shortcut and calls createDynamicShortcut, which
     * re-adds it as the newest entry with freshly fetched server data.
     */
    public static void recreateShortcutIfExistsWithWrongName(Context context, ShortcutInfo shortcutInfo) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null)
            return;

        for (ShortcutInfo info : shortcutManager.getDynamicShortcuts()) {
            if (info.getId().equals(shortcutInfo.getId())) {
                // found the shortcut, check the name.
                CharSequence currentName = info.getShortLabel();
                if (currentName != null && !currentName.equals(shortcutInfo.getShortLabel())) {
                    // name is wrong, let's remove and re-add it
                    ArrayList<String> deletedShortcutId = new ArrayList<>();
                    deletedShortcutId.add(shortcutInfo.getId());
                    // Removing first matters, because createDynamicShortcut returns early when the
                    // id is already present.
                    shortcutManager.removeDynamicShortcuts(deletedShortcutId);
                    // re-add it
                    createDynamicShortcut(context, shortcutInfo.getId());
                }
            }
        }
    }
}
