/*
 * Fetches rewards from the server for four kinds of query. Each public getter builds its own
 * request with ApiRequestBuilder and hands it to fetchRewards. fetchRewards checks network
 * availability and runs the request through NetworkManager with a callback that passes the raw
 * response object to the caller's listener. No network, a throwing execute, or a throwing listener
 * all end in onErrorReceived("Could not fetch data"). A failure while building the request is only
 * printed and the listener hears nothing.
 */
package com.quadavan.rewards;

import android.content.Context;

import com.quadavan.BKProperties;
import com.quadavan.apirequests.ApiRequestBuilder;
import com.quadavan.networking.ApiRequest;
import com.quadavan.networking.NetworkManager;
import com.quadavan.networking.ResponseListener;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.NetworkUtils;

public class RewardsFetcher implements BKProperties {

    /**
     * The listener always gets exactly one outcome here, except that a throwing rewardsResponse is
     * followed by an error callback as well.
     */
    private void fetchRewards(Context context, ApiRequest request, final BKRewardsResponseListener rewardsListener) {
        // Without usable network no request is made and the error callback fires right away.
        if (NetworkUtils.canUseNetwork(context)) {
            try {
                NetworkManager.execute(request, new ResponseListener() {
                    @Override
                    public void onResponse(int requestType, String url, int status, Object response, String tag) {
                        try {
                            // The response object is passed on regardless of status; only an
                            // exception thrown by the listener turns into an error callback.
                            rewardsListener.rewardsResponse(response);
                            // Logged after delivery at error level, so an exception from the
                            // listener skips this log.
                            BKUtilLogger.showErrorLog("bk_test", "rewardsStatus response type::::" + status + " reponse object:::" + response);

                        } catch (Exception e) {
                            e.printStackTrace();
                            rewardsListener.onErrorReceived("Could not fetch data");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                rewardsListener.onErrorReceived("Could not fetch data");
            }
        } else {
            rewardsListener.onErrorReceived("Could not fetch data");
        }
    }

    /**
     * An exception from building the request is caught here; the listener is then never called.
     */
    public void getRewards(Context context, BKRewardsResponseListener rewardsListener) {
        try {
            fetchRewards(context, new ApiRequestBuilder(context).buildRewardsRequest(context), rewardsListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The filter arguments go unchanged to the request builder.
     */
    public void getRewardsForFilter(Context context, String profileUid, int type, int pageType, String pageUid, BKRewardsResponseListener rewardsListener) {
        try {
            fetchRewards(context, new ApiRequestBuilder(context).buildRewardsForFilterRequest(context, profileUid, type, pageType, pageUid), rewardsListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getRewardsForType(Context context, String profileUid, int type, BKRewardsResponseListener rewardsListener) {
        try {
            fetchRewards(context, new ApiRequestBuilder(context).buildRewardsForTypeRequest(context, profileUid, type), rewardsListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getRewardsForId(Context context, String rewardId, BKRewardsResponseListener rewardsListener) {
        try {
            fetchRewards(context, new ApiRequestBuilder(context).buildRewardForIdRequest(context, rewardId), rewardsListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
