/*
 * Hosts a web-based mini game for one activity record: a web view (full screen or 80% of the
 * display) with a loading panel and a close button layered over it. onCreate reads the activity
 * model, builds the views and parses the sectors from the config payload. When any sector from the
 * fourth onward has a card limit, it first fetches fresh sectors from the server, and then it
 * loads the game URL. The page reports back through the AndroidHandler JavaScript bridge, whose
 * performAction messages drive limit checks, reward dialogs, completion and finishing; limit
 * answers go back to the page through wheel.limitStatus. The bridge callbacks set state such as
 * gameReady, rewardId, extraParams and sectors, which UI-thread code reads, and onStop uses
 * rewardId or extraParams to open a follow-up activity or report a deep link.
 */
package com.quadavan.activity.minigames;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadavan.BKAbsActivity;
import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.QuadaVan;
import com.quadavan.R;
import com.quadavan.activity.customactivity.CustomActivityHelper;
import com.quadavan.activity.customactivity.SkipType;
import com.quadavan.activity.minigames.pojo.MiniGameConfig;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.ActivityStatusStore;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.apirequests.ApiRequest;
import com.quadavan.apirequests.ApiRequestBuilder;
import com.quadavan.apirequests.MiniGamesRequest;
import com.quadavan.callback.BKBadgeAccessListener;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.operations.ActivityDbOperations;
import com.quadavan.inbox.InboxManager;
import com.quadavan.networking.NetworkManager;
import com.quadavan.networking.ResponseListener;
import com.quadavan.uicomponents.BKUIProgressDialog;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.NetworkUtils;
import com.quadavan.utils.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BKMiniGamesWebActivity extends BKAbsActivity {
    private LinearLayout webContainer, loadingContainer;
    private WebView webView;
    private ProgressBar progressBar;
    private ImageButton closeButton;
    private MiniGameConfig config;
    private BKUIProgressDialog dialog;
    private ImageView iconView;
    private TextView titleView;
    private String rewardId = null;
    private JSONArray sectors;
    /**
     * Set by the page's "ready" message. It decides whether the close-button timeout fires, which
     * skip type a close records, and whether onResume reloads the game.
     */
    private boolean gameReady;
    private String rewardType = "";
    private HashMap<String, Object> extraParams;
    /**
     * Counter advanced by startProgressAnimation's background thread; it starts at 0 and stops
     * after passing 95.
     */
    private int progress = 0;
    private Handler progressHandler = new Handler();
    private String cardsLimitMessage;
    /**
     * Written on the UI thread (loadWebContent, onPageStarted) and read on the JavaScript bridge
     * thread, so it is volatile; it gates both bridge methods.
     */
    private volatile boolean bridgeAllowed;

    /**
     * Passed to ApiRequest in sector-limit mode so the server's limit answer comes back here; this
     * class also calls onLimitCheck directly in the other mode.
     */
    public interface GameCallback {
        void onLimitCheck();

        void onCardsLimit(boolean isCardLimitReached, String cardLimitReachText);
    }

    /**
     * Timestamps used by onCardsLimit to keep the progress dialog up for at least about two
     * seconds before the result is sent.
     */
    private long requestStartTime, responseTime;

    /**
     * Posted five seconds after start. If the page has not said "ready" by then, it marks the
     * config as timed out and shows the close button, even when skip is disabled in the config.
     */
    private final Runnable showCloseRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!gameReady) {
                        if (config != null) {
                            config.setTimedOut(true);
                        }
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    /**
     * Posted one second after "ready". If the network is unusable by then, gameReady is cleared so
     * the next onResume reloads the game.
     */
    private final Runnable resetReadyRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtils.canUseNetwork(BKMiniGamesWebActivity.this))
                        gameReady = false;
                }
            });
        }
    };

    private GameCallback gameCallback = new GameCallback() {
        @Override
        public void onLimitCheck() {
            // In sector-limit mode, shows the completion message and completes without storing
            // status one second later. In any other mode, it only tells the page that no limit was
            // reached.
            if (config.isSectorLimitType()) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        showWebDialog(config.getCompletionMessage());
                        delayedRefresh();
                    }
                });
            } else {
                sendLimitStatus(false);
            }
        }

        @Override
        public void onCardsLimit(final boolean isCardLimitReached, String cardsLimit) {
            cardsLimitMessage = cardsLimit;
            responseTime = System.currentTimeMillis();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Example: with a response 800 ms after the request, delayedNotify waits
                    // another second before answering; with a response at 2500 ms, notifyLimit
                    // answers at once.
                    if (responseTime - requestStartTime < 2000) {
                        delayedNotify(isCardLimitReached);
                    } else {
                        notifyLimit(isCardLimitReached);
                    }
                }
            });
        }
    };

    /**
     * Gives the reward dialog shown by notifyLimit one second before the page gets the limit
     * status, which also dismisses that dialog.
     */
    private void delayedLimitStatus(final boolean isCardLimitReached) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendLimitStatus(isCardLimitReached);
            }
        }, 1000);
    }

    /**
     * The loading panel has the same size and centring as the web container so it covers the game
     * exactly. It holds the icon, the title and a progress bar whose animation starts here.
     */
    private View createLoadingView() {
        Context context = BKSdk.getContext();
        loadingContainer = new LinearLayout(context);
        RelativeLayout.LayoutParams layoutParams;
        if (config.isFullScreen()) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            // Example: on a 1080 by 1920 display, the panel is 864 by 1536 pixels.
            layoutParams = new RelativeLayout.LayoutParams(getScaledDimension(true, this),
                    getScaledDimension(false, this));
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingContainer.setLayoutParams(layoutParams);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) inflater
                .inflate(R.layout.minigme_progress_view, null);
        progressBar = view.findViewById(R.id.progressBarLoadingRecite);
        iconView = view.findViewById(R.id.minigame_icon);
        titleView = view.findViewById(R.id.minigame_tv);
        UiUtils.loadImageUri(BKSdk.getContext(), config.getIconUrl(), iconView, false);
        startProgressAnimation();
        loadingContainer.addView(view);
        applyBackground();
        return loadingContainer;
    }

    private void markActivityStarted(Context context) {
        config.setStarted(true);
    }

    /**
     * Every limit answer to the page passes through here on the UI thread. It closes any open
     * dialog first and then calls wheel.limitStatus with a JSON string such as
     * {"limitReached":true,"cardsLimitReached":"..."}.
     */
    private void sendLimitStatus(final boolean isCardLimitReached) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                // evaluateJavascript exists only from API 19, so older devices get the dialog
                // dismissed but no status sent to the page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    JSONObject responseParams = new JSONObject();
                    try {
                        responseParams.put("limitReached", isCardLimitReached);
                        if (isCardLimitReached) {
                            responseParams.put("cardsLimitReached", cardsLimitMessage);
                        }
                        // Pass the JSON as a properly escaped JS string literal
                        String code = "wheel.limitStatus(" + JSONObject.quote(responseParams.toString()) + ");";
                        webView.evaluateJavascript(code, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                BKUtilLogger.showDebugLog("android", "response: " + s);
                            }
                        });
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    /**
     * Looks up the reward_type of the sector whose reward_id matches rewardId, ignoring case. It
     * then decides whether the screen finishes at once or checks badges first.
     */
    private void handleReward() {
        // A null sectors array counts as empty, so rewardType keeps its current value.
        int length = sectors == null ? 0 : sectors.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject o = sectors.getJSONObject(i);
                // A sector without reward_id or reward_type throws here and is skipped; the loop
                // goes on to the next sector. When rewardId is null, no sector matches.
                if (o.getString("reward_id").equalsIgnoreCase(rewardId)) {
                    rewardType = o.getString("reward_type");
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // For reward type "9", the reward id is joined with the campaign id and looked up locally.
        // A stored badge activity of that key finishes at once (onStop opens it). Otherwise the
        // badge list decides between the achieved screen and finishing.
        if (rewardType.equals("9")) {
            ActivityDbOperations dbObject = new ActivityDbOperations(this);
            dbObject.queryActivities(UiUtils.concatStrings(rewardId, activityModel.getCampaignId()), -1, new DatabaseCallback() {
                @Override
                public void onResult(ArrayList<ContentValues> data, byte status, int requestId) {
                    if (data != null && !data.isEmpty()) {
                        finish();
                    } else {
                        checkBadges();
                    }
                }
            });
        } else {
            finish();
        }
    }

    /**
     * The reward dialog with a delayed status is used only in sector-limit mode, with limit mode
     * 1, when the limit is reached. Every other combination sends the status at once.
     */
    private void notifyLimit(final boolean isCardLimitReached) {
        if (config.isSectorLimitType() && config.getLimitMode() == 1 && isCardLimitReached) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    showWebDialog(config.getRewardMessage());
                    delayedLimitStatus(isCardLimitReached);
                }
            });
        } else {
            sendLimitStatus(isCardLimitReached);
        }
    }

    private void setLoadingVisible(boolean isLoadingVisible) {
        loadingContainer.setVisibility(isLoadingVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reuses the loading panel as an "achieved" screen: it hides the game and the progress bar,
     * swaps in the badge image and the achieved title, and finishes after two seconds.
     */
    private void showAchieved() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        UiUtils.loadResourceImage(this, R.drawable.minigame_achieved_badge, iconView, false);
        try {
            // The configured colour is stored without a leading hash, so a value like FF8800
            // becomes #FF8800 here.
            setTitleText(config.getAchievedTitle(), String.format("#%1$s", config.getTextColor()));
        } catch (Exception ignored) {
        }
        applyBackground();
        setLoadingVisible(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    private void delayedNotify(final boolean isCardLimitReached) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyLimit(isCardLimitReached);
            }
        }, 1000);
    }

    /**
     * Shows the reward message for two seconds and then completes with the status stored.
     */
    private void showReward() {
        showWebDialog(config.getRewardMessage());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                completeActivity(true);
            }
        }, 2000);
    }

    /**
     * Completes one second later without storing the activity status.
     */
    private void delayedRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                completeActivity(false);
            }
        }, 1000);
    }

    private void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Searches every earned-badge list except "inactive_list" for an id equal, ignoring case, to
     * the joined rewardId and campaign key. A match shows the achieved screen; no match finishes
     * the screen.
     */
    private void checkBadges() {
        QuadaVan.getBKInstance().getBadges(new BKBadgeAccessListener() {
            @Override
            public void onBadgesAvailable(HashMap<String, List<HashMap<String, Object>>> earnedBadgesMap) {
                boolean isExist = false;
                String compoId = UiUtils.concatStrings(rewardId, activityModel.getCampaignId());
                Iterator<String> keys = earnedBadgesMap.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("inactive_list")) {
                        continue;
                    }
                    List<HashMap<String, Object>> list = earnedBadgesMap.get(key);
                    BKUtilLogger.showDebugLog("Badgeslist  ", "list is " + list);
                    for (int i = 0; i < list.size(); i++) {
                        HashMap<String, Object> badgesMap = list.get(i);
                        // A badge whose id is missing or not a String throws inside this try and
                        // is skipped.
                        try {
                            String badgeId = (String) badgesMap.get("id");
                            BKUtilLogger.showDebugLog("Badgeslist  ", "badgeId : " + badgeId);
                            BKUtilLogger.showDebugLog("Badgeslist  ", "compoId : " + compoId);
                            if (badgeId.equalsIgnoreCase(compoId)) {
                                isExist = true;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Leaves the outer key loop as soon as the inner loop has found the badge.
                    if (isExist) {
                        break;
                    }
                }
                if (isExist) {
                    showAchieved();
                } else {
                    BKMiniGamesWebActivity.this.finish();
                }
            }
        });
    }

    /**
     * Children of a RelativeLayout are drawn in the order they are added. The loading panel
     * therefore covers the web view, and the close button stays on top of both.
     */
    private RelativeLayout createContentLayout() {
        RelativeLayout contentFrame = new RelativeLayout(this);
        contentFrame.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentFrame.addView(createWebView());
        contentFrame.addView(createLoadingView());
        contentFrame.addView(createCloseButton());
        return contentFrame;
    }

    /**
     * On any parse failure, sectors stays null; handleReward treats that as no sectors, and
     * loadOrFetchConfig then skips the fetch.
     */
    private void parseSectors() {
        try {
            JSONObject json = new JSONObject(config.getPayload());
            sectors = json.getJSONArray("sectors");
        } catch (Exception ignored) {
        }
    }

    /**
     * Schedules the five-second close-button fallback and records the impression and the start
     * with the same base parameters.
     */
    private void startActivityTracking() {
        new Handler().postDelayed(showCloseRunnable, 5000);
        CustomActivityHelper.trackImpression(CustomActivityHelper.buildParams(activityModel, BKActivityTypes.ACTIVITY_MINI_GAMES.getValue()));
        CustomActivityHelper.trackStart(CustomActivityHelper.buildParams(activityModel, BKActivityTypes.ACTIVITY_MINI_GAMES.getValue()));
    }

    /**
     * Returns 80% of the display width or height, truncated to an int. If there is no window
     * manager, the metrics stay zero and the result is 0.
     */
    public static int getScaledDimension(boolean isWidth, Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int dWidth = (int) (width * 0.8);
        int dHeight = (int) (height * 0.8);
        return isWidth ? dWidth : dHeight;
    }

    /**
     * Installs the clients and the bridge, enables JavaScript and storage, and loads an empty page
     * before the game URL. It runs after the optional sector fetch and again on each resume while
     * the game is not ready.
     */
    private void loadWebContent() {
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new ViewClient());
        webView.addJavascriptInterface(new JsBridge(), "AndroidHandler");
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.loadData("", "text/html", "UTF-8");
        // The page loading now is the game, so the bridge is open to it from the start; each later
        // page start decides again.
        bridgeAllowed = isGameOrigin(config.getGameUrl());
        webView.loadUrl(config.getGameUrl());
    }

    /**
     * Origins match when scheme and host are equal ignoring case and the ports are equal; paths
     * and queries do not matter. Uri reports -1 for a missing port, so an explicit :443 does not
     * match a game URL without a port.
     */
    private boolean isGameOrigin(String url) {
        if (TextUtils.isEmpty(url) || config == null || TextUtils.isEmpty(config.getGameUrl())) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri game = Uri.parse(config.getGameUrl());
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(game.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(game.getHost())
                && target.getPort() == game.getPort();
    }

    /**
     * A background thread raises progress by one every 100 ms and posts each value to the UI
     * thread. It stops after passing 95, about 9.6 seconds from zero.
     */
    private void startProgressAnimation() {
        new Thread(new Runnable() {
            public void run() {
                while (progress <= 95) {
                    progressHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progress++;
                }
            }
        }).start();
    }

    /**
     * Only one dialog is kept: any open one is closed before the new one is shown. Failures while
     * creating or showing it are ignored.
     */
    private void showWebDialog(String message) {
        dismissDialog();
        try {
            dialog = new BKUIProgressDialog(this);
            dialog.show();
            dialog.setMessage(message, String.format("#%1$s", config.getTextColor()));
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies every key of the page's reward JSON over the base tracking parameters. A page key
     * with the same name as a base parameter replaces it, and the merged map is reported as the
     * reward.
     */
    private void storeRewardParams(JSONObject rewardParams) {
        HashMap<String, Object> customParams = CustomActivityHelper.buildParams(activityModel, BKActivityTypes.ACTIVITY_MINI_GAMES.getValue());
        Iterator<String> iterator = rewardParams.keys();
        while (iterator.hasNext()) {
            String k = iterator.next();
            try {
                customParams.put(k, rewardParams.get(k));
            } catch (JSONException ignored) {
            }
        }
        CustomActivityHelper.trackReward(customParams);
    }

    /**
     * Only a true result stores the activity status; both paths then go through reward handling,
     * which ends in finishing or the achieved screen.
     */
    private void completeActivity(boolean result) {
        if (result) {
            new ActivityStatusStore(this)
                    .updateStatus(activityModel.getActivityId(), activityModel.getCampaignId(), false);
        }
        handleReward();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled while the game is shown
    }

    /**
     * The colour is applied at once. The image replaces it when Glide delivers it, and only on API
     * 16 and above; a colour string that does not parse is ignored.
     */
    private void applyBackground() {
        Glide.with(this).load(config.getBackgroundImageUrl()).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    loadingContainer.setBackground(resource);
                }
            }
        });
        try {
            loadingContainer.setBackgroundColor(Color.parseColor(config.getBackgroundColor()));
        } catch (Exception ignored) {
        }
    }

    /**
     * Only sectors from index 3 onward are checked for a positive card_limit. Example: with five
     * sectors where index 3 has card_limit 0 and index 4 has 2, fresh sectors are fetched before
     * loading; with three or fewer sectors, there is never a fetch.
     */
    private void loadOrFetchConfig(final Context context) {
        boolean isCardExist = false;
        try {
            int length = sectors.length();
            if (length <= 3) {
                isCardExist = false;
            } else {
                for (int i = 3; i < sectors.length(); i++) {
                    JSONObject json = sectors.getJSONObject(i);
                    int cardLimit = json.optInt("card_limit");
                    if (cardLimit > 0) {
                        isCardExist = true;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        if (isCardExist) {
            try {
                int configType = BKActivityTypes.ACTIVITY_MINI_GAMES.getValue();

                NetworkManager.execute(new ApiRequestBuilder(context)
                        .buildConfigRequest(String.valueOf(configType), "", activityModel.getCampaignId(),
                                activityModel.getActivityId()), new ResponseListener() {
                    @Override
                    public void onResponse(int status, String message, int errorId, Object data, String requestId) {
                        // The new sectors are written into the payload before the page loads, so
                        // getPayload serves them. On an error the old sectors stay, and the game
                        // still loads.
                        if (errorId == 0)
                            updateSectors(data);
                        BKMiniGamesWebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadWebContent();
                            }
                        });
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            loadWebContent();
    }

    // close button
    protected ImageButton createCloseButton() {
        closeButton = new ImageButton(this);
        closeButton.setId(R.id.IAM_ID_CLOSE_BUTTON);
        closeButton.setImageResource(R.drawable.close_button);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForImageButton(closeButton, BKActivityTypes.ACTIVITY_MINI_GAMES, BKUIPrefComponents.BKActivityImageButtonTypes.BKACTIVITY_SKIP_BUTTON);
        } else {
            BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButton.setLayoutParams(layoutParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, Object> customParams = CustomActivityHelper.buildParams(activityModel,
                        BKActivityTypes.ACTIVITY_MINI_GAMES.getValue());
                // A close after the page said "ready" is recorded as a forced skip; a close before
                // that is recorded as a manual skip.
                if (gameReady)
                    customParams.put("skipType", SkipType.FORCE.getValue());
                else
                    customParams.put("skipType", SkipType.MANUAL.getValue());

                CustomActivityHelper.trackSkip(BKMiniGamesWebActivity.this, customParams);
                finish();
            }
        });

        if (!config.isSkipEnabled()) {
            closeButton.setVisibility(View.GONE);
        }

        return closeButton;
    }

    // web view
    protected View createWebView() {
        webContainer = new LinearLayout(BKSdk.getContext());

        RelativeLayout.LayoutParams layoutParams;
        if (config.isFullScreen()) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(getScaledDimension(true, this),
                    getScaledDimension(false, this));
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        webContainer.setLayoutParams(layoutParams);

        if (config.isFullScreen() || config.getCornerType() != 1) {
            webContainer.setBackgroundColor(Color.WHITE);
        } else {
            webContainer.setBackgroundResource(R.drawable.round_corner_white_bg);
        }

        webView = new WebView(this);
        LinearLayout.LayoutParams innerlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        webView.setContentDescription("webLayout -> WebView");
        webView.setId(R.id.ID_INNER_LAYOUT);
        webView.setLayoutParams(innerlayoutParams);
        webView.setBackgroundColor(Color.WHITE);

        webContainer.addView(webView);

        return webContainer;
    }

    /**
     * Expects a response shaped like {"data":{"sectors":[...]}}. The payload and the field are
     * updated only after every parse succeeds, so any failure leaves both unchanged.
     */
    public void updateSectors(Object sectors) {
        try {
            JSONObject responseObject = (new JSONObject(sectors.toString())).getJSONObject("data");
            JSONArray sectorsArray = responseObject.getJSONArray("sectors");
            JSONObject json = new JSONObject(this.config.getPayload());
            json.remove("sectors");
            json.put("sectors", sectorsArray);
            this.config.setPayload(json.toString());
            this.sectors = sectorsArray;
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        activityModel = (ActivityData) bundle.getSerializable("activity");
        // Without an activity model or a game config, the screen closes before any view is built or
        // tracking starts.
        if (null == activityModel || activityModel.getMinigames() == null) {
            BKUtilLogger.showDebugLog("bk_test", "activityModel or bkCustomActionModel is null, it should not happen");
            finish();
            return;
        }
        // config must be set before the layout is built, because every view builder reads it.
        // parseSectors must run before loadOrFetchConfig, which decides the fetch from the
        // sectors.
        config = activityModel.getMinigames();
        markActivityStarted(this);
        setContentView(createContentLayout());
        parseSectors();
        loadOrFetchConfig(this);
        startActivityTracking();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BKSdk.getInstance().activityCache.clear();
        processPendingBadges();
    }

    /**
     * Stops any page load in progress; onResume loads the game again if it had not become ready.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // webView is null when onCreate finished the screen at once.
        if (!gameReady && webView != null) {
            loadWebContent();
            setLoadingVisible(true);
        }
    }

    /**
     * Runs on every stop, not only on finish. A stored rewardId opens the follow-up activity keyed
     * by the joined reward and campaign id; without one, a deep link from the page is reported.
     */
    @Override
    protected void onStop() {
        super.onStop();
        BKSdk.getInstance().isActivityRunning = false;
        BKSdk.getInstance().activityCache.clear();
        dismissDialog();
        if (rewardId != null)
            InboxManager.createInstance(this).openActivityForId(UiUtils.concatStrings(rewardId, activityModel.getCampaignId()));
        else if (null != extraParams) {
            // The SDK instance callback is tried first, and the QuadaVan callback is used only
            // when that one is null.
            if (null != BKSdk.getInstance().activityCallback) {
                BKSdk.getInstance().activityCallback.quadaVanActivityPerformedActionWithParams(
                        BKActivityTypes.ACTIVITY_MINI_GAMES, extraParams);
            } else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
                QuadaVan.getBKInstance().getQuadaVanCallback()
                        .quadaVanActivityPerformedActionWithParams(
                                BKActivityTypes.ACTIVITY_MINI_GAMES, extraParams);
            }
        }

    }

    /**
     * An empty title hides the view. A colour that does not parse is ignored after the text is
     * already set, so the title shows in its current colour.
     */
    public void setTitleText(String title, String hexCodeText) {
        try {
            if (null != titleView) {
                if (TextUtils.isEmpty(title)) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                    titleView.setTextColor(Color.parseColor(hexCodeText));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only logs load progress; readiness comes from the page's "ready" message instead.
     */
    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            BKUtilLogger.showDebugLog("bk_test", "WebView onProgressChanged: " + newProgress);
        }
    }

    /**
     * WebView calls these methods on its own JavaScript thread, so all UI work below is posted to
     * the web view.
     */
    public class JsBridge {
        @JavascriptInterface
        public String getPayload() {
            // A page whose origin differs from the game URL gets null instead of the payload.
            if (!bridgeAllowed) {
                return null;
            }
            return config.getPayload();
        }

        @JavascriptInterface
        public void performAction(String resultJson) {
            BKUtilLogger.showDebugLog("Response from js", "String from js json: " + resultJson);
            if (!bridgeAllowed || TextUtils.isEmpty(resultJson)) {
                return;
            }

            // Reported for every non-empty message from the game origin, before it is parsed, so
            // malformed messages count too.
            CustomActivityHelper.onUserAction();

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(resultJson);
                String type = null;
                String value = null;
                if (jsonObject.has("a")) {
                    type = jsonObject.getString("a");
                }

                if (jsonObject.has("v")) {
                    value = jsonObject.getString("v");
                }

                if (type == null) {
                    return;
                }
                if (type.equals("ready")) {
                    gameReady = true;
                    // The loading panel and any dialog are cleared only once the page says it is
                    // ready.
                    webView.postDelayed(resetReadyRunnable, 1000);
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingVisible(false);
                            dismissDialog();
                        }
                    });
                } else {
                    final HashMap<String, Object> customParams = CustomActivityHelper
                            .buildParams(activityModel, BKActivityTypes.ACTIVITY_MINI_GAMES.getValue());
                    // The value is the card-limit JSON sent to the server in both modes. In
                    // sector-limit mode, the answer comes back through gameCallback while a
                    // progress dialog shows. Otherwise, the page is told at once that no limit was
                    // reached.
                    if (type.equals("response")) {
                        try {
                            JSONObject cardLimits = new JSONObject(value);
                            JSONObject requestParams = new MiniGamesRequest().buildParams(activityModel, cardLimits);
                            final ApiRequest request = new ApiRequest(BKMiniGamesWebActivity.this);
                            if (config.isSectorLimitType()) {
                                request.setCallback(gameCallback);
                                request.setSectorLimitType(config.isSectorLimitType());
                                webView.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        // Set on the UI thread when the dialog appears;
                                        // onCardsLimit measures the two-second minimum from here.
                                        requestStartTime = System.currentTimeMillis();
                                        showWebDialog(config.getProgressMessage());
                                    }
                                });

                            } else {
                                if (!config.isSectorLimitType())
                                    gameCallback.onLimitCheck();
                            }
                            request.send(requestParams);
                        } catch (JSONException e) {
                            BKUtilLogger.showErrorLog("bk_test", "actionValue " + value);
                        }
                    } else if (type.equals("isSectorLimitType")) {
                        // Anything other than "true", ignoring case, including a missing value,
                        // turns sector-limit mode off.
                        config.setSectorLimitType(Boolean.parseBoolean(value));
                    } else if (type.equals("removeGame") || type.equals("removeGameWheel")) {
                        // An empty value completes at once. A JSON object with keys is tracked as
                        // a reward and shown for two seconds. An empty object completes at once. A
                        // value that is not JSON ends in the outer catch, and nothing happens.
                        if (TextUtils.isEmpty(value)) {
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    completeActivity(true);
                                }
                            });
                        } else {
                            JSONObject rewardParams = new JSONObject(value);
                            if (rewardParams.length() > 0) {
                                storeRewardParams(rewardParams);
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showReward();
                                    }
                                });
                            } else {
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        completeActivity(true);
                                    }
                                });
                            }
                        }
                    } else if (type.equals("reward")) {
                        if (!TextUtils.isEmpty(value)) {
                            // Kept for handleReward's sector lookup and for onStop, which opens
                            // the matching follow-up activity; empty values do not overwrite an
                            // earlier id.
                            rewardId = value;
                        }
                    } else if (type.equals("deeplink") || type.equals("deeplinkKeyValue")) {
                        // Each deep link replaces the previous one. onStop reports it only when no
                        // reward id is set.
                        extraParams = new HashMap<>();
                        extraParams.put("deepLink", value);
                    } else if (type.equals("skip")) {
                        // A skip requested by the page is recorded as external, with the page's
                        // reason, and completes without storing status.
                        customParams.put("skipType", SkipType.EXTERNAL.getValue());
                        customParams.put("reason", value);
                        CustomActivityHelper.trackSkip(BKMiniGamesWebActivity.this, customParams);
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                completeActivity(false);
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class ViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Example: if the game page navigates to another host, this returns false and both
            // bridge methods stop serving that page.
            bridgeAllowed = isGameOrigin(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            // Only a bksdk URL with closed=true in its query finishes the screen; other bksdk URLs
            // are swallowed. Every other URL is loaded in this same web view, and returning true
            // keeps WebView from handling it itself.
            if (urlNewString.startsWith("bksdk")) {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(urlNewString);
                sanitizer.parseUrl(urlNewString);
                BKUtilLogger.showDebugLog("bk_test", "url:" + sanitizer);
                if ("true".equals(sanitizer.getValue("closed"))) {
                    finish();
                }
            } else {
                view.loadUrl(urlNewString);
            }
            return true;
        }
    }
}
