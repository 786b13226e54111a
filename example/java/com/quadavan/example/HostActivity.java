/*
 * Host activity the runner builds. onCreate writes the backend URL into both endpoint preferences
 * and registers itself as the SDK's callback. It also sets the UI preferences and push handler,
 * then starts the SDK through startSdk. The runner later calls runJob, which maps the job's first
 * word to one SDK call, and may call startSdk again for repeated launches. Every callback and
 * listener reports through print, which keeps each line in the static printed list; the runner
 * scans that list for Error while waiting on start-up.
 */
package com.quadavan.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadavan.BKProperties;
import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.JourneyRulesLoader;
import com.quadavan.QuadaVan;
import com.quadavan.activity.tutorials.interactivetutorials.BKTutorialActivity;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.apirequests.RegistrationQueue;
import com.quadavan.callback.QuadaVanCallback;
import com.quadavan.inbox.InboxListener;
import com.quadavan.inbox.InboxManager;
import com.quadavan.inbox.pojos.InboxMessage;
import com.quadavan.push.NotificationDispatcher;
import com.quadavan.push.PushHandler;
import com.quadavan.rewards.BKRewardsResponseListener;
import com.quadavan.rewards.RewardsFetcher;
import com.quadavan.shake.ShakeDetector;
import com.quadavan.utils.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The example host app: points the SDK at the backend (extra "backend"), starts it through QuadaVan
 * with launch options, sets the global callback, a PushHandler and UI preferences, and once the SDK
 * has authenticated does the job its extra "job" names (the jobs are listed in the README).
 */
public class HostActivity extends Activity implements QuadaVanCallback {

    /**
     * Shared with the runner and never cleared, so lines from all launches accumulate.
     */
    static List<String> printed = new ArrayList<>();
    /**
     * Static so that the detector created by the shake job stays referenced after runJob returns.
     */
    static ShakeDetector shakeDetector;

