/*
 * Gives the host app one lazily created singleton whose calls forward to the shared BKSdk
 * instance, AnalyticsManager, the database layer, WorkManager or the push dispatcher. Several
 * calls first check BKSdk.checkInitialised and quietly do nothing when it fails, so initialize
 * must come first. User info goes from a bundle into local rows, then to the server through
 * SessionTasks. Badges go from the local Badges table back to the host on the main thread.
 */
package com.quadavan;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.analytics.AnalyticsManager;
import com.quadavan.callback.BKActivityCallback;
import com.quadavan.callback.BKAuthCallback;
import com.quadavan.callback.BKBadgeAccessListener;
import com.quadavan.callback.BKCampaignDetailsLoadedCallback;
import com.quadavan.callback.BKDispatchCallback;
import com.quadavan.callback.BKUserInfoCallback;
import com.quadavan.callback.QuadaVanCallback;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.DatabaseFactory;
import com.quadavan.database.operations.UserInfoOperations;
import com.quadavan.push.NotificationDispatcher;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.DeviceIdProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's public entry point. Each member hands on to the part that does the work.
 */
public class QuadaVan {

    /**
     * Created on the first getBKInstance call and kept for the life of the process.
     */
    private static QuadaVan instance;

    /**
     * Global fallback: screens use it when BKSdk holds no per-request BKActivityCallback, as
     * BKInterstitialAdActivity shows.
     */
    private QuadaVanCallback quadaVanCallback;
    private BKCampaignDetailsLoadedCallback campaignDetailsLoadedCallback;

    private QuadaVan() {
    }

    /**
     * Synchronized so two threads making the first call together cannot create two instances.
     */
    public static synchronized QuadaVan getBKInstance() {
        if (instance == null) {
            instance = new QuadaVan();
        }
        return instance;
    }

    /**
     * Starts the SDK with the launch options (keys in BKProperties); the outcome of the
     * authentication reaches the callback, or the global callback when it is null.
     */
    public void initialize(Context context, Bundle launchOptions, BKAuthCallback callback) {
        BKSdk.getInstance().initialise(context, launchOptions, callback);
    }

    public void setQuadaVanCallback(QuadaVanCallback callback) {
        quadaVanCallback = callback;
    }

    public QuadaVanCallback getQuadaVanCallback() {
        return quadaVanCallback;
    }

    /** Styling hooks that the campaign screens apply. */
    public void setUIPreferences(BKUIPrefComponents preferences) {
        BKSdk.getInstance().uiPreferences = preferences;
    }

    /** Called once the campaign details have loaded after the next start-up. */
    public void setBkCampaignDetailsLoadedCallback(BKCampaignDetailsLoadedCallback callback) {
        campaignDetailsLoadedCallback = callback;
        // Set on every call, even with a null callback.
        BKSdk.getInstance().campaignDetailsPending = true;
    }

    public BKCampaignDetailsLoadedCallback getBkCampaignDetailsLoadedCallback() {
        return campaignDetailsLoadedCallback;
    }

    /** Shows the campaign screen whose key is ActID+CampaignID. */
    public void getActivity(String activityKey, BKActivityCallback callback) {
        BKSdk sdk = BKSdk.getInstance();
        // When the SDK is not initialised, the callback is never stored or invoked.
        if (sdk.checkInitialised()) {
            // Stored before the fetch so the screen that opens reports to this request's callback.
            sdk.activityCallback = callback;
            sdk.activityManager.fetchActivity(activityKey);
        }
    }

    public void getActivity(Context context, BKActivityTypes activityType, String tag) {
        BKSdk sdk = BKSdk.getInstance();
        if (sdk.checkInitialised()) {
            // Clearing it makes screens fall back to the global QuadaVanCallback instead of
            // reusing a callback left by an earlier request.
            sdk.activityCallback = null;
            sdk.activityManager.requestActivity(activityType, tag, null);
        }
    }

    public String getUserId(Context context) {
        // Returns an empty string when no user id has been stored.
        return AppPreferences.getInstance(context).getString("User_Id", "");
    }

