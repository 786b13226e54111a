/*
 * Keeps BKSdk's user id and appuid in step with the stored preferences, and sends the current
 * user's locally stored user-info fields to the server. An upload sends all matching rows as one
 * JSON request on the main thread. When it succeeds, each sent row is stamped as uploaded.
 * QuadaVan.setUserInfoBundle starts an upload after writing its rows.
 */
package com.quadavan;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadavan.apirequests.RequestQueue;
import com.quadavan.callback.BKUserInfoCallback;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.operations.UserInfoOperations;
import com.quadavan.utils.AppPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the SDK's per-user state in step with what is stored, and uploads what is pending.
 */
public class SessionTasks {

    private final Context context;

    public SessionTasks(Context context) {
        this.context = context;
    }

    /** Reloads the user id and appuid from the preferences. */
    public void syncState() {
        BKSdk sdk = BKSdk.getInstance();
        AppPreferences prefs = AppPreferences.getInstance(context);
        // Falls back to the current userId, so a missing preference leaves it unchanged.
        sdk.userId = prefs.getString("User_Id", sdk.userId);
        String appUid = prefs.getString("bkAppUid", "");
        // An empty stored appUid never clears an appUid already set.
        if (!TextUtils.isEmpty(appUid)) {
            sdk.appUid = appUid;
        }
    }

    public void syncPendingData() {
        // The same upload, with no one to notify of its outcome.
        uploadUserInfo(null);
    }

    public void scheduleSync() {
        // Goes through QuadaVan, so its KEEP policy applies and an existing schedule stays as it
        // is.
        QuadaVan.getBKInstance().createWorkScheduler();
    }

    /**
     * Uploads the current user's fields changed since their last upload as
     * [{"k":key,"v":value,"t":updatedTime,"dt":dataType}], then stamps them uploaded. The callback
     * gets the outcome (true when nothing was pending).
     */
    void uploadUserInfo(final BKUserInfoCallback callback) {
        // Captured once, so a user change during the asynchronous query does not change which rows
        // are sent or stamped.
        final String uid = BKSdk.getInstance().userId;
        final UserInfoOperations operations = new UserInfoOperations(context);
        operations.queryUnsyncedUserInfo(-1, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> rows, byte status, int token) {
                final JSONArray payload = new JSONArray();
                final ArrayList<ContentValues> values = new ArrayList<>();
                try {
                    // A null result is treated as no rows, which ends in the nothing-pending
                    // branch.
                    for (ContentValues row : rows == null ? new ArrayList<ContentValues>() : rows) {
                        // Rows of other users are skipped; TextUtils.equals also counts two nulls
                        // as equal.
                        if (TextUtils.equals(uid, row.getAsString("appuid"))) {
                            values.add(row);
                            payload.put(new JSONObject().put("k", row.getAsString("fieldKey"))
                                    .put("v", row.getAsString("fieldValue"))
                                    .put("t", row.getAsLong("updatedTime"))
                                    .put("dt", row.getAsInteger("fieldDataType")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // No matching rows means no request, and the callback gets true right away.
                if (values.isEmpty()) {
                    if (callback != null) {
                        callback.onUserInfoUploaded(true);
                    }
                    return;
                }
                // RequestQueue is used from the main thread only.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RequestQueue.enqueue(payload.toString(), "userInfo", context, values, new RequestQueue.ResponseCallback() {
                            @Override
                            public void onResult(boolean result, ArrayList<ContentValues> finalValues, String clientQueueId) {
                                // Sent rows are stamped only on success; after a failure they keep
                                // their old serverUploadTime and the callback gets false.
                                if (result) {
                                    for (ContentValues value : finalValues) {
                                        ContentValues uploaded = new ContentValues();
                                        // The stamp is the row's own updatedTime, for example
                                        // 1700000000000, not the time of the upload.
                                        uploaded.put("serverUploadTime", value.getAsLong("updatedTime"));
                                        operations.updateUserInfoField(value.getAsString("fieldKey"), uid, -1, uploaded, null);
                                    }
                                }
                                if (callback != null) {
                                    callback.onUserInfoUploaded(result);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