    static void print(String line) {
        printed.add(line);
        System.out.println("host: " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The endpoints must be stored before startSdk, because BKSdk.loadState reads endPointApis
        // and endPointEvents during initialise and points the API and event base URLs at them.
        AppPreferences.getInstance(this).putString("endPointApis", extras.getString("backend"));
        AppPreferences.getInstance(this).putString("endPointEvents", extras.getString("backend"));
        QuadaVan sdk = QuadaVan.getBKInstance();
        sdk.setQuadaVanCallback(this);
        sdk.setUIPreferences(new HostPreferences());
        // The activity also serves as the campaign-details callback, so
        // quadavanCampaignDetailsLoaded prints when campaigns load.
        sdk.setBkCampaignDetailsLoadedCallback(this);
        // The push handler is a static field of the dispatcher, so the latest host created
        // replaces any earlier one.
        NotificationDispatcher.pushHandler = new HostPushHandler();
        startSdk();
    }

    /** What an app does at each launch. */
    void startSdk() {
        Bundle extras = getIntent().getExtras();
        Bundle options = new Bundle();
        // These are the two ids BKSdk.initialise requires before it saves or starts anything.
        // bkFetchLocation is why the runner sets a GPS fix before building the host for the
        // location job.
        options.putString("bkApplicationID", extras.getString("appId"));
        options.putString("bkApplicationOwnerID", extras.getString("ownerId"));
        options.putBoolean("bkDebugLogger", false);
        options.putBoolean("bkExceptionHandler", true);
        options.putBoolean("bkFetchLocation", true);
        options.putBoolean("bkStorageAppMemory", false);
        // Called from onCreate and again by the runner for each extra launch, each time with the
        // same intent extras.
        QuadaVan.getBKInstance().initialize(getApplicationContext(), options, null);
    }

    /** Runs a job once the SDK is up: its words as example/run takes them. */
    void runJob(String[] words) {
        QuadaVan sdk = QuadaVan.getBKInstance();
        String job = words[0];
        // arg is null for a one-word job.
        String arg = words.length > 1 ? words[1] : null;
        print("job " + Arrays.toString(words));
        switch (job) {
            case "start":
                break;
            case "key":
                sdk.getActivity(arg, this);
                break;
            case "type":
                // The type word becomes an enum name, so 'type foo-bar' looks up ACTIVITY_FOO_BAR
                // and an unknown name makes valueOf throw IllegalArgumentException. A third word
                // is passed along, otherwise null.
                sdk.getActivity(this, BKActivityTypes.valueOf("ACTIVITY_" + arg.toUpperCase().replace('-', '_')),
                        words.length > 2 ? words[2] : null);
                break;
            case "inbox":
                InboxManager.createInstance(this).init(getApplicationContext(), new HostInboxListener(), true,
                        new JourneyRulesLoader(getApplicationContext()));
                break;
            case "push":
                Bundle payload = new Bundle();
                // Words after the job are read as key/value pairs, and an odd last word is
                // dropped, so [push, a, 1, b] gives only a=1.
                for (int i = 1; i + 1 < words.length; i += 2) {
                    payload.putString(words[i], words[i + 1]);
                }
                sdk.buildEnhancedPushNotification(getApplicationContext(), payload, false);
                break;
            case "event":
                HashMap<String, Object> data = new HashMap<>();
                data.put("screen", "home");
                // Subtype 8 custom event with screen=home that is not held open. The printed id is
                // null when the SDK is not initialised, and dispatchNow's callback prints whether
                // the dispatch succeeded.
                print("event id " + BKSdk.startEvent(BKProperties.BKEventType.BK_EVENT_CUSTOM, 8, data, false));
                sdk.dispatchNow(this, true, isSuccess -> print("onDispatchComplete " + isSuccess));
                break;
            case "userinfo":
                Bundle info = new Bundle();
                for (int i = 1; i + 1 < words.length; i += 2) {
                    info.putString(words[i], words[i + 1]);
                }
                // The callback prints the user id as it stands once the upload reports back.
                sdk.setUserInfoBundle(info, isSuccess -> print("onUserInfoUploaded " + isSuccess
                        + " user " + sdk.getUserId(this)));
                break;
            case "badges":
                sdk.getBadges(badges -> print("onBadgesAvailable " + badges));
                break;
            case "rewards":
                new RewardsFetcher().getRewards(this, new BKRewardsResponseListener() {
                    @Override
                    public void rewardsResponse(Object response) {
                        print("rewardsResponse " + response);
                    }

                    @Override
                    public void onErrorReceived(String message) {
                        print("rewards error " + message);
                    }
                });
                break;
            case "register":
                // The third word is parsed as an int and the second is passed as is.
                RegistrationQueue.enqueue(arg, Integer.parseInt(words[2]), getApplicationContext());
                break;
            case "crash":
                // Thrown on its own thread, so the uncaught exception leaves the main looper
                // running; startSdk enabled bkExceptionHandler.
                new Thread(() -> {
                    throw new IllegalStateException("example crash");
                }, "example-worker").start();
                break;
            case "launch":
            // Both are handled by the runner around runJob: launch repeats startSdk, and location
            // sets the permission and GPS fix before the start.
            case "location":
                break;
            case "shake":
                // The runner has already added an accelerometer and calls shake afterwards.
                shakeDetector = new ShakeDetector(this);
                break;
            case "overlay":
                // the interactive tutorial points at one of the host's own views, once it is laid out
                Button profile = new Button(this);
                profile.setText("Profile");
                LinearLayout screen = new LinearLayout(this);
                screen.setPadding(40, 120, 40, 40);
                screen.addView(profile, new LinearLayout.LayoutParams(200, 80));
                setContentView(screen);
                // post defers until after layout, so the position and size read here are the
                // laid-out ones. Width is 200 and height 80 from the layout params, and x and y
                // are at least the 40 and 120 of padding.
                profile.post(() -> {
                    int[] at = new int[2];
                    profile.getLocationOnScreen(at);
                    Bundle dimensions = new Bundle();
                    dimensions.putInt("x", at[0]);
                    dimensions.putInt("y", at[1]);
                    dimensions.putInt("width", profile.getWidth());
                    dimensions.putInt("height", profile.getHeight());
                    print("overlay on " + dimensions);
                    // Started as an intent; the runner's polling picks it up and builds it as a
                    // screen.
                    startActivity(new Intent(this, BKTutorialActivity.class).putExtra("dimensions", dimensions));
                });
                break;
            // An unknown job only prints a line without Error in it, so the run carries on.
            default:
                print("unknown job " + job);
        }
    }

    @Override
    public void onAuthenticationSuccess() {
        print("onAuthenticationSuccess user " + QuadaVan.getBKInstance().getUserId(this));
    }

    /**
     * This line contains Error, which ends the runner's start wait early, and so does
     * onActivityError's. The lowercase 'banner error', 'inbox error' and 'rewards error' lines do
     * not.
     */
    @Override
    public void onAuthenticationError(String message) {
        print("onAuthenticationError " + message);
    }

    @Override
    public void onActivityCreated(BKActivityTypes activityType) {
        print("onActivityCreated " + activityType);
    }

    @Override
    public void onActivityDestroyed(BKActivityTypes activityType, HashMap<String, Object> actionData) {
        print("onActivityDestroyed " + activityType + " " + actionData);
    }

    @Override
    public void onActivityError(int errorCode) {
        print("onActivityError " + errorCode);
    }

    @Override
    public void quadaVanActivityPerformedActionWithParams(BKActivityTypes activityType, Map<String, Object> params) {
        print("performedAction " + activityType + " " + params);
    }

    @Override
    public void getBannerView(View bannerView, String placementId) {
        print("getBannerView " + placementId);
        // The banner view replaces whatever the host showed, so the final host screenshot shows
        // it.
        setContentView(bannerView);
    }

    @Override
    public void onErrorOccurred(int errorCode) {
        print("banner error " + errorCode);
    }

    @Override
    public void quadavanCampaignDetailsLoaded() {
        print("quadavanCampaignDetailsLoaded");
    }

    /**
     * Prints the message count with the date headers, then one line per message.
     */
    static class HostInboxListener implements InboxListener {
        @Override
        public void onError(String message) {
            print("inbox error " + message);
        }

        @Override
        public void onInboxLoaded(boolean updated, ArrayList<InboxMessage> messages, ArrayList<String> dateHeaders,
                                  HashMap<String, ArrayList<InboxMessage>> messagesByDate) {
            print("onInboxLoaded " + messages.size() + " messages under " + dateHeaders);
            for (InboxMessage message : messages) {
                print("  message " + message.getMessageId() + " activity " + message.getActivityId()
                        + " campaign " + message.getCampaignId() + " type " + message.getActivityType());
            }
        }
    }

    /**
     * Gives the dispatcher fixed answers: a label, the platform's default app icon and one colour
     * for every push. Foreground pushes only print their keys.
     */
    static class HostPushHandler implements PushHandler {
        @Override
        public String describe(Context context) {
            return "example host";
        }

        @Override
        public void onForegroundPush(Context context, Bundle extra) {
            print("onForegroundPush " + extra.keySet());
        }

        @Override
        public int resolveIconId(Bundle extra, Context context) {
            return android.R.drawable.sym_def_app_icon;
        }

        @Override
        public int resolveColor(Bundle bundle, Context context) {
            return Color.rgb(0, 105, 92);
        }
    }

    /** Short UI preferences: a teal header and button, the rest as the SDK draws it. */
    static class HostPreferences implements BKUIPrefComponents {
        @Override
        public void setRatingSelectorResource(List<Bitmap> onSelection, List<Bitmap> offSelection,
                                              BKActivityTypes activityTypes, BKActivityRatingTypes ratingTypes) {
        }

        @Override
        public void setCheckBoxRadioSelectorResource(BKUICheckBox imageSelector, BKActivityTypes activityTypes,
                                                     boolean isCheckBox) {
        }

        @Override
        public void setPreferencesForUIColor(BKBGColors bgColor, BKActivityTypes activityTypes,
                                             BKActivityColorTypes colorTypes) {
        }

        @Override
        public void setPreferencesForTextView(TextView textview, BKActivityTypes activityTypes,
                                              BKActivityTextViewTypes tvTypes) {
            // Only header text views are coloured; other text views keep the SDK's look.
            if (tvTypes == BKActivityTextViewTypes.BKACTIVITY_HEADER_TV) {
                textview.setTextColor(Color.rgb(0, 105, 92));
            }
        }

        @Override
        public void setPreferencesForButton(Button button, BKActivityTypes activityTypes,
                                            BKActivityButtonTypes buttonTypes) {
            // Every button, whatever its type, gets the colour with white text.
            button.setBackgroundColor(Color.rgb(0, 105, 92));
            button.setTextColor(Color.WHITE);
        }

        @Override
        public void setPreferencesForImageView(ImageView imageView, BKActivityTypes activityTypes,
                                               BKActivityImageViewType iTypes) {
        }

        @Override
        public void setPreferencesForLinearLayout(LinearLayout linearLayout, BKActivityTypes activityTypes,
                                                  BKActivityLinearLayoutTypes linearLayoutTypes) {
        }

        @Override
        public void setPreferencesForEditText(EditText editText, BKActivityTypes activityTypes,
                                              BKActivityEditTextTypes editTextTypes) {
        }

        @Override
        public void setPreferencesForRelativeLayout(RelativeLayout relativeLayout, BKActivityTypes activityTypes,
                                                    BKActivityRelativeLayoutTypes layoutTypes, boolean gradient) {
        }

        @Override
        public void setPreferencesForSeekBar(SeekBar seekBar, BKActivityTypes activityTypes,
                                             BKActivitySeekBarTypes seekBarTypes) {
        }

        @Override
        public void setPreferencesForGraphColor(BKGraphType graphType, List<Integer> graphColor,
                                                BKActivityTypes activityTypes) {
        }

        @Override
        public int getPositionPercentageFromBottom(BKActivityTypes activityTypes, BKViewType bkViewType) {
            // Returns 0 for every activity and view type.
            return 0;
        }

        @Override
        public void setPreferencesForOptionsSeparatorView(View separatorView, BKActivityTypes activityTypes) {
        }

        @Override
        public void setPreferencesForImageButton(ImageButton imageButton, BKActivityTypes activityTypes,
                                                 BKActivityImageButtonTypes imageButtonTypes) {
        }
    }
}
