/*
 * Persists and reads per-activity display state through ActivityDbOperations, whose results arrive
 * later in DatabaseCallback instances. The load methods forward query results to the
 * BannerAdDataListener. The status update path first reads the stored skip and repeat counters for
 * an activity and campaign, then adjusts them and writes them back with a status. After that it
 * fires the optional ActivityStatusCallback and clears the shared BKSdk isBadgeUpdating flag. The
 * app uid used as part of each row key comes from the BKSdk singleton.
 */
package com.quadavan.activitymanager;

import android.content.ContentValues;
import android.content.Context;

import com.quadavan.BKSdk;
import com.quadavan.callback.BKBannerAdCallback;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.DatabaseListener;
import com.quadavan.database.operations.ActivityDbOperations;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.DeviceIdProvider;
import com.quadavan.utils.UiUtils;

import java.util.ArrayList;

public class ActivityStatusStore implements DatabaseListener {

    /**
     * All queries and writes go through this object, which both constructors create.
     */
    private final ActivityDbOperations dbOperations;
    /**
     * Receives load results. Only the two-argument constructor sets it, so loadActivities and
     * loadByTag depend on that constructor.
     */
    private BannerAdDataListener listener;

    /**
     * Notified once a status update for an activity and campaign has been saved or has been passed
     * over.
     */
    public interface ActivityStatusCallback {
        void onStatusUpdated(String activityId, String campaignId);
    }

    public ActivityStatusStore(Context context, BannerAdDataListener listener) {
        this.listener = listener;
        dbOperations = new ActivityDbOperations(context);
    }

    public ActivityStatusStore(Context mContext) {
        dbOperations = new ActivityDbOperations(mContext);
    }

