/*
 * Turns a JSON activity response into an ActivityData. It reads the numeric activityType and maps
 * it to a BKActivityTypes constant by ordinal position. It then hands the whole raw response to
 * the request parser for that type. Each type-specific parser re-reads the full response string,
 * so here only the type id and the data member are read. Types with no case below produce null.
 */
package com.quadavan.activitymanager;

import com.quadavan.activity.tutorials.TutorialRequest;
import com.quadavan.apirequests.AdRequest;
import com.quadavan.apirequests.BadgesRequest;
import com.quadavan.apirequests.InAppMessageRequest;
import com.quadavan.apirequests.MiniGamesRequest;
import com.quadavan.apirequests.OpinionPollRequest;
import com.quadavan.apirequests.RatingsRequest;
import com.quadavan.apirequests.ScreenTipsRequest;
import com.quadavan.apirequests.SurveyRequest;
import com.quadavan.apirequests.TriviaJsonParser;
import com.quadavan.apirequests.WebComponentRequest;
import com.quadavan.utils.BKUtilLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityParser {
    /**
     * Throws JSONException when the response is not JSON or lacks activityType or data. The cast
     * on data throws ClassCastException when data holds a JSON value other than an object.
     */
    public static ActivityData parseActivity(String response) throws JSONException {
        ActivityData activityData = null;
        JSONObject activityResponseObj = new JSONObject(response);
        String activityType = activityResponseObj.getString("activityType");
        BKUtilLogger.showDebugLog("bk_test", " activity response for parsing= " + response);
        JSONObject jsonDataObj = (JSONObject) activityResponseObj.get("data");
        jsonDataObj.optJSONArray("tags");

        // activityType is a decimal string used as an index into the enum's declaration order, so
        // "0" selects the first constant and reordering BKActivityTypes changes which parser runs.
        // A non-numeric string throws NumberFormatException, and an id outside 0 to
        // values().length - 1 throws ArrayIndexOutOfBoundsException.
        int activityTypeId = Integer.parseInt(activityType);
        BKActivityTypes bkActivityType = BKActivityTypes.values()[activityTypeId];
        switch (bkActivityType) {
            case ACTIVITY_SURVEY:
                activityData = new SurveyRequest(response).parseActivity();
                break;
            case ACTIVITY_RATINGS:
                activityData = new RatingsRequest(response).parseActivity();
                break;
            case ACTIVITY_OPINION_POLL:
                activityData = new OpinionPollRequest(response).parseActivity();
                break;
            case ACTIVITY_IN_APP_MESSAGE:
                activityData = new InAppMessageRequest(response).parseActivity();
                break;
            case ACTIVITY_BADGES:
                activityData = new BadgesRequest(response).parseActivity();
                break;
            case ACTIVITY_TUTORIAL:
                activityData = new TutorialRequest(response).parseActivity();
                break;
            case ACTIVITY_SCREEN_TIPS:
                activityData = new ScreenTipsRequest(response).parseActivity();
                break;
            // The banner, fullscreen and custom ad types all share one parser.
            case ACTIVITY_BANNER_AD:
            case ACTIVITY_FULLSCREEN_AD:
            case ACTIVITY_CUSTOM_AD:
                activityData = new AdRequest(response).parseActivity();
                break;
            case ACTIVITY_WEB_COMPONENT:
                activityData = new WebComponentRequest(response).parseActivity();
                break;
            case ACTIVITY_TRIVIA:
                activityData = new TriviaJsonParser(response).parseActivity();
                break;
            case ACTIVITY_MINI_GAMES:
                activityData = new MiniGamesRequest(response).parseActivity();
                break;
            // Types with no parser here leave activityData null, and the caller receives that
            // null.
            default:
                break;
        }

        return activityData;
    }

}
