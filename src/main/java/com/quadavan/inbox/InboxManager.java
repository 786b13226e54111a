/*
 * Loads a user's inbox: it fetches it from the server with a locale read from the user record,
 * reconciles it with the local database, and reports grouped messages to an InboxListener. A
 * response flows through InboxResponseHandler and the caller's ResponseProcessor back into
 * parseResponse. parseResponse merges rewards, prunes stored messages and files the server no
 * longer lists, saves badges and rules, then walks the notifications one at a time. Each step of
 * that walk starts the next only from a database callback, using the shared
 * nMessageIndex/totalMessages cursor, and ends in finishLoading and, optionally, a reload from the
 * database grouped by day. A separate push path looks up one message by id, fetches it from the
 * server when it is absent, and opens its activity, while static helpers lay out, copy, move and
 * delete the storage directories.
 */
package com.quadavan.inbox;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quadavan.BKBaseActivity;
import com.quadavan.BKProperties;
import com.quadavan.BKSdk;
import com.quadavan.QuadaVan;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.apirequests.ApiRequestBuilder;
import com.quadavan.apirequests.MessageParser;
import com.quadavan.callback.BKActivityCallback;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.DatabaseListener;
import com.quadavan.database.operations.ActivityDbOperations;
import com.quadavan.database.operations.UserInfoOperations;
import com.quadavan.inbox.pojos.InboxActivity;
import com.quadavan.inbox.pojos.InboxMessage;
import com.quadavan.networking.ApiRequest;
import com.quadavan.networking.NetworkManager;
import com.quadavan.networking.ResponseListener;
import com.quadavan.ruleengine.RuleEngineStore;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.DeviceIdProvider;
import com.quadavan.utils.FileUtils;
import com.quadavan.utils.MessageDateComparator;
import com.quadavan.utils.NetworkUtils;
import com.quadavan.utils.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxManager implements DatabaseListener {

    private final String appStorageDirectory;
    /**
     * Static, so the id of the latest push lookup is shared by every instance; the 501 and 502
     * callbacks read it back after the asynchronous database work completes.
     */
    private static String pushMessageId = "";
    private InboxListener listener = null;
    /**
     * Notifications of the last server response, extended in place by merge; processCurrentMessage
     * reads entry nMessageIndex from it.
     */
    private JSONArray notifications = null;
    private ArrayList<InboxMessage> inboxMessages = new ArrayList<>();
    /**
     * Day labels in display order, with today's and yesterday's labels, when present, ahead of
     * older dates; inboxData maps each label to its messages. groupMsgs fills both, and they are
     * handed to the listener as they stand.
     */
    private final ArrayList<String> dateHeaders = new ArrayList<String>();
    private final HashMap<String, ArrayList<InboxMessage>> inboxData = new HashMap<String, ArrayList<InboxMessage>>();
    private Context context = null;
    /**
     * When true, the stored inbox is read back from the database and reported after a server load
     * finishes, or in place of it when the response code is non-zero.
     */
    private boolean getCashedInBox = false;
    private ActivityDbOperations dbOperations = null;
    /**
     * The message being stored by the current step of the walk; the 503 callback reads it, so the
     * walk relies on one step being in flight at a time.
     */
    private InboxMessage inboxMessage = null;
    /**
     * Scratch lists used while getInboxMessages rebuilds messages: buildActivity replaces
     * activityTags, and later tags for the same activity are appended to it.
     */
    private ArrayList<String> activityTags = null;
    private ArrayList<InboxActivity> inboxActivities = null;
    /**
     * Cursor for the sequential walk: processNextMessage increments nMessageIndex before comparing
     * it with totalMessages, so it starts at -1 for a server load and at 0 for a push lookup whose
     * totalMessages is 0.
     */
    private int nMessageIndex = -1, totalMessages = 0;


    /**
     * Instance of InboxManager created when createInstance is invoked.
     *
     * @param appStorageDirectory
     */
    private InboxManager(String appStorageDirectory) {
        // The storage root is resolved once here and is passed to MessageParser.parse for every
        // message parsed later.
        this.appStorageDirectory = appStorageDirectory;
    }

    /**
     * Parses notification nMessageIndex and asks the database, with request 503, whether it is
     * already stored. The answer arrives in dbCallback, which decides how to save the message and
     * advances the walk, so the walk moves on only through that callback, never by returning from
     * here.
     */
    private void processCurrentMessage() {
        String messageId = "";

        try {
            // Parsing from the entry's text gives MessageParser its own JSONObject, separate from
            // the notifications array.
            inboxMessage = MessageParser.parse(new JSONObject(notifications.get(nMessageIndex).toString()), appStorageDirectory);
            BKUtilLogger.showDebugLog("bk_test", " inbox module message  mINBOXDATA:::::::::::::::::::= " + inboxMessage);
            messageId = inboxMessage.getMessageId();
        } catch (Exception jsonExc) {
            jsonExc.printStackTrace();

            // A parse failure is reported to the listener but does not stop the lookup below.
            if (listener != null) {
                listener.onError("error");
            }
        }

        String userId = BKSdk.getInstance().userId;
        dbOperations.fetchMessage(messageId, userId, 503, dbCallback);

    }

    // Request codes: 501 message stored, 502 push message lookup, 503 inbox message lookup
    private final DatabaseCallback dbCallback = new DatabaseCallback() {

        @Override
        public void onResult(ArrayList<ContentValues> result, byte resultCode, int requestCode) {
            // 501 arrives after saveMessage, 502 after retrievePushMessage and 503 after
            // processCurrentMessage.
            switch (requestCode) {
                case 501:

                    BKUtilLogger.showDebugLog("bk_test", "bk push OPT_PUT_INBOX---is from push notification" + BKSdk.getInstance().fromPushNotification);
                    // The walk advances before the push check. For a push lookup, with
                    // nMessageIndex 0 and totalMessages 0, the increment gives 1, which is not
                    // below 0, so finishLoading runs and the stored message's activity is then
                    // opened.
                    processNextMessage();
                    if (BKSdk.getInstance().fromPushNotification) {
                        showPushActivity(pushMessageId);
                    }
                    break;
                case 502: {
                    // Rows back mean the push message is already stored, so its activity opens
                    // directly; otherwise it is fetched from the server, saved, and opened from
                    // the 501 callback.
                    if ((result != null)) {
                        if (BKSdk.getInstance().fromPushNotification) {
                            BKUtilLogger.showDebugLog("bk_test", " bk push message= data not null  isFromPush:::" + BKSdk.getInstance().fromPushNotification + "data:::" + result
                                    + "resp::" + resultCode + pushMessageId);
                            showPushActivity(pushMessageId);
                        }
                    } else {
                        BKUtilLogger.showErrorLog("bk_test", " bk push message= data null " + pushMessageId + "resp:" + resultCode);
                        requestInboxUpdate(pushMessageId);
                    }
                    break;
                }
                case 503: {
                    // Non-null rows mean the message already has a record: insertMessage is called
                    // and the walk advances at once. A null result takes the full save path
                    // instead, and the walk resumes from the 501 callback.
                    if (result != null) {
                        dbOperations.insertMessage(inboxMessage);
                        processNextMessage();
                    } else {
                        saveMessage(inboxMessage);
                    }

                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Looks up the activity stored for the push message and launches it by the first row's ActID
     * and CampaignID joined with concatStrings. fromPushNotification is cleared only when a row is
     * found with result code 0, so an unsuccessful lookup leaves it set.
     */
    private void showPushActivity(String pushMessageId) {
        String userId = BKSdk.getInstance().userId;
        dbOperations.queryActivityData(pushMessageId, userId, 123456, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> dbResult, byte dbResultCode, int requestCode) {
                BKUtilLogger.showDebugLog("bk_test", "BK activity with push data response ==" + dbResultCode + "data---" + dbResult);
                if (dbResultCode == 0 && dbResult != null) {
                    String actId = dbResult.get(0).getAsString("ActID");
                    String campId = dbResult.get(0).getAsString("CampaignID");

                    BKSdk.getInstance().fromPushNotification = false;
                    BKUtilLogger.showDebugLog("bk_test", "BK activity called ==");
                    launchActivity(UiUtils.concatStrings(actId, campId));
                }
            }
        });
    }

    /**
     * Fetches one message from the server and saves it; with no usable network, or a non-zero
     * response code, nothing happens and the listener is not told. Parse errors go to
     * listener.onError.
     */
    private void requestInboxUpdate(String messageId) {
        if (!NetworkUtils.canUseNetwork(context)) {
            return;
        }
        ApiRequest messageRequest = new ApiRequestBuilder(context).buildMessageRequest(messageId);
        NetworkManager.execute(messageRequest, new ResponseListener() {
            @Override
            public void onResponse(int requestId, String tag, int responseCode, Object response, String errorMessage) {
                BKUtilLogger.showDebugLog("bk_test", "push inbox update response==" + response);
                if (responseCode == 0) {
                    try {
                        BKUtilLogger.showDebugLog("bk_test", " inbox module message response== " + response);
                        InboxMessage message = MessageParser.parse(new JSONObject(response.toString()), appStorageDirectory);
                        BKUtilLogger.showDebugLog("bk_test", "inbox data===================" + message);
                        // Saving continues through the 501 callback, which opens the push activity
                        // while fromPushNotification is still set.
                        saveMessage(message);
                    } catch (Exception e) {
                        BKUtilLogger.showErrorLog("bk_test", "getNotificationMessages", e);
                        if (listener != null) {
                            listener.onError("error");
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates a instance of InboxManager.
     *
     * @param context Android context
     * @return
     */
    public static InboxManager createInstance(Context context) {
        // Resolving the storage directory also creates it when missing, so construction touches
        // the file system.
        return new InboxManager(getAppStorageDirectory(context));
    }


    /**
     * Retrieve a push message associated with a messageId
     */
    public void retrievePushMessage(Context context, String messageId) {
        this.context = context;
        // Both counters are reset so the walk ends at the first processNextMessage call instead of
        // reading notifications.
        nMessageIndex = 0;
        totalMessages = 0;
        pushMessageId = messageId;
        // Set before the lookup because the 501 and 502 callbacks test it to decide whether to
        // open the push activity.
        BKSdk.getInstance().fromPushNotification = true;
        BKUtilLogger.showDebugLog("bk_test", "isFromPushNotification:: retrievePushMessage::" + BKSdk.getInstance().fromPushNotification + "msgId:" + messageId);
        initDbOperations(context);
        String userId = BKSdk.getInstance().userId;
        dbOperations.fetchMessage(messageId, userId, 502, dbCallback);
    }

    /**
     * Open an activity with the activityId
     */
    public void openActivity(String activityId) {
        // Null or empty ids are ignored; launchActivity itself does nothing unless a QuadaVan
        // instance exists.
        if (!TextUtils.isEmpty(activityId)) {
            launchActivity(activityId);
        }
    }

    /**
     * Same guard and launch as openActivity.
     */
    public void openActivityForId(String activityId) {
        if (!TextUtils.isEmpty(activityId)) {
            launchActivity(activityId);
        }
    }

    /**
     * Builds the day headers and the header-to-messages map from inboxMessages. Messages before
     * yesterday's start get one header per distinct formatted date, in sorted order. The labels
     * for yesterday and today are held back and inserted at the front, today first.
     */
    private void groupMsgs() {
        Collections.sort(inboxMessages, new MessageDateComparator());
        Collections.reverse(inboxMessages);

        int msgSize = inboxMessages.size();
        InboxMessage msg = null;
        String today = "", yesterday = "";

        for (int index = 0; index < msgSize; index++) {

            msg = inboxMessages.get(index);
            long today12am = DeviceIdProvider.getTodayStart();
            long yesterday12am = DeviceIdProvider.getYesterdayStart();

            // Dates are stored in seconds and scaled to milliseconds to compare with the day
            // boundaries; example: 90 becomes 90000. A non-numeric date throws
            // NumberFormatException.
            long mill = Long.parseLong(msg.getDate()) * 1000;
            if (mill < yesterday12am) {

                String date = DeviceIdProvider.formatDate(new Date(mill));
                if (!dateHeaders.contains(date)) {
                    dateHeaders.add(date);
                }
            } else if (mill >= yesterday12am && mill < today12am) {
                yesterday = DeviceIdProvider.formatDate(new Date(mill));
            } else if (mill > today12am) {
                today = DeviceIdProvider.formatDate(new Date(mill));
            }
        }

        // Today's label goes to index 0 and yesterday's to index 1; when only yesterday is
        // present, it takes index 0.
        if (!TextUtils.isEmpty(today)) {
            dateHeaders.add(0, today);
            if (!TextUtils.isEmpty(yesterday)) {
                dateHeaders.add(1, yesterday);
            }
        } else if (!TextUtils.isEmpty(yesterday)) {
            dateHeaders.add(0, yesterday);
        }

        // Messages are matched to headers by equality of their formatted-date strings, scanning
        // every message for each header, so the cost grows with headers times messages.
        ArrayList<ArrayList<InboxMessage>> dateWiseMessages = new ArrayList<ArrayList<InboxMessage>>();
        for (int dateIndex = 0; dateIndex < dateHeaders.size(); dateIndex++) {
            ArrayList<InboxMessage> datedMessage = new ArrayList<InboxMessage>();
            for (int msgIndex = 0, nMsgSize = this.inboxMessages.size(); msgIndex < nMsgSize; msgIndex++) {
                msg = this.inboxMessages.get(msgIndex);
                long m = Long.parseLong(msg.getDate()) * 1000;
                String d = DeviceIdProvider.formatDate(new Date(m));

                if (dateHeaders.get(dateIndex).equals(d)) {
                    datedMessage.add(inboxMessages.get(msgIndex));
                }
            }
            dateWiseMessages.add(datedMessage);
        }
        // dateWiseMessages is index-aligned with dateHeaders, so entry i of one belongs to entry i
        // of the other when the map is filled.
        for (int index = 0, count = dateHeaders.size(); index < count; index++) {
            this.inboxData.put(dateHeaders.get(index), dateWiseMessages.get(index));
        }

    }

    /**
     * Stores the listener and caching choice, prepares the database helper and starts the fetch;
     * the UserInfoOperations built here is not kept.
     */
    public void init(Context context, InboxListener listener, boolean getCashedInBox, ResponseProcessor responseProcessor) {
        this.getCashedInBox = getCashedInBox;
        this.context = context;
        this.listener = listener;
        initDbOperations(context);
        new UserInfoOperations(this.context);
        fetchInbox(this.context, responseProcessor);
    }

    /**
     * Returns the app's label from PackageManager as a string; getAppStorageDirectory derives the
     * storage folder name from it.
     */
    private static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationLabel(applicationInfo).toString();
    }

    /**
     * Rebuilds messages from joined rows in which each row carries one message, one activity and
     * one tag. A message's rows must be adjacent, and so must an activity's rows. A new MessageID
     * starts a message, a new ActID within it starts an activity, and a repeated ActID adds a tag
     * to the activity built last. Example: rows (M1,A1,t1), (M1,A1,t2), (M1,A2,t3), (M2,A3,t4)
     * give M1 with A1[t1,t2] and A2[t3], and M2 with A3[t4].
     */
    private ArrayList<InboxMessage> getInboxMessages(ArrayList<ContentValues> dbData) {

        InboxMessage inboxMessage = null;
        ArrayList<InboxMessage> messages = new ArrayList<InboxMessage>();

        ContentValues cv = null;
        String previousMessageId = "";
        String currentMessageId = "", currentActId = "", previousActId = "";
        for (int msgIndex = 0; msgIndex < dbData.size(); msgIndex++) {
            cv = dbData.get(msgIndex);
            currentMessageId = cv.getAsString("MessageID");
            currentActId = cv.getAsString("ActID");
            // Ids are compared ignoring case, so ids differing only in case are treated as one
            // message.
            if (!previousMessageId.equalsIgnoreCase(currentMessageId)) {
                inboxMessage = new InboxMessage();
                messages.add(inboxMessage);
                inboxMessage.setDate(cv.getAsString("Date"));
                inboxMessage.setMessageId(cv.getAsString("MessageID"));
                inboxMessage.setCampaignId(cv.getAsString("CampaignID"));
                inboxMessage.setRuleId(cv.getAsString("ruleId"));
                inboxMessage.setJourneyId(cv.getAsString("journeyId"));
                inboxMessage.setStatus(cv.getAsInteger("MsgStatus"));
                inboxMessage.setDate(cv.getAsString("Date"));
                inboxMessage.setTitle(cv.getAsString("Title"));

                // A fresh activity list for each message. The branches below append to it, and
                // setActivities at the end of each pass keeps the current message pointing at it.
                inboxActivities = new ArrayList<InboxActivity>();
                inboxActivities.add(buildActivity(dbData, msgIndex, currentActId));
                previousMessageId = currentMessageId;
                previousActId = currentActId;
            } else if (previousActId.equalsIgnoreCase(currentActId)) {
                // activityTags is the tag list that buildActivity attached to the activity built
                // last, so adding here extends that activity's tags.
                activityTags.add(cv.getAsString("ActTag"));
            } else {
                inboxActivities.add(buildActivity(dbData, msgIndex, currentActId));
                previousMessageId = currentMessageId;
                previousActId = currentActId;
            }

            if (inboxMessage != null) {
                inboxMessage.setActivities(inboxActivities);
            }
        }
        return messages;

    }

    /**
     * Creates the helper once and reuses it, so it keeps the context from the first call.
     */
    private void initDbOperations(Context context) {
        if (dbOperations == null) {
            dbOperations = new ActivityDbOperations(context);
        }
    }

    /**
     * Asks the QuadaVan instance to open the activity with the chosen callback; does nothing when
     * there is no instance.
     */
    private void launchActivity(final String activityId) {

        QuadaVan quadaVan = QuadaVan.getBKInstance();
        if (quadaVan != null) {
            BKActivityCallback activityCallback = BKSdk.getInstance().activityCallback;
            // A logging-only callback is used only when neither the SDK nor QuadaVan has one;
            // otherwise the SDK callback is passed, which may be null if only the QuadaVan
            // callback exists.
            if (activityCallback == null && QuadaVan.getBKInstance().getQuadaVanCallback() == null) {
                activityCallback = new BKActivityCallback() {


                    @Override
                    public void onActivityCreated(BKActivityTypes bkActivityType) {
                        BKUtilLogger.showErrorLog("bk_test", "onActivityCreated activityType : " + bkActivityType.name());
                    }

                    @Override
                    public void onActivityDestroyed(BKActivityTypes bkActivityType, HashMap<String, Object> actionData) {
                        BKUtilLogger.showErrorLog("bk_test", "onActivityDestroyed activityType : " + bkActivityType.name());
                    }

                    @Override
                    public void onActivityError(int errorCode) {
                        BKUtilLogger.showErrorLog("bk_test", "BK activity error ==" + errorCode);

                    }

                    @Override
                    public void quadaVanActivityPerformedActionWithParams(BKActivityTypes bkActivityType,
                                                                              Map<String, Object> offerMap) {

                        BKUtilLogger.showErrorLog("bk_test", "onActivityDestroyed activityType : " + bkActivityType.name() + ", actionData : " + offerMap);

                    }

                };
            } else
                activityCallback = BKSdk.getInstance().activityCallback;
            quadaVan.getActivity(activityId, activityCallback);
        }
    }

    /**
     * Builds one activity from row index and starts a new tag list holding that row's tag. The
     * list is also left in activityTags so getInboxMessages can append later tags of the same
     * activity.
     */
    private InboxActivity buildActivity(ArrayList<ContentValues> data, int index, String activityId) {
        InboxActivity mActivity = new InboxActivity();
        mActivity.setStatus(data.get(index).getAsInteger("ActStatus"));
        mActivity.setType(data.get(index).getAsInteger("ActType"));
        mActivity.setCampaignId(data.get(index).getAsString("CampaignID"));
        mActivity.setActivityData(data.get(index).getAsString("ActivityData"));

        activityTags = new ArrayList<>();
        activityTags.add(data.get(index).getAsString("ActTag"));
        mActivity.setTags(activityTags);
        mActivity.setActivityId(activityId);
        mActivity.setMessageId(data.get(index).getAsString("MessageID"));
        return mActivity;
    }

    /**
     * InboxResponseHandler passes the response through the caller's ResponseProcessor and then
     * back into parseResponse via InboxDataCallback.
     */
    private void fetchInboxData(Context context, String locale, ResponseProcessor responseProcessor) {
        ApiRequest inboxRequest = new ApiRequestBuilder(context).buildInboxFetch(context, locale);
        NetworkManager.execute(inboxRequest, new InboxResponseHandler(this, responseProcessor, context));
    }

    /**
     * Downloads an image and writes it with FileUtils.saveBitmap under imageName, which the badge
     * code passes as a full path in the badge directory. The request is tagged with its URL.
     * Errors while building or queueing the request, and failed downloads, are only logged.
     */
    public static void downloadImage(final Context context, final String urlToImage, final String imageName) {
        try {
            ApiRequest imageDownlaodReq = new ApiRequestBuilder(context).buildImageRequest(urlToImage);
            imageDownlaodReq.setTag(urlToImage);
            NetworkManager.execute(imageDownlaodReq, new ResponseListener() {
                @Override
                public void onResponse(int requestId, String tag, int responseCode, Object RESULT, String errorMessage) {
                    if (responseCode == 0) {
                        BKUtilLogger.showDebugLog("bk_test", "download success for ad" + urlToImage);
                        // The success result of an image request is cast to Bitmap.
                        Bitmap bitmap = (Bitmap) RESULT;
                        FileUtils.saveBitmap(imageName, bitmap);
                    } else {
                        BKUtilLogger.showErrorLog("bk_test", " Download Error Occurred::  " + urlToImage);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            BKUtilLogger.showErrorLog("bk_test", e.getMessage());
        }
    }

    /**
     * Handles a processed inbox response. On code 0 it merges rewards into the notifications,
     * reconciles stored messages and their files with the new list, saves badges and aggregate
     * rules, then starts the message walk. A non-zero code only reloads from the database, and
     * only when getCashedInBox is set. JSON errors, including a missing notifications key, go to
     * listener.onError.
     */
    final void parseResponse(String response, int responseCode, Context context) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            if (responseCode == 0) {
                notifications = (JSONArray) jsonObject.get("notifications");

                JSONArray rewards = jsonObject.optJSONArray("rewards");
                if (rewards != null) {
                    // Merging first means the added reward entries, with their rewritten msgId,
                    // are counted in the message and activity ids extracted below.
                    merge(rewards);
                }
                // Reset so the first processNextMessage call moves to index 0.
                nMessageIndex = -1;
                final List<String> activityIds = extractActivityIds(notifications);

                final Set<String> messageIds = extractMessageIds(notifications);

                initDbOperations(context);
                String userId = BKSdk.getInstance().userId;

                // When an inbox open is pending for requiredCampaignId and no notification's msgId
                // matches it, ignoring case, open SDK screens are told to close, the pending state
                // is dropped and the stored message with that id is deleted.
                if (BKSdk.getInstance().pendingInboxOpen) {
                    if (!TextUtils.isEmpty(BKSdk.getInstance().requiredCampaignId)) {
                        boolean isCampIdPresent = false;
                        for (String msgIds : messageIds) {
                            if (msgIds.equalsIgnoreCase(BKSdk.getInstance().requiredCampaignId)) {
                                isCampIdPresent = true;
                                break;

                            }
                        }
                        if (!isCampIdPresent) {
                            Intent inbox = new Intent(BKBaseActivity.getCloseAllActivitiesAction(context));
                            LocalBroadcastManager.getInstance(context).sendBroadcast(inbox);
                            BKSdk.getInstance().pendingInboxOpen = false;
                            BKSdk.getInstance().pendingActivities.clear();
                            dbOperations.deleteMessage(BKSdk.getInstance().requiredCampaignId, userId);
                        }
                    }
                }

                // Stored ids minus the server's ids are the stale messages. Example: stored {A, B,
                // C} and server {B, C, D} leave {A}, whose activities and record are removed,
                // while D is saved later by the walk. With a null result, clearMessages is called
                // only when the server sent no messages at all.
                dbOperations.queryMessageIds(userId, new DatabaseCallback() {
                    @Override
                    public void onResult(ArrayList<ContentValues> result, byte resultCode, int requestCode) {
                        boolean comparedSuccessfully = false;
                        if (result == null) {
                            if (messageIds != null && messageIds.isEmpty()) {
                                dbOperations.clearMessages();
                            }
                        } else {
                            Set<String> alreadyPresentMessageIds = new HashSet<String>();
                            String messageId;
                            for (ContentValues cv : result) {
                                messageId = cv.getAsString("MessageID");
                                alreadyPresentMessageIds.add(messageId);
                            }

                            // removeAll empties the stored set when every stored id is still
                            // listed, so comparedSuccessfully is true only when at least one
                            // message is stale.
                            alreadyPresentMessageIds.removeAll(messageIds);
                            if (alreadyPresentMessageIds.size() > 0) {
                                comparedSuccessfully = true;
                            }
                            if (comparedSuccessfully) {
                                final String userId = BKSdk.getInstance().userId;
                                for (final String msgid : alreadyPresentMessageIds) {

                                    dbOperations.queryActivityData(msgid, userId, 10909, new DatabaseCallback() {
                                        @Override
                                        public void onResult(ArrayList<ContentValues> dbResult, byte dbResultCode, int requestCode) {
                                            if (dbResult == null) {
                                                return;
                                            }

                                            String actId = null;
                                            for (ContentValues cv : dbResult) {

                                                // ActType is read as text and parsed here; a
                                                // non-numeric value throws NumberFormatException
                                                // inside this callback.
                                                int actType = Integer.parseInt(cv.getAsString("ActType"));

                                                // Badge activities are removed by their ActID and
                                                // CampaignID joined with concatStrings, and they
                                                // skip the file cleanup.
                                                if (actType == BKActivityTypes.ACTIVITY_BADGES.getValue()) {
                                                    dbOperations.deleteBadgeActivity(UiUtils.concatStrings(cv.getAsString("ActID"), cv.getAsString("CampaignID")));
                                                    continue;
                                                }
                                                actId = cv.getAsString("ActID");
                                                // Remove downloaded files of activities no longer present in the inbox
                                                if (!activityIds.contains(actId)) {
                                                    // The path is built from the activity id, and
                                                    // deletion happens only when its canonical form lies
                                                    // strictly inside the inbox directory, so an id
                                                    // whose .. parts resolve elsewhere is skipped.
                                                    String path = getInboxFile(InboxManager.this.context, actId);
                                                    if (isWithinDirectory(getInboxDirectory(InboxManager.this.context), path)) {
                                                        InboxManager.deleteRecursively(new File(path));
                                                    }
                                                }
                                            }
                                            // Each stale message record is deleted after its
                                            // activities are handled, once per stale id.
                                            dbOperations.deleteMessage(msgid, userId);
                                        }
                                    });
                                }

                            }
                        }

                    }
                });
                // Each badge is looked up by id + campaignId with request 253, and BadgeSaver then
                // updates the row or inserts a new one. A badge missing id or campaignId throws
                // JSONException, which ends the rest of this response handling in the catch below.
                if (jsonObject.has("badges")) {
                    JSONArray badgesArr = jsonObject.getJSONArray("badges");
                    for (int i = 0; i < badgesArr.length(); i++) {
                        JSONObject badgesJson = badgesArr.getJSONObject(i);
                        if (badgesJson != null) {
                            String badgeId = badgesJson.getString("id");
                            String campaignId = badgesJson.getString("campaignId");
                            BadgeSaver badgeSaver = new BadgeSaver(badgesJson, dbOperations, context);
                            dbOperations.queryBadgeById(badgeId + campaignId, 253, badgeSaver);
                        } else {
                            BKUtilLogger.showErrorLog("bk_test", "No badges available");
                        }
                    }
                }
                // Aggregate rules are saved before the walk starts; the engine preparation
                // finishes later in a database callback.
                loadAggregateRules(jsonObject);
                // With messages, the walk later ends in finishLoading. With none, finishLoading
                // runs here and the listener gets the current lists with update true, without
                // consulting getCashedInBox.
                if (notifications.length() > 0) {
                    int messageSize = notifications.length();
                    totalMessages = messageSize;
                    processNextMessage();
                } else {
                    finishLoading();
                    if (listener != null) {
                        listener.onInboxLoaded(true, inboxMessages, dateHeaders, inboxData);
                    }
                }
            } else if (getCashedInBox) {

                // Only the stored inbox is reported here; finishLoading does not run for a
                // non-zero response code.
                fetchInboxFromDb();

            }
        } catch (JSONException e) {
            BKUtilLogger.showErrorLog("bk_test", "Exception", e);

            if (listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }

    /**
     * Advances the cursor and stores the next notification; past the last one, it marks loading
     * finished and optionally reports the stored inbox. Example: with 3 notifications the calls
     * see indexes 0, 1 and 2, and the fourth call, at 3, finishes.
     */
    private void processNextMessage() {
        ++nMessageIndex;

        if (nMessageIndex < totalMessages) {
            processCurrentMessage();
        } else {
            finishLoading();
            if (getCashedInBox) {
                fetchInboxFromDb();
            }
        }
    }

    /**
     * Marks the inbox loaded, finishes SDK initialization and tracks the app events. A pending
     * campaign-details notice is cleared before its callback runs, so it is delivered once,
     * preferring the dedicated callback over the general QuadaVan callback.
     */
    private void finishLoading() {
        BKSdk.inboxLoaded = true;
        BKSdk.finishInitialization();
        sendAppEvents();

        if (BKSdk.getInstance().campaignDetailsPending) {
            BKSdk.getInstance().campaignDetailsPending = false;
            if (QuadaVan.getBKInstance().getBkCampaignDetailsLoadedCallback() != null) {
                QuadaVan.getBKInstance().getBkCampaignDetailsLoadedCallback().quadavanCampaignDetailsLoaded();
            } else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
                QuadaVan.getBKInstance().getQuadaVanCallback().quadavanCampaignDetailsLoaded();
            }
        }
    }

    /**
     * Both install and launch events are tracked on every call, so each finished load reports them
     * again.
     */
    private void sendAppEvents() {
        BKSdk.getInstance().trackEvent(BKProperties.BKEventSubType.BK_EVENT_APP_INSTALL.getValue());
        BKSdk.getInstance().trackEvent(BKProperties.BKEventSubType.BK_EVENT_APP_LAUNCH.getValue());

    }

    /**
     * To retrieve inbox messages from local database.
     */
    private void fetchInboxFromDb() {

        BKUtilLogger.showDebugLog("bk_test", "fetchInboxFromDB");
        String userId = BKSdk.getInstance().userId;

        // Rebuilds and groups the stored messages, then reports them. bUpdate is true only when
        // rows came back but produced no messages. With no rows, the current inboxMessages list is
        // regrouped and reported with false.
        dbOperations.queryInbox(userId, 1, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> dbResult, byte resultCode, int requestCode) {

                boolean bUpdate = false;
                if (dbResult != null && !dbResult.isEmpty()) {
                    inboxMessages = getInboxMessages(dbResult);

                    if (inboxMessages.size() <= 0) {
                        bUpdate = true;
                    }
                }
                groupMsgs();
                if (listener != null) {
                    listener.onInboxLoaded(bUpdate, inboxMessages, dateHeaders, inboxData);
                }
            }

        });
        // Rules load without waiting for the inbox query, so the two database callbacks can
        // complete in either order.
        loadRulesFromDb();
    }

    /**
     * Prepares the rule engine from the first stored rules row; with no rows, the engine is left
     * as it is.
     */
    private void loadRulesFromDb() {
        RuleEngineStore ruleEngineStore = new RuleEngineStore(context);
        ruleEngineStore.queryRules(-1, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> dbResult, byte resultCode, int requestCode) {
                if (dbResult == null || dbResult.size() == 0) {
                    return;
                }
                ContentValues values = dbResult.get(0);
                String aggDef = values.getAsString("aggDef");
                String aggValues = values.getAsString("aggValues");
                String rules = values.getAsString("rules");
                String aggMap = values.getAsString("aggMap");

                BKSdk.getInstance().ruleEngine.prepareEngine(aggDef, aggValues, rules, aggMap, InboxManager.this.context);
            }
        });
    }

    /**
     * Runs only when the response has all three of aggregates, aggValues and liveRules; a key
     * present but not an array throws JSONException to parseResponse. The arrays are saved as JSON
     * text, then the stored aggregate map is read back and the engine is prepared with it, or with
     * an empty JSON array text when no map row exists.
     */
    private void loadAggregateRules(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("aggregates")
                && jsonObject.has("aggValues")
                && jsonObject.has("liveRules")) {
            String aggregates = jsonObject.getJSONArray("aggregates").toString();
            String aggValues = jsonObject.getJSONArray("aggValues").toString();
            String liveRules = jsonObject.getJSONArray("liveRules").toString();
            RuleEngineStore store = new RuleEngineStore(context);
            store.saveAggregates(aggregates, aggValues, liveRules, -1, null);
            store.queryAggregateMap(-1, new DatabaseCallback() {
                @Override
                public void onResult(ArrayList<ContentValues> dbResult, byte resultCode, int requestCode) {
                    String map = null;
                    if (dbResult != null && dbResult.size() > 0) {
                        map = dbResult.get(0).getAsString("aggMap");
                        BKSdk.getInstance().ruleEngine.prepareEngine(aggregates, aggValues, liveRules, map, InboxManager.this.context);
                    } else {
                        map = "[]";
                        BKUtilLogger.showInfoLog("bk_test", "BK -- before prepare engine");
                        BKSdk.getInstance().ruleEngine.prepareEngine(aggregates, aggValues, liveRules, map, InboxManager.this.context);
                        BKUtilLogger.showInfoLog("bk_test", "BK -- after prepare engine");
                    }


                }
            });

        }
    }

    /**
     * Collects each notification's msgId into a set, so duplicates collapse; entries that are not
     * objects or that lack msgId are skipped.
     */
    private Set<String> extractMessageIds(JSONArray inboxArr) {
        String msgId;
        Set<String> messageIds = new HashSet<String>();
        JSONObject jsonObject;
        for (int i = 0, count = inboxArr.length(); i < count; i++) {
            try {
                jsonObject = inboxArr.getJSONObject(i);
                msgId = jsonObject.getString("msgId");
                messageIds.add(msgId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return messageIds;
    }

    /**
     * Lists every activity id found under customData.bk.activity of each notification, keeping
     * duplicates. A notification missing any level of that path is skipped. A bad activity entry
     * stops that notification's scan but keeps the ids already added.
     */
    private List<String> extractActivityIds(JSONArray inboxArr) {

        List<String> actIds = new ArrayList<String>();
        JSONObject jsonObject;
        for (int i = 0, count = inboxArr.length(); i < count; i++) {
            try {
                jsonObject = inboxArr.getJSONObject(i);
                JSONObject jsonCustData = jsonObject.getJSONObject("customData");
                JSONObject jbk = jsonCustData.getJSONObject("bk");
                JSONArray jActivities = jbk.getJSONArray("activity");
                try {
                    for (int j = 0; j < jActivities.length(); j++) {
                        jsonObject = jActivities.getJSONObject(j);
                        String actId = jsonObject.getString("id");
                        actIds.add(actId);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return actIds;
    }

    /**
     * Deletes a file or a directory with its contents.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        // Children are deleted before their directory because File.delete cannot remove a
        // non-empty directory. When listFiles returns null, the method returns without deleting
        // the directory itself. Failures are logged, not thrown.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files == null) {
                return;
            }
            for (File child : files) {
                deleteRecursively(child);
                BKUtilLogger.devD("deleted file: " + fileOrDirectory.getName());
            }
        }
        if (!fileOrDirectory.delete()) {
            BKUtilLogger.showErrorLog("bk_test", "Failed to delete file:", new FileNotFoundException("Failed to delete file: " + fileOrDirectory));
        }
    }

    /**
     * The source is deleted only when the copy succeeded; a failed copy keeps it.
     */
    public static void moveDirectory(String source, String destination) {
        try {
            File dest = new File(destination);
            File src = new File(source);
            copyRecursively(src, dest);
            deleteRecursively(src);
        } catch (Exception e) {
            // Errors are printed and not passed on, so the caller cannot tell whether the move
            // happened.
            e.printStackTrace();
        }
    }

    /**
     * Any error stops the copy and is thrown to the caller; on an exception streams may stay open
     * and the destination can be partial.
     */
    public static void copyRecursively(final File srcFile, final File destFile) throws IOException {
        try {
            if (srcFile.isDirectory()) {
                String[] files;
                if (!destFile.exists()) {
                    // mkdir creates only the last path element. The recursion creates each
                    // directory before descending into it, so the parent of the top destination is
                    // the only one that must already exist.
                    destFile.mkdir();
                }
                // list() returns null on an I/O error, in which case the destination directory is
                // left empty.
                if ((files = srcFile.list()) != null) {
                    for (String file : files) {
                        copyRecursively(new File(srcFile, file), new File(destFile, file));
                    }
                }
            } else {
                InputStream in = new FileInputStream(srcFile);
                // FileOutputStream truncates an existing destination file, so a copy overwrites
                // it.
                OutputStream out = new FileOutputStream(destFile);

                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; example: a 2500-byte file
                // is written in passes of 1024, 1024 and 452 bytes.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Layout under the storage root: bkInbox holds downloaded inbox files named by activity id,
     * and bkInbox/bkBadge holds badge images.
     */
    public static String getInboxDirectory(Context context) {
        return InboxManager.getAppStorageDirectory(context) + File.separator + "bkInbox";
    }

    public static String getBadgeDirectory(Context context) {
        return getInboxDirectory(context) + File.separator + "bkBadge";
    }

    /**
     * The In variants build the same layout under a given root instead of resolving one from a
     * context.
     */
    public static String getBadgeDirectoryIn(String pathInAppStorage) {
        return getInboxDirectoryIn(pathInAppStorage) + File.separator + "bkBadge";
    }

    public static String getInboxFile(Context context, String fName) {
        return getInboxDirectory(context) + File.separator + fName;
    }

    public static String getInboxDirectoryIn(String pathInAppStorage) {
        return pathInAppStorage + File.separator + "bkInbox";
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, and requires a
     * separator after the base. Example: base /d/bkInbox accepts /d/bkInbox/a but rejects
     * /d/bkInbox2/a, /d/bkInbox itself and /d/bkInbox/../x. An IOException counts as outside.
     */
    private static boolean isWithinDirectory(String directory, String path) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Picks external storage when app memory storage is enabled, else the app's files directory,
     * and appends a hidden folder named from the app label cut at its last dash. Example: label
     * Alpha-2 under /files gives /files/.Alpha. The folder is created when absent.
     */
    public static String getAppStorageDirectory(Context context) {

        File tempStorageDirectory;
        String storageDir = (UiUtils.isAppMemoryStorageEnabled(context) ? Environment.getExternalStorageDirectory() : context
                .getFilesDir()).getAbsolutePath();
        String appName = getAppName(context);
        String appFolderName = trimAfterDash(appName);
        storageDir += File.separator + "." + appFolderName;
        tempStorageDirectory = new File(storageDir);

        if (!(tempStorageDirectory.exists() && tempStorageDirectory.isDirectory())) {
            tempStorageDirectory.mkdirs();
        }
        return storageDir;
    }

    /**
     * Example: a-b-c gives a-b, since only the part from the last dash onward is dropped.
     */
    public static String trimAfterDash(String input) {
        // Find the last occurrence of '-'
        int lastDashIndex = input.lastIndexOf('-');

        // If there's no '-', return the original string
        if (lastDashIndex == -1) {
            return input;
        }

        // Trim the substring from the beginning to the last '-'
        return input.substring(0, lastDashIndex);
    }

    /**
     * Without a usable network it logs and returns, and neither the listener nor the processor is
     * called. Otherwise it reads the user's stored locale code, falls back to the device
     * configuration locale when none is stored or it is empty, records it in the SDK and starts
     * the request.
     */
    public void fetchInbox(final Context context, final InboxManager.ResponseProcessor responseProcessor) {
        if (!NetworkUtils.canUseNetwork(context)) {
            BKUtilLogger.showErrorLog("bk", "No Network Available");
            return;
        }
        this.context = context;
        String userId = BKSdk.getInstance().userId;
        UserInfoOperations infoOperations = new UserInfoOperations(context);
        infoOperations.queryLocaleCode(userId, -1, new DatabaseCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> dbResult, byte resultCode, int requestCode) {
                String locale = null;
                if (dbResult != null && dbResult.size() > 0) {
                    locale = dbResult.get(0).getAsString("localeCode");
                }
                if (TextUtils.isEmpty(locale)) {
                    locale = context.getResources().getConfiguration().locale.toString();
                }
                BKSdk.getInstance().localeCode = locale;
                // this.context was set above to the same context, so the request uses the caller's
                // context.
                fetchInboxData(InboxManager.this.context, locale, responseProcessor);
            }
        });
    }


    /**
     * Saves one badge from the response: the 253 lookup result decides between updating the stored
     * row and inserting a new one. The later 254 insert and 255 timestamp writes report back here
     * only to be logged. The context is held weakly, and insertion is skipped once it has been
     * collected.
     */
    private static final class BadgeSaver implements DatabaseCallback {

        private final ActivityDbOperations dbOperations;
        private final JSONObject badgesJson;
        private final WeakReference<Context> contextHolder;

        BadgeSaver(JSONObject badgesJson, ActivityDbOperations dbOperations, Context context) {
            this.dbOperations = dbOperations;
            this.badgesJson = badgesJson;
            contextHolder = new WeakReference<>(context);
        }


        /**
         * Collects into newCV the fields that putIfChanged reports against the stored row, using
         * its boolean result to detect a new image URL or path. The image is downloaded only when
         * one of them changed, the path stays inside the badge directory and no file exists there
         * yet.
         */
        private void saveBadge(ContentValues cv, JSONObject badgesJson) {
            try {
                String crnBadgeId = badgesJson.getString("id");
                String crnCampaignId = badgesJson.getString("campaignId");
                ContentValues newCV = new ContentValues();
                ActivityDbOperations.putIfChanged(cv, "name", badgesJson.getString("name"), newCV);
                ActivityDbOperations.putIfChanged(cv, "badgeDesc", badgesJson.getString("description"), newCV);
                ActivityDbOperations.putIfChanged(cv, "title", badgesJson.getString("title"), newCV);
                ArrayList<String> badgesTags = new ArrayList<>();
                if (badgesJson.has("tags")) {
                    JSONArray tags = badgesJson.getJSONArray("tags");
                    for (int j = 0; j < tags.length(); j++) {
                        String tag = tags.getString(j);
                        badgesTags.add(tag);
                    }
                }
                ActivityDbOperations.putIfChanged(cv, "tags", UiUtils.joinWithComma(badgesTags), newCV);
                String crnBadgeImage = badgesJson.getString("image");
                boolean imageChanged = ActivityDbOperations.putIfChanged(cv, "badgeImage", crnBadgeImage, newCV);
                String crnImgName = badgesJson.getString("imageName");
                String badgeDirectory = InboxManager.getBadgeDirectory(contextHolder.get());
                String filePath = badgeDirectory + File.separator + crnImgName;
                boolean imgNameChanged = ActivityDbOperations.putIfChanged(cv, "badgeImageName", filePath, newCV);

                if ((imageChanged || imgNameChanged) && isWithinDirectory(badgeDirectory, filePath)
                        && !new File(filePath).exists()) {
                    InboxManager.downloadImage(contextHolder.get(), crnBadgeImage, filePath);
                }
                // status and achievedTime are always put, so newCV is never empty here and the
                // update runs on every call.
                newCV.put("status", 1);
                Long achievedTime = badgesJson.optLong("at", 0L);
                newCV.put("achievedTime", achievedTime);
                if (newCV.size() > 0) {
                    // Single quotes in the key are doubled for the SQL literal; example: id a'b
                    // with campaign c gives badgeId = 'a''bc'.
                    String queryString = String.format("%1$s = '%2$s'", "badgeId", (crnBadgeId + crnCampaignId).replace("'", "''"));
                    dbOperations.updateBadge("Badges", queryString, newCV, -1, null);
                }
                dbOperations.updateBadgeTimestamp(crnBadgeId + crnCampaignId, achievedTime, 255, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Inserts a full badge row keyed by id + campaignId, the same key the 253 lookup uses.
         * Each of name, image, description, title, imageName and campName is required: one missing
         * throws JSONException and the badge is not stored. at defaults to 0, and tags are joined
         * with commas.
         */
        private void insertBadge(JSONObject badgesJson, Context context) {

            if (badgesJson != null) {
                try {
                    String currentBadgeId = badgesJson.getString("id");
                    String campaignId = badgesJson.getString("campaignId");
                    String badgeName = badgesJson.getString("name");
                    String crntBadgesImage = badgesJson.getString("image");
                    String badgeDec = badgesJson.getString("description");
                    String badgeTitle = badgesJson.getString("title");
                    String crntImgName = badgesJson.getString("imageName");
                    String crntCampName = badgesJson.getString("campName");

                    Long achievedTime = badgesJson.optLong("at", 0L);

                    ArrayList<String> badgesTags = new ArrayList<>();
                    if (badgesJson.has("tags")) {

                        JSONArray tags = badgesJson.getJSONArray("tags");

                        for (int j = 0; j < tags.length(); j++) {
                            String tag = tags.getString(j);
                            badgesTags.add(tag);
                        }
                    }
                    String tags = UiUtils.joinWithComma(badgesTags);

                    String badgeDirectory = InboxManager.getBadgeDirectory(context);
                    String crntImgLocalPath = badgeDirectory + File.separator + crntImgName;
                    File imgFile = new File(crntImgLocalPath);
                    if (isWithinDirectory(badgeDirectory, crntImgLocalPath) && !imgFile.exists()) {
                        InboxManager.downloadImage(context, crntBadgesImage, crntImgLocalPath);
                    }

                    ContentValues badgeCV = new ContentValues();
                    badgeCV.put("badgeId", currentBadgeId + campaignId);
                    badgeCV.put("name", badgeName);
                    badgeCV.put("badgeImage", crntBadgesImage);
                    badgeCV.put("badgeDesc", badgeDec);
                    badgeCV.put("title", badgeTitle);
                    badgeCV.put("badgeImageName", crntImgLocalPath);
                    badgeCV.put("status", 1);
                    badgeCV.put("tags", tags);
                    badgeCV.put("campaignName", crntCampName);
                    badgeCV.put("achievedTime", achievedTime);
                    dbOperations.insertBadge(badgeCV, 254, this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        public void onResult(ArrayList<ContentValues> dbResult, byte resultCode, int requestCode) {
            switch (requestCode) {
                case 253: {
                    // Rows back mean the badge exists and the first row is updated; otherwise the
                    // badge is inserted while the context is still alive.
                    boolean badgeAvailable = dbResult != null && dbResult.size() != 0;

                    if (badgeAvailable) {
                        saveBadge(dbResult.get(0), badgesJson);

                    } else {
                        Context context = contextHolder.get();
                        if (context != null) {
                            insertBadge(badgesJson, context);
                        }
                    }
                }
                break;
                case 254: {
                    BKUtilLogger.showDebugLog("bk_test", "Badge Inserted: " + badgesJson.optString("id"));
                    break;
                }
                case 255: {
                    BKUtilLogger.showDebugLog("bk_test", "Badge Updated: " + badgesJson.optString("id"));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * For each notification, copies each reward whose msgId matches it, ignoring case, into a new
     * inbox entry. The reward takes the notification's msgStatus, date, message and allUsers, plus
     * a copy of its repeatActivities whose last task points at the reward's last activity. Its
     * msgId is replaced by a trivia id built from that activity id, the campaign id and the
     * notification's msgId.
     */
    private void merge(JSONArray rewards) {
        JSONArray temp = new JSONArray();
        for (int index = 0; index < notifications.length(); index++) {
            JSONObject notification = notifications.optJSONObject(index);
            String messId = notification.optString("msgId");
            JSONArray ads = new JSONArray();
            for (int rewardIndex = 0; rewardIndex < rewards.length(); rewardIndex++) {
                try {
                    // Matching rewards are edited in place, so the rewards array sees the same
                    // changes.
                    JSONObject reward = rewards.optJSONObject(rewardIndex);
                    String rewardMsgId = reward.optString("msgId");
                    if (rewardMsgId.equalsIgnoreCase(messId)) {
                        ads.put(reward);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (int adsIndex = 0; adsIndex < ads.length(); adsIndex++) {
                JSONObject ad = ads.optJSONObject(adsIndex);
                try {
                    ad.put("msgStatus", notification.getString("msgStatus"));
                    ad.put("date", notification.getString("date"));
                    ad.put("message", notification.getString("message"));
                    JSONObject adCustomData = ad.getJSONObject("customData");
                    JSONObject adBK = adCustomData.getJSONObject("bk");
                    String campId = adBK.getString("campaignId");
                    JSONArray activities = adBK.getJSONArray("activity");
                    // The reward's last activity gives the id used both in triviaId and in the
                    // repeat task.
                    JSONObject lastAct = activities.getJSONObject(activities.length() - 1);
                    String actId = lastAct.getString("id");
                    String triviaId = UiUtils.concatStrings(actId, campId) + messId;
                    JSONObject notifBK = notification.getJSONObject("customData").getJSONObject("bk");
                    adBK.put("allUsers", notifBK.getString("allUsers"));
                    ad.put("triviaId", triviaId);
                    // A copy, so the notification keeps its own repeat settings.
                    JSONArray repeat = new JSONArray(notifBK.getJSONArray("repeatActivities").toString());
                    JSONObject task = repeat.getJSONObject(repeat.length() - 1);
                    task.put("id", actId);
                    adBK.put("repeatActivities", repeat);
                    adCustomData.put("bk", adBK);
                    ad.put("customData", adCustomData);
                    ad.put("msgId", triviaId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                temp.put(ad);
            }
        }
        // New entries are appended only after the scan, so the loop over notifications never
        // reaches them and they are not matched against rewards again.
        for (int index = 0; index < temp.length(); index++) {
            try {
                notifications.put(temp.getJSONObject(index));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the campaign write reports back, through 501, which continues the message chain once
     * the message and its activities are stored (a push message's activity is looked up then).
     */
    private void saveMessage(InboxMessage inboxMessage) {
        dbOperations.persistMessage(inboxMessage, -1, null);
        dbOperations.persistCampaign(inboxMessage, 501, dbCallback);
    }

    /**
     * Receives the processed response text; InboxDataCallback implements it to feed parseResponse.
     */
    public interface ResultCallback {
        public void onResult(String result);
    }

    /**
     * Supplied by the caller to transform the raw server response; parsing happens only when it
     * calls resultCallback.onResult.
     */
    public interface ResponseProcessor {
        public void processResponse(String response, ResultCallback resultCallback);
    }
}