    /**
     * Stores the fields of the bundle for the current user (replacing fields of the same key) and
     * uploads every field not yet uploaded; an empty bundle only uploads.
     */
    public void setUserInfoBundle(Bundle userInfo, final BKUserInfoCallback callback) {
        BKSdk sdk = BKSdk.getInstance();
        // Returns without calling the callback when the SDK is not initialised.
        if (!sdk.checkInitialised()) {
            return;
        }
        final Context context = sdk.appContext;
        final String uid = sdk.userId;
        // One timestamp for the whole call, so every field gets the same updatedTime.
        long now = DeviceIdProvider.getCurrentTime();
        // Keyed by bundle key in bundle order; keys found in the database are removed below,
        // leaving only the new ones.
        final LinkedHashMap<String, ContentValues> fields = new LinkedHashMap<>();
        for (String key : userInfo.keySet()) {
            Object value = userInfo.get(key);
            ContentValues field = new ContentValues();
            field.put("fieldDataType", BKUserInfo.getFieldDataType(value));
            field.put("fieldType", 0);
            field.put("fieldKey", key);
            // A null value stays null; anything else is stored as text, so Integer 42 becomes
            // "42".
            field.put("fieldValue", value == null ? null : String.valueOf(value));
            field.put("updatedTime", now);
            field.put("appuid", uid);
            fields.put(key, field);
        }
        if (fields.isEmpty()) {
            new SessionTasks(context).uploadUserInfo(callback);
            return;
        }
        final UserInfoOperations operations = new UserInfoOperations(context);
        // Asks which of these keys already have a row for this user; the answer decides update or
        // insert for each key.
        operations.queryUserInfoFields(uid, fields.keySet(), -1, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> rows, byte status, int token) {
                if (rows != null) {
                    for (ContentValues row : rows) {
                        String key = row.getAsString("fieldKey");
                        // Example: with bundle keys age and city and a stored row for age, age is
                        // updated here and only city remains for insertion.
                        ContentValues field = fields.remove(key);
                        if (field != null) {
                            // Issued with no callback, so this method does not wait for the
                            // update.
                            operations.updateUserInfoField(key, uid, -1, field, null);
                        }
                    }
                }
                // When rows is null, every key is still in the map, so all fields are inserted.
                if (!fields.isEmpty()) {
                    ArrayList<ContentValues> added = new ArrayList<>(fields.values());
                    for (ContentValues field : added) {
                        // New rows start with serverUploadTime 0; rows updated above keep the
                        // upload time they already had.
                        field.put("serverUploadTime", 0L);
                    }
                    operations.insertUserInfo(-1, added, null);
                }
                // The upload runs whether or not any row was written, and its outcome is what the
                // callback receives.
                new SessionTasks(context).uploadUserInfo(callback);
            }
        });
    }

    public void dispatchNow(Context context, boolean isCompleteMode, BKDispatchCallback callback) {
        AnalyticsManager.getInstance(context).getAllEvents(callback, isCompleteMode);
    }

    /** Keeps BKPushWorker (the push-status sync) scheduled every 15 minutes. */
    public void createWorkScheduler() {
        try {
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BKPushWorker.class, 15, TimeUnit.MINUTES).build();
            // KEEP leaves an already scheduled "BKPushWorker" untouched, so repeated calls do not
            // restart its cycle.
            WorkManager.getInstance(BKSdk.getContext()).enqueueUniquePeriodicWork("BKPushWorker",
                    ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (Exception e) {
            // Any exception while scheduling is logged and swallowed, so callers never see it.
            BKUtilLogger.showErrorLog("bk_test", "push worker not scheduled", e);
        }
    }

    public void buildEnhancedPushNotification(Context context, Bundle payload, boolean isFromPooled) {
        NotificationDispatcher.handlePush(context, payload, isFromPooled);
    }

    public void closeEvent(String closeId) {
        // TextUtils.isEmpty is true for null as well as "", so either one returns without any
        // call.
        if (!TextUtils.isEmpty(closeId) && BKSdk.getInstance().checkInitialised()) {
            AnalyticsManager.getInstance(BKSdk.getContext()).closeEvents(closeId);
        }
    }

    public void closeEvent(String closeId, HashMap<String, Object> eventData) {
        if (!TextUtils.isEmpty(closeId) && BKSdk.getInstance().checkInitialised()) {
            // Unlike the one-argument form, this sends closeId with the converted params through
            // trackEventWithParams, not closeEvents.
            AnalyticsManager.getInstance(BKSdk.getContext()).trackEventWithParams(closeId, BKSdk.eventParams(eventData));
        }
    }

    /**
     * The stored badges on the main thread, grouped into "active_list" (achieved) and
     * "inactive_list"; each badge has id, name, title, description, image, tags, campaignName and
     * achievedTime.
     */
    public void getBadges(final BKBadgeAccessListener listener) {
        if (!BKSdk.getInstance().checkInitialised()) {
            return;
        }
        DatabaseFactory.getDatabase(BKSdk.getContext()).rawQuery("SELECT * FROM Badges", -1, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> rows, byte status, int token) {
                // Both lists are always present, even when rows is null, so the listener can read
                // either key.
                final HashMap<String, List<HashMap<String, Object>>> badges = new HashMap<>();
                badges.put("active_list", new ArrayList<HashMap<String, Object>>());
                badges.put("inactive_list", new ArrayList<HashMap<String, Object>>());
                if (rows != null) {
                    for (ContentValues row : rows) {
                        HashMap<String, Object> badge = new HashMap<>();
                        badge.put("id", row.getAsString("badgeId"));
                        badge.put("name", row.getAsString("name"));
                        badge.put("title", row.getAsString("title"));
                        badge.put("description", row.getAsString("badgeDesc"));
                        badge.put("image", row.getAsString("badgeImageName"));
                        badge.put("tags", row.getAsString("tags"));
                        badge.put("campaignName", row.getAsString("campaignName"));
                        Long achieved = row.getAsLong("achievedTime");
                        badge.put("achievedTime", achieved);
                        // achievedTime picks the list: 1700000000000 goes to active_list, while 0,
                        // a negative value or null goes to inactive_list.
                        badges.get(achieved != null && achieved > 0 ? "active_list" : "inactive_list").add(badge);
                    }
                }
                // Delivers on the main thread, whatever thread this callback runs on, so the
                // listener can touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBadgesAvailable(badges);
                    }
                });
            }
        });
    }
}
