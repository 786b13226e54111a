/*
 * Uploads stored analytics events in batches of up to 100 rows and reports how the run ended.
 * sendBatch checks the network, queries rows through AnalyticsOperations, and deletes rows already
 * marked sent (State "1"). It posts the remaining rows as a JSON array through
 * ApiRequestBuilder.buildEventsRequest, then marks those rows sent. In complete mode, a full batch
 * starts the next batch from inside the mark callback, so batches run one after another. Every
 * path ends in finish, which clears a shared BKSdk flag and tells the listener and the optional
 * callback.
 */
package com.quadavan.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.quadavan.BKSdk;
import com.quadavan.apirequests.ApiRequestBuilder;
import com.quadavan.callback.BKDispatchCallback;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.operations.AnalyticsOperations;
import com.quadavan.networking.NetworkManager;
import com.quadavan.networking.ResponseListener;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the ended events to the events endpoint in batches and marks the uploaded rows sent;
 * rows marked sent by an earlier dispatch are deleted.
 */
class EventDispatcher {

    /**
     * Rows read per query. A batch that returns exactly this many rows is taken to mean more may
     * remain.
     */
    private static final int BATCH = 100;

    private final Context context;
    private final AnalyticsOperations operations;
    private final DispatchCompleteListener completeListener;
    private final BKDispatchCallback dispatchCallback;
    /**
     * Set only by dispatch(boolean); dispatch() leaves it as it is. It is read after a batch is
     * marked sent, to choose between another batch and finishing.
     */
    private boolean allBatches;

    EventDispatcher(Context context, AnalyticsOperations operations, DispatchCompleteListener completeListener,
                    BKDispatchCallback dispatchCallback) {
        this.context = context;
        this.operations = operations;
        this.completeListener = completeListener;
        this.dispatchCallback = dispatchCallback;
    }

    /** One batch. */
    void dispatch() {
        sendBatch();
    }

    /** With isCompleteMode every batch, until no ended event is left. */
    void dispatch(boolean isCompleteMode) {
        // These flags live on the shared BKSdk instance; finish clears only dispatchAllInProgress.
        BKSdk.getInstance().dispatchInProgress = true;
        BKSdk.getInstance().dispatchAllInProgress = true;
        allBatches = isCompleteMode;
        sendBatch();
    }

    private void sendBatch() {
        // Without network no query is made, and the run ends as failed. The listener and callback
        // are still told.
        if (!NetworkUtils.canUseNetwork(context)) {
            finish(false);
            return;
        }
        operations.queryEventsWithMap(BATCH, -1, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> rows, byte status, int token) {
                StringBuilder sentBefore = new StringBuilder();
                final StringBuilder ids = new StringBuilder();
                JSONArray events = new JSONArray();
                // Null rows are treated as empty. That leaves events empty, so the run finishes
                // before rows.size() is read.
                for (ContentValues row : rows == null ? new ArrayList<ContentValues>() : rows) {
                    // Each id is quoted with sqlEscapeString and comma-joined, for example
                    // 'a1','a2', so the string works as an SQL value list.
                    String id = DatabaseUtils.sqlEscapeString(String.valueOf(row.getAsString("EventID")));
                    // Rows in State "1" were marked sent by an earlier dispatch, so they are
                    // deleted now instead of uploaded.
                    if ("1".equals(row.getAsString("State"))) {
                        sentBefore.append(sentBefore.length() > 0 ? "," : "").append(id);
                        continue;
                    }
                    ids.append(ids.length() > 0 ? "," : "").append(id);
                    events.put(toJson(row));
                }
                if (sentBefore.length() > 0) {
                    operations.deleteEventsById(sentBefore.toString(), -1, null);
                }
                // A batch with nothing new ends as success, even in complete mode.
                if (events.length() == 0) {
                    finish(true);
                    return;
                }
                // The count includes rows deleted above. With 100 rows of which 30 were sent
                // before, 70 are uploaded and the batch still counts as full; with 60 rows the run
                // ends after marking.
                final boolean full = rows.size() == BATCH;
                NetworkManager.execute(new ApiRequestBuilder(context).buildEventsRequest(events.toString()), new ResponseListener() {
                    @Override
                    public void onResponse(int requestType, String url, int status, Object body, String extra) {
                        BKUtilLogger.showInfoLog("bk_test", "events dispatched, status " + status);
                        // A nonzero status ends the run as failed and leaves the rows unmarked, so
                        // they are uploaded again by a later dispatch.
                        if (status != 0) {
                            finish(false);
                            return;
                        }
                        operations.markEventsSent(ids.toString(), -1, new DatabaseCallback() {
                            @Override
                            public void onResult(ArrayList<ContentValues> rows, byte status, int token) {
                                if (allBatches && full) {
                                    sendBatch();
                                } else {
                                    finish(true);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * If the params text is not valid JSON, the error is logged and the object is returned without
     * params, start and end.
     */
    private static JSONObject toJson(ContentValues row) {
        JSONObject event = new JSONObject();
        try {
            event.put("sessionId", row.getAsString("SessionID"));
            event.put("eventId", row.getAsString("EventID"));
            event.put("type", row.getAsString("EventType"));
            event.put("subType", row.getAsString("EventSubType"));
            event.put("name", row.getAsString("EventName"));
            String params = row.getAsString("String");
            event.put("params", params == null ? JSONObject.NULL : new JSONObject(params));
            event.put("start", row.getAsLong("StartTime"));
            event.put("end", row.getAsLong("EndTime"));
        } catch (JSONException e) {
            BKUtilLogger.showErrorLog("bk_test", "event not readable", e);
        }
        return event;
    }

    /**
     * completeListener is always told; dispatchCallback only when one was given.
     */
    private void finish(boolean success) {
        BKSdk.getInstance().dispatchAllInProgress = false;
        completeListener.onDispatchComplete();
        if (dispatchCallback != null) {
            dispatchCallback.onDispatchComplete(success);
        }
    }
}
