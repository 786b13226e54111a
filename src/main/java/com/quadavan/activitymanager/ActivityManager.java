/*
 * Chooses, prepares and launches SDK activities such as ads, badges, tutorials, games and in-app
 * messages. A request goes to ActivityStatusStore, which reports candidate rows to
 * activityListener. ActivityLoadTask then runs selectActivity in the background; it picks a random
 * unread, unexpired candidate, caches its ActivityInfo under the request key and records it in
 * BKSdk's selected or pending sets. On the main thread, parseActivity turns trigger data and
 * optional config files into currentActivity, and showActivity then either builds a banner pager
 * or starts a full-screen screen. The inbox constructor skips selection and runs parse and show at
 * once. Errors go to the BKSdk callback when it is set, and otherwise to the QuadaVan callback.
 */
package com.quadavan.activitymanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadavan.BKProperties;
import com.quadavan.BKSdk;
import com.quadavan.QuadaVan;
import com.quadavan.activity.ActivityUtils;
import com.quadavan.activity.ads.BKBannerPagerView;
import com.quadavan.activity.ads.BKInterstitialAdActivity;
import com.quadavan.activity.customactivity.BKCustomWebActivity;
import com.quadavan.activity.minigames.BKMiniGamesWebActivity;
import com.quadavan.activity.opinionpoll.charting.ChartUtils;
import com.quadavan.activitymanager.pojo.ActivityInfo;
import com.quadavan.callback.BKBannerAdCallback;
import com.quadavan.core.util.CoreUtils;
import com.quadavan.core.util.JsonUtils;
import com.quadavan.core.util.StreamUtils;
import com.quadavan.database.DatabaseListener;
import com.quadavan.inbox.InboxCallback;
import com.quadavan.inbox.InboxManager;
import com.quadavan.inbox.pojos.InboxMessage;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.DeviceIdProvider;
import com.quadavan.utils.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityManager implements DatabaseListener {
	/**
	 * Used both to start screens and to resolve activity folders. Because it may not be an
	 * Activity, launched intents carry FLAG_ACTIVITY_NEW_TASK.
	 */
	private final Context context;
	/**
	 * Invoked by ActivityStatusStore once a load finishes. On a miss it reports -1 to the SDK
	 * callback when one is set, or else to the QuadaVan callback, but never to both.
	 */
	private final BannerAdDataListener activityListener = new BannerAdDataListener() {
		@Override
		public void onActivitiesLoaded(boolean found, ArrayList<ContentValues> activities, String activityKey,
				BKBannerAdCallback bannerAdCallback) {
			BKUtilLogger.showInfoLog("bk_test", "onActivityReceived:" + found);
			if (found) {
				// Selection runs off the main thread in doInBackground. Parsing and showing happen
				// afterwards in onPostExecute.
				new ActivityLoadTask(activities, activityKey, bannerAdCallback).execute();
			} else {
				if (BKSdk.getInstance().activityCallback != null) {
					BKUtilLogger.showErrorLog("bk_test", "Activity Not Found");
					BKSdk.getInstance().activityCallback.onActivityError(-1);
				} else {
					if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
						QuadaVan.getBKInstance().getQuadaVanCallback().onActivityError(-1);
					}
				}
			}
		}
	};
	/**
	 * Maps a request key to the ActivityInfo chosen for it. selectActivity writes the entry and
	 * onPostExecute, parseActivity and showActivity read it back. The inbox path uses the null
	 * key, which HashMap allows. A new request under the same key replaces the earlier entry.
	 */
	private HashMap<String, ActivityInfo> activityCache = new HashMap<>();
	/**
	 * Holds the result of the latest parse. parseActivity resets it to null first, so null here
	 * means the parse failed or stopped early. In that case showActivity reports -4.
	 */
	private ActivityData currentActivity;
	private InboxCallback inbox;

	public ActivityManager(Context context) {
		this.context = context;
	}

	public static boolean hasRewardFiles(Context context, String rewardType, String rewardCode) {

		return true;
	}

	/**
	 * Returns a code that onPostExecute acts on: 0 means every row is read or none is eligible (-2
	 * is reported), 1 means an activity was picked and cached (it is then parsed and shown), 2
	 * means the list is empty (-1 is reported), and 3 means it was blocked or queued behind a
	 * presenting activity (nothing is reported). For example, rows with ActStatus "1","0","1"
	 * leave one unread candidate to pick from.
	 */
	private int selectActivity(ArrayList<ContentValues> listChannels, String activityKey) {
		int resultCode = 0;
		ArrayList<ContentValues> unread = new ArrayList<>();

		if (listChannels.size() > 0) {
			for (ContentValues st : listChannels) {
				// Every row must carry ActStatus. Only the exact text "0" counts as unread, and
				// any other value counts as read. A row without the key makes toString throw.
				int status = st.get("ActStatus").toString().equals("0") ? 0 : 1;
				if (status == 0) {
					unread.add(st);
				}
			}

			if (listChannels.size() > 0 && unread.size() == 0) {
				BKUtilLogger.devD("BK Badges Test getSelectedActivity return : 0 : Activity Already read 111");
				resultCode = 0;
				return resultCode;
			}
			if (unread.size() > 0) {
				ContentValues activity = pickNextActivity(unread);
				if (activity != null) {
					// Any non-inline activity already recorded as selected blocks other
					// full-screen ones. Banner and custom ads skip this gate, so they can appear
					// next to a presenting activity.
					int presentationSize = BKSdk.getInstance().selectedActivities.size();
					ActivityInfo activityInfo = ActivityUtils.toActivityPojo(activity);
					BKActivityTypes activityType = activityInfo.getActivityType();
					boolean isInlineAd = UiUtils.isBannerOrCustomAd(activityType);
					if (!isInlineAd && presentationSize > 0) {
						// Queue the Activity
						if (activityType == BKActivityTypes.ACTIVITY_BADGES) {
							String activityID = UiUtils.concatStrings(activityInfo.getActivityId(),
									activityInfo.getCampaignId());
							BKSdk.getInstance().pendingBadges.add(activityID);
							HashSet<String> pendingBadgesSet = new HashSet<>(BKSdk.getInstance().pendingBadges); //To create a copy of the pending badges
							AppPreferences.getInstance(context).putStringSet("PendingBadges", pendingBadgesSet);
						} else {
							BKUtilLogger.showDebugLog("bk_test", "One activity is in presentation mode," +
									" and this requested activity is not a Badge to queue."
									+ BKActivityTypes.toString(activityType.getValue()));
						}
						resultCode = 3;
					} else {
						// The cache entry must be written before onPostExecute reads it back by
						// the same key.
						this.activityCache.put(activityKey, activityInfo);
						// Only full-screen kinds take a slot in selectedActivities. showActivity
						// frees that slot when the activity cannot be shown or its parse failed.
						if (!UiUtils.isBannerOrCustomAd(activityType)) {
							String activityID = UiUtils.concatStrings(activityInfo.getActivityId(),
									activityInfo.getCampaignId());
							BKSdk.getInstance().selectedActivities.add(activityID);
						}
						resultCode = 1;
					}
				} else {
					BKUtilLogger.devD("BK Badges Test getSelectedActivity return : 0 : Activity Already read");
					resultCode = 0;
				}
			} else {
				BKUtilLogger.devD("BK Badges Test getSelectedActivity return : 2 : 111 Activity not found");
				resultCode = 2;
			}
		} else {
			resultCode = 2;
			BKUtilLogger.devD("BK Badges Test getSelectedActivity return : 2 : 222 Activity not found");
		}

		return resultCode;
	}

	/**
	 * Picks an activity that is neither pending nor already selected.
	 *
	 * @param activities: List of available activities
	 * @return the picked activity, or null if none is left unexpired
	 */
	private ContentValues pickNextActivity(ArrayList<ContentValues> activities) {
		// Keep current-session activities and the ones not shown yet
		ArrayList<ContentValues> toBeShown = new ArrayList<>();
		for (ContentValues activity : activities) {
			// CurrentSession must be present, because unboxing a null Integer throws. Rows flagged
			// 1 stay eligible even when they were shown before. Other rows stay eligible only if
			// their combined id is not in shownActivityKeys.
			boolean isForDaily = activity.getAsInteger("CurrentSession") == 1;
			String activityID = UiUtils.concatStrings(activity.getAsString("ActID"), activity.getAsString("CampaignID"));
			if (isForDaily) {
				toBeShown.add(activity);
			} else if (!BKSdk.getInstance().shownActivityKeys.contains(activityID)) {
				toBeShown.add(activity);
			}
		}
		//return null if there is no activity
		if (toBeShown.size() == 0)
			return null;
		List<ContentValues> uwActivities = new ArrayList<>();
		uwActivities.addAll(toBeShown);
		//loop until there is activity that was not presented earlier
		while (uwActivities.size() > 0) {
			BKUtilLogger.devD("BK Badges Looping for next badge >>>>>>>>>>");
			int index = ChartUtils.randomInt(0, uwActivities.size());
			ContentValues activityValues = uwActivities.get(index);
			String scheduledID = activityValues.getAsString("ActID");
			String campaignID = activityValues.getAsString("CampaignID");
			int activityType = activityValues.getAsInteger("ActType");
			String activityID = UiUtils.concatStrings(scheduledID, campaignID);
			// Candidates that are already queued as pending badges or already selected are removed
			// and not picked again.
			boolean showNextActivityInQueue = BKSdk.getInstance().pendingBadges.contains(activityID) || BKSdk.getInstance().selectedActivities.contains(activityID);
			if (!showNextActivityInQueue) {
				try {
					// Date is compared in seconds, because the current time is divided by 1000.
					// For example, Date 1000 against 999500 ms (999 s) keeps the pick, while Date
					// 999 drops it. A missing or unreadable Date makes getAsLong return null, and
					// unboxing it throws. The catch below then returns the pick as unexpired.
					Long endDate = activityValues.getAsLong("Date");
					Long cuttentDate = DeviceIdProvider.getCurrentTime() / 1000;
					if (endDate > cuttentDate) {
						return uwActivities.get(index);
					} else {
						BKUtilLogger.devD("BK activity expired");
						// An expired pick is dropped and the other candidates are tried.
						uwActivities.remove(index);
					}
				} catch (Exception e) {
					return uwActivities.get(index);
					// in case of issue in parsing end date
				}
			} else {
				uwActivities.remove(index);
			}
		}
		return null;
	}

	/**
	 * Assumes activityCache holds activityKey. If there is no entry, getMessageId throws a
	 * NullPointerException.
	 */
	private void showActivity(String activityKey, BKBannerAdCallback activityCallback) {
		ActivityInfo activityInfo = activityCache.get(activityKey);
		// The message id is stored as the SDK's current image url before the show gate is checked.
		BKSdk.getInstance().currentImageUrl = activityInfo.getMessageId();
		boolean isTriggered = CoreUtils.canShowActivity(context);
		BKUtilLogger.showInfoLog("bk_test", "showActivity :: activity ======= " + isTriggered);
		// When CoreUtils.canShowActivity refuses, nothing is shown and no callback fires. Only the
		// selection slot is released; for inline ads there is no slot, so the remove does nothing.
		if (isTriggered) {
			boolean isInlineAd = UiUtils.isBannerOrCustomAd(activityInfo.getActivityType());
			if (isInlineAd) {
				// An inline ad with no parsed data reports -4 to the callback passed in, or to the
				// QuadaVan callback when none is given.
				if (currentActivity == null) {
					if (activityCallback != null) {
						activityCallback.onErrorOccurred(-4);
					} else {
						if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
							QuadaVan.getBKInstance().getQuadaVanCallback().onErrorOccurred(-4);
						}
					}
					return;
				}
				// A null key, as on the inbox path, falls back to the SDK's default placement id
				// for the pager.
				if (activityKey == null)
					activityKey = BKSdk.getInstance().defaultPlacementId;
				BKBannerPagerView bkBannerPagerView = new BKBannerPagerView(context, currentActivity);
				bkBannerPagerView.initAds(activityCallback, activityKey);
			} else {
				if (currentActivity == null) {
					// A full-screen activity whose parse failed is not started: as for ads, -4, and
					// its slot is freed.
					if (BKSdk.getInstance().activityCallback != null) {
						BKSdk.getInstance().activityCallback.onActivityError(-4);
					} else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
						QuadaVan.getBKInstance().getQuadaVanCallback().onActivityError(-4);
					}
					BKSdk.getInstance().selectedActivities.remove(
							UiUtils.concatStrings(activityInfo.getActivityId(), activityInfo.getCampaignId()));
					return;
				}
				// The inbox callback is told the activity is being opened before the screen is
				// started.
				if (inbox != null) {
					inbox.onActivityOpened();
				}
				BKUtilLogger.showDebugLog("bk_test", " activity ======= " + currentActivity);
				Intent activityIntent;
				// The launched screen receives the type value under ActivityType and the parsed
				// ActivityData under activity, both inside the bundle extra. The ActivityInfo tag
				// is sent separately as the actTag extra.
				Bundle activityData = new Bundle();
				activityData.putInt("ActivityType", activityInfo.getActivityType().getValue());
				activityData.putSerializable("activity", currentActivity);
				// Routing by type: full-screen ads, screen tips, web components and mini games
				// each get their own screen, and every other full-screen type opens BKActivity.
				if (activityInfo.getActivityType() == BKActivityTypes.ACTIVITY_FULLSCREEN_AD) {
					activityIntent = new Intent(context, BKInterstitialAdActivity.class);
				} else if (activityInfo.getActivityType() == BKActivityTypes.ACTIVITY_SCREEN_TIPS) {
					activityIntent = new Intent(context, BkScreenTipActivity.class);
				} else if (activityInfo.getActivityType() == BKActivityTypes.ACTIVITY_WEB_COMPONENT) {
					activityIntent = new Intent(context, BKCustomWebActivity.class);
				} else if (activityInfo.getActivityType() == BKActivityTypes.ACTIVITY_MINI_GAMES) {
					activityIntent = new Intent(context, BKMiniGamesWebActivity.class);
				} else {
					BKUtilLogger.showDebugLog("bk_test", "orientation potrait ======= " + context.getResources().getConfiguration().orientation);
					activityIntent = new Intent(context, BKActivity.class);
					// For badges only, both the requested and the taken events are created here,
					// from the same map of ids and flags. localeCode is added only when it is
					// non-empty.
					if (activityInfo.getActivityType() == BKActivityTypes.ACTIVITY_BADGES) {
						HashMap<String, Object> bkEventMap = new HashMap<>();
						bkEventMap.put("campaignId", activityInfo.getCampaignId());
						bkEventMap.put("activityId", activityInfo.getActivityId());
						bkEventMap.put("activityType", activityInfo.getActivityType().getValue());
						bkEventMap.put("allUsers", activityInfo.getAllUsersFlag());
						bkEventMap.put("jid", activityInfo.getJourneyId());
						bkEventMap.put("jeId", activityInfo.getJeId());
						bkEventMap.put("msgId", activityInfo.getMessageId());
						bkEventMap.put("ruleId", activityInfo.getRuleId());
						String localeCode = ActivityInfo.getLocaleCode(activityInfo);
						if (!TextUtils.isEmpty(localeCode)) {
							bkEventMap.put("localeCode", localeCode);
						}
						EventHelper.createEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_REQUESTED.getValue(), bkEventMap, false);
						EventHelper.createEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_TAKEN.getValue(), bkEventMap, false);
					}
				}
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activityIntent.putExtra("bundle", activityData);
				activityIntent.putExtra("actTag", activityInfo.getTag());
				context.startActivity(activityIntent);
				// Marks the SDK as having an activity open once the start call returns.
				BKSdk.getInstance().activityOpen = true;
			}
		} else {
			String activityID = UiUtils.concatStrings(activityInfo.getActivityId(), activityInfo.getCampaignId());
			BKSdk.getInstance().selectedActivities.remove(activityID);
		}
	}

	/**
	 * Wraps the payload as {"activityType": typeValue, "data": payload} and hands it to
	 * ActivityParser. The payload is the trigger JSON with the identifying arguments written into
	 * it. For some types it is instead a config file from the activity folder. Any failure, or an
	 * early return, leaves currentActivity null.
	 */
	private void parseActivity(String activityKey, String trigger, String activityId, String activityTypeValue, String campaignId,
			String messageId, int allUsersFlag, String journeyId, String jeId) {

		currentActivity = null;
		ActivityInfo activityInfo;
		JSONObject parsedData;
		try {
			parsedData = new JSONObject();
			// The trigger must be a JSON object string. Malformed text throws, and the catch below
			// then leaves currentActivity null.
			JSONObject triggerData = new JSONObject(trigger);
			triggerData.put("id", activityId);
			triggerData.put("campaignId", campaignId);
			triggerData.put("messageId", messageId);
			triggerData.put("allUsersFlag", allUsersFlag);
			triggerData.put("jid", journeyId);
			triggerData.put("jeId", jeId);

			// The key must already be cached. A missing entry throws at getRuleId and ends the
			// parse in the catch.
			activityInfo = activityCache.get(activityKey);
			triggerData.put("ruleId", activityInfo.getRuleId());

			parsedData.put("activityType", activityTypeValue);
			// activityTypeValue must be a decimal number, or parseInt throws and the parse fails.
			// Each branch below compares the same parsed value.
			if (Integer.parseInt(activityTypeValue) == BKActivityTypes.ACTIVITY_IN_APP_MESSAGE.getValue()) {
				// The trigger must have a filename. The part trimmed by trimAfterDash names the
				// folder, which is passed to the activity as actDirPath.
				String fileName = triggerData.getString("filename");
				fileName = InboxManager.trimAfterDash(fileName);
				String inboxFileName = InboxManager.getInboxFile(context, fileName);
				triggerData.put("campaignId", campaignId);
				triggerData.put("actDirPath", inboxFileName);
				triggerData.put("messageId", messageId);
				triggerData.put("jeId", jeId);
				parsedData.put("data", triggerData);
			}
			else if (Integer.parseInt(activityTypeValue) == BKActivityTypes.ACTIVITY_TUTORIAL.getValue()) {
				String fileName = triggerData.getString("filename");
				fileName = InboxManager.trimAfterDash(fileName);
				String lockFilePath = InboxManager.getInboxFile(context, fileName) + ".zip.lock";
				String directoryPath = InboxManager.getInboxFile(context, fileName);
				String inboxFileName = directoryPath + File.separator + "tutorials.txt";
				BKUtilLogger.showDebugLog("bk_test", "Tutorial filename:" + inboxFileName);
				File configFile = new File(inboxFileName);
				// When tutorials.txt exists, its JSON replaces the trigger payload. Only the keys
				// put below are carried over from the trigger and arguments. allUsersFlag, jid and
				// ruleId are not among them.
				if (configFile.exists()) {
					JSONObject json = JsonUtils.toJsonObject(StreamUtils.readStream(new FileInputStream(configFile)));
					// An unreadable file stops the parse here, leaving currentActivity null, so
					// showActivity reports -4.
					if (json == null) {
						BKUtilLogger.showDebugLog("bk_test", "Tuorial activity data from file:" + json);
						return;
					}
					BKUtilLogger.showDebugLog("bk_test", "Tutorial activity data from file:" + json);
					json.put("campaignId", campaignId);
					json.put("messageId", messageId);
					// optString is used, so a trigger without these variables does not throw.
					json.put("inboxVariables", triggerData.optString("inboxVariables"));
					json.put("localizedVariables", triggerData.optString("localizedVariables"));
					json.put("id", activityId);
					json.put("actDirPath", directoryPath);
					json.put("jeId", jeId);
					parsedData.put("data", json);
				}
				else {
					triggerData.put("campaignId", campaignId);
					triggerData.put("actDirPath", directoryPath);
					triggerData.put("messageId", messageId);
					triggerData.put("id", activityId);
					triggerData.put("jeId", jeId);
					parsedData.put("data", triggerData);
				}
			}
			else if (Integer.parseInt(activityTypeValue) == BKActivityTypes.ACTIVITY_BADGES.getValue()) {
				String fileName = triggerData.getString("filename");
				fileName = InboxManager.trimAfterDash(fileName);
				// Badge folders sit under the badge directory rather than the inbox folder used by
				// the other types.
				String directoryPath = InboxManager.getBadgeDirectory(context) + File.separator + fileName;
				String inboxFileName = directoryPath + File.separator + "badges.txt";
				BKUtilLogger.showDebugLog("bk_test", "Badge filename:" + inboxFileName);
				triggerData.put("campaignId", campaignId);
				triggerData.put("actDirPath", directoryPath);
				triggerData.put("messageId", messageId);
				triggerData.put("jeId", jeId);
				parsedData.put("data", triggerData);
			}
			else if (Integer.parseInt(activityTypeValue) == BKActivityTypes.ACTIVITY_BANNER_AD.getValue()
					|| Integer.parseInt(activityTypeValue) == BKActivityTypes.ACTIVITY_CUSTOM_AD.getValue()
					|| Integer.parseInt(activityTypeValue) == BKActivityTypes.ACTIVITY_FULLSCREEN_AD.getValue()) {
				String fileName = triggerData.getString("filename");
				fileName = InboxManager.trimAfterDash(fileName);
				String inboxFileName = InboxManager.getInboxFile(context, fileName);
				String configFile = inboxFileName + File.separator + "ads.txt";
				BKUtilLogger.showDebugLog("bk_test", "Ads filename:" + configFile);
				File file = new File(configFile);
				// When ads.txt exists, its JSON replaces the trigger payload, as for tutorials.
				// Either way, the activity id travels under activityId rather than id.
				if (file.exists()) {
					JSONObject json = JsonUtils.toJsonObject(StreamUtils.readStream(new FileInputStream(file)));
					if (json == null) {
						BKUtilLogger.showDebugLog("bk_test", "ads activity data from file:" + json);
						return;
					}
					BKUtilLogger.showDebugLog("bk_test", "ads activity data from file:" + json);
					json.put("inboxVariables", triggerData.optString("inboxVariables"));
					json.put("localizedVariables", triggerData.optString("localizedVariables"));
					json.put("activityId", activityId);
					json.put("allUsersFlag", allUsersFlag);
					json.put("jid", journeyId);
					json.put("campaignId", campaignId);
					json.put("messageId", messageId);
					json.put("jeId", jeId);
					json.put("actDirPath", inboxFileName);
					parsedData.put("data", json);
				}
				else {
					triggerData.put("activityId", activityId);
					triggerData.put("allUsersFlag", allUsersFlag);
					triggerData.put("jid", journeyId);
					triggerData.put("campaignId", campaignId);
					triggerData.put("actDirPath", inboxFileName);
					triggerData.put("messageId", messageId);
					triggerData.put("jeId", jeId);
					parsedData.put("data", triggerData);
				}
			}
			else if (Integer.parseInt(activityTypeValue) == BKActivityTypes.ACTIVITY_TRIVIA.getValue()) {
				String fileName = triggerData.getString("filename");
				fileName = InboxManager.trimAfterDash(fileName);
				String activityFolderPath = InboxManager.getInboxFile(context, fileName);
				triggerData.put("campaignId", campaignId);
				triggerData.put("actDirPath", activityFolderPath);
				triggerData.put("messageId", messageId);
				triggerData.put("jeId", jeId);
				triggerData.put("allUsersFlag", allUsersFlag);
				triggerData.put("jid", journeyId);
				parsedData.put("data", triggerData);
			}
			else if (Integer.parseInt(activityTypeValue) == BKActivityTypes.ACTIVITY_MINI_GAMES.getValue()) {
				// A missing or malformed sectors array is caught here, and the trigger is still
				// used as the payload. A return from inside the loop, however, leaves
				// currentActivity null.
				try {

					JSONArray sectors = triggerData.getJSONArray("sectors");
					for (int i = 0; i < sectors.length(); i++) {
						JSONObject sector = sectors.getJSONObject(i);
						String rewardtype = sector.optString("reward_type");
						String rewardcode = sector.optString("reward");
						boolean hasRewardFiles = hasRewardFiles(context, rewardtype, rewardcode);
						if (!hasRewardFiles) {
							return;
						}
					}
				} catch (Exception e) {
					BKUtilLogger.showDebugLog("bk_test", "Exception while checking reward files for minigames");
				}
				parsedData.put("data", triggerData);
			}
			else {
				// All other types use the trigger with the identifying fields added above.
				parsedData.put("data", triggerData);
			}

			BKUtilLogger.showDebugLog("bk_test", "parseActivityByType:" + parsedData.toString());
			// The jeId argument then overrides whatever the parser read from the payload.
			currentActivity = ActivityParser.parseActivity(parsedData.toString());
			// The payload's own jeId is overwritten with the jeId argument.
			currentActivity.setJeId(jeId);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Errors from here on are swallowed, so an activity that parsed is still shown even when
		// these extras cannot be set.
		try {
			currentActivity.setRuleId(activityInfo.getRuleId());
		} catch (Exception e) {
		}

		try {
			currentActivity.setActivityName(activityInfo.getActivityName());
			// setActivityName runs first, so the name is kept even when the payload has no tags
			// array and getJSONArray throws.
			JSONObject tags = (JSONObject) parsedData.get("data");
			currentActivity.setTags(tags.getJSONArray("tags").toString());
		} catch (Exception e) {

		}

	}

	/**
	 * The type is passed to the store as its decimal string. The store's reply reaches
	 * activityListener along with the banner callback given here.
	 */
	public void requestActivity(BKActivityTypes activityType, String tag, BKBannerAdCallback adCallback) {
		ActivityStatusStore activityStatusStore = new ActivityStatusStore(context, activityListener);
		activityStatusStore.loadByTag(String.valueOf(activityType.getValue()), tag, adCallback);
	}

	/**
	 * Loads candidates for a placement without a banner callback. Inline ad errors from this path
	 * therefore go to the QuadaVan callback.
	 */
	public void fetchActivity(String placementId) {
		ActivityStatusStore activityStatusStore = new ActivityStatusStore(context, activityListener);
		activityStatusStore.loadActivities(placementId);
	}

	/**
	 * Inbox path. It parses and shows immediately with null key and callback, so banner errors go
	 * to the QuadaVan callback.
	 */
	public ActivityManager(Context context, InboxMessage inboxMessage,
			InboxCallback bKInboxCallback) {

		this.context = context;
		inbox = bKInboxCallback;
		String triggerData = inboxMessage.getTriggerData();
		String messageId = inboxMessage.getMessageId();
		String jeId = inboxMessage.getJeId();
		// No selection step runs on this path, so the message itself fills the null-keyed cache
		// entry that parseActivity and showActivity read.
		ActivityInfo messageInfo = new ActivityInfo();
		messageInfo.setActivityId(inboxMessage.getActivityId());
		messageInfo.setCampaignId(inboxMessage.getCampaignId());
		messageInfo.setJsonData(triggerData);
		messageInfo.setMessageId(messageId);
		messageInfo.setActivityType(BKActivityTypes.parse(inboxMessage.getActivityType()));
		messageInfo.setAllUsersFlag(inboxMessage.getAllUsersFlag());
		messageInfo.setJourneyId(inboxMessage.getJourneyId());
		messageInfo.setJeId(jeId);
		messageInfo.setRuleId(inboxMessage.getRuleId());
		// This entry stays in the cache for the life of this manager.
		activityCache.put(null, messageInfo);
		// The numeric activity type is turned into a string here and parsed back to a number
		// inside parseActivity.
		parseActivity(null, triggerData, inboxMessage.getActivityId(), inboxMessage.getActivityType() + "", inboxMessage.getCampaignId(),
				messageId, inboxMessage.getAllUsersFlag(), inboxMessage.getJourneyId(), jeId);
		showActivity(null, null);
	}

	/**
	 * Selection runs in doInBackground and parsing, showing and error callbacks run in
	 * onPostExecute. The key and callback are carried from the store's reply to showActivity.
	 */
	public class ActivityLoadTask extends AsyncTask<Void, Integer, Integer> {

		private final ArrayList<ContentValues> activities;
		private String activityKey;
		private BKBannerAdCallback callback;

		public ActivityLoadTask(ArrayList<ContentValues> activities, String activityKey, BKBannerAdCallback callback) {
			this.activities = activities;
			this.activityKey = activityKey;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			return selectActivity(activities, activityKey);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Each error code goes to exactly one callback: the SDK callback when it is set,
			// otherwise the QuadaVan one. Result 3 reports nothing.
			if (result == 0) {
				if (BKSdk.getInstance().activityCallback != null) {
					BKUtilLogger.showDebugLog("bk_test", "Activity already read");
					BKSdk.getInstance().activityCallback.onActivityError(-2);
				} else {
					if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
						QuadaVan.getBKInstance().getQuadaVanCallback().onActivityError(-2);
					}
				}
			} else if (result == 1) {
				// Reads back the entry selectActivity cached under this key in doInBackground.
				ActivityInfo activityInfo = activityCache.get(activityKey);
				String type = String.valueOf(activityInfo.getActivityType().getValue());
				parseActivity(activityKey, activityInfo.getJsonData(), activityInfo.getActivityId(), type,
						activityInfo.getCampaignId(), activityInfo.getMessageId(), activityInfo.getAllUsersFlag(), activityInfo.getJourneyId(),
						activityInfo.getJeId());
				showActivity(activityKey, callback);
			} else if (result == 2) {
				if (BKSdk.getInstance().activityCallback != null) {
					BKUtilLogger.showDebugLog("bk_test", "Activity Not Found");
					BKSdk.getInstance().activityCallback.onActivityError(-1);
				} else {
					if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
						QuadaVan.getBKInstance().getQuadaVanCallback().onActivityError(-1);
					}
				}
			}
		}
	}
}