    /**
     * Writes the given counters and status for one activity and campaign, inserting or updating
     * the row that is also keyed by the current app uid. The callback and the isBadgeUpdating
     * reset run only when the database reports back, so callers learn of completion
     * asynchronously.
     */
    private void saveActivityState(int skipCount, int repeatCount, String actStatus, final String actId, final String campId, final ActivityStatusCallback callback) {
        final ContentValues values = new ContentValues();
        values.put("ActStatus", actStatus);
        values.put("SkipCount", skipCount);
        values.put("RepeatCount", repeatCount);
        final String appUid = BKSdk.getInstance().appUid;
        int actionId = 1111122;
        dbOperations.insertOrUpdateStatus(values, actId, campId, appUid, actionId, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> contentValues, byte requestCode, int opCode) {
                BKUtilLogger.showDebugLog("bk_test", "activity read in db" + actId + "response====" + requestCode + "data ===" + contentValues);
                if (callback != null) {
                    callback.onStatusUpdated(actId, campId);
                }
                BKSdk.getInstance().isBadgeUpdating = false;
            }
        });
    }


    /**
     * Queries the stored activities of one type and reports to the listener. With at least one row
     * it passes true and the rows; otherwise it passes false and null rows. Tag and ad callback
     * are always null because this query does not filter by tag.
     */
    public void loadActivities(final String activityType) {
        final int actionId = 55;
        dbOperations.queryActivities(activityType, actionId, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> contentValues, byte requestCode, int opCode) {
                BKUtilLogger.showDebugLog("bk_test", " activity response from db ==" + contentValues + " for type==");
                if (contentValues != null && contentValues.size() > 0) {
                    listener.onActivitiesLoaded(true, contentValues, null, null);
                } else {
                    listener.onActivitiesLoaded(false, null, null, null);
                }
            }
        });
    }

    /**
     * Reads the status row for the activity and campaign. Once the read returns, it stamps the
     * badge time for the key built by concatStrings(actId, campId), whatever rows the read
     * returned.
     */
    public void updateStatusInDb(final String actId, final String campId) {
        final String appUid = BKSdk.getInstance().appUid;
        BKUtilLogger.devD("BK Badges Test updateActivityStatusINDB: " + actId + campId);
        dbOperations.queryActivityStatus(actId, campId, appUid, 33, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> contentValues, byte requestCode, int opCode) {
                BKUtilLogger.showInfoLog("bk_test", "activity read in db" + actId + "response====" + requestCode + "data ===" + contentValues);
                updateBadgeDate(UiUtils.concatStrings(actId, campId));
            }
        });
    }


    /**
     * Works like loadActivities but filters by tag. The tag and the banner callback are passed to
     * the listener in both the found and not-found cases, so the listener can route the result.
     */
    public void loadByTag(final String activityType, final String tag, final BKBannerAdCallback webComponentAdCallBack) {
        BKUtilLogger.showDebugLog("bk_test", " activity response from db tag ==" + tag);
        dbOperations.queryByTypeAndTag(activityType, tag, 22, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> contentValues, byte requestCode, int opCode) {
                BKUtilLogger.showDebugLog("bk_test", " activity response from db ==" + contentValues + " for type==" + activityType);

                if (contentValues != null && contentValues.size() > 0) {
                    if (activityType != BKActivityTypes.ACTIVITY_BANNER_AD.name() ||
                            activityType != BKActivityTypes.ACTIVITY_CUSTOM_AD.name()) {
                        // Remembers on the SDK singleton the tag of the last lookup that returned
                        // rows.
                        BKSdk.getInstance().lastTag = tag;
                    }
                    listener.onActivitiesLoaded(true, contentValues, tag, webComponentAdCallBack);
                } else {
                    listener.onActivitiesLoaded(false, null, tag, webComponentAdCallBack);
                }
            }
        });
    }

    /**
     * Same as updateStatusWithCallback with no completion callback.
     */
    public void updateStatus(final String activityId, final String campId, final boolean considerSkip) {
        updateStatusWithCallback(activityId, campId, considerSkip, null);
    }


    /**
     * Decrements the stored counters for one activity and campaign and saves the result. Each
     * returned row is handled on its own, so several rows lead to several saves and callback
     * calls. A RepeatCount of -1 saves nothing and fires the callback at once. When no rows come
     * back, the callback also fires straight away.
     */
    public void updateStatusWithCallback(final String actId, final String campId,
                                         final boolean considerSkip, final ActivityStatusCallback
                                                 callback) {
        final String appUid = BKSdk.getInstance().appUid;
        BKUtilLogger.devD("BK Badges Test updateActivityStatusINDB 111 : " + actId + campId);
        dbOperations.queryActivityStatus(actId, campId, appUid, 1111112, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> contentValues, byte requestCode, int opCode) {
                if (contentValues != null && contentValues.size() > 0) {
                    for (ContentValues values : contentValues) {
                        // getAsInteger returns an Integer, so unboxing throws NullPointerException
                        // if one of these columns is absent or null.
                        int repeatCount = values.getAsInteger("RepeatCount");
                        int skipCount = values.getAsInteger("SkipCount");
                        final int rowConsiderSkip = values.getAsInteger("ConsiderSkip");
                        final int isCurrentSession = values.getAsInteger("CurrentSession");
                        // Rows with CurrentSession 0 add the combined activity and campaign key to
                        // the SDK's badgeKeys collection.
                        if (isCurrentSession == 0) {
                            String key = UiUtils.concatStrings(actId, campId);
                            BKSdk.getInstance().badgeKeys.add(key);
                        }
                        if (repeatCount != -1) {
                            if (considerSkip) {
                                if (rowConsiderSkip == 1 && skipCount > 0) {
                                    skipCount = skipCount - 1;
                                }
                                // With skipping on, RepeatCount only drops once SkipCount reaches
                                // zero, where it stays. Example: SkipCount 1, RepeatCount 2 gives 0
                                // and 1, saved with status "0"; the next showing 0 and 0, status "1".
                                if ((rowConsiderSkip == 1 && skipCount == 0) || rowConsiderSkip == 0) {
                                    repeatCount = repeatCount - 1;
                                }
                            } else {
                                // Without skipping, every showing counts: RepeatCount 3 becomes 2
                                // and is saved with status "0".
                                repeatCount = repeatCount - 1;
                            }
                            // Status "1" is saved once the count reaches zero; status "0" is saved
                            // while showings remain.
                            if (repeatCount == 0) {
                                BKUtilLogger.showInfoLog("bk_test", "create event Badge responded:" + contentValues.toString());
                                saveActivityState(skipCount, repeatCount, "1", actId, campId, callback);
                            } else {
                                saveActivityState(skipCount, repeatCount, "0", actId, campId, callback);
                            }
                        } else {
                            BKUtilLogger.showInfoLog("bk_test", "Repeat activity multiple times");
                            if (callback != null) {
                                callback.onStatusUpdated(actId, campId);
                            }
                            BKSdk.getInstance().isBadgeUpdating = false;
                        }
                    }
                } else {
                    BKUtilLogger.showInfoLog("bk_test", "No data with requested actId & campId");
                    if (callback != null) {
                        callback.onStatusUpdated(actId, campId);
                    }
                    BKSdk.getInstance().isBadgeUpdating = false;
                }
            }
        });
    }


    /**
     * Stores the current device time as the badge timestamp for the given key; the result is only
     * logged. updateStatusInDb passes the concatenated activity and campaign ids here, not a bare
     * activity id.
     */
    public void updateBadgeDate(final String actId) {
        long timeFormatInMillis = DeviceIdProvider.getCurrentTime();
        dbOperations.updateBadgeTimestamp(actId, timeFormatInMillis,
                44, new DatabaseCallback() {
                    @Override
                    public void onResult(ArrayList<ContentValues> contentValues, byte
                            requestCode, int opCode) {
                        BKUtilLogger.showInfoLog("bk_test", "updated badge status" + actId + "response: " + requestCode);
                    }
                });
    }
}
