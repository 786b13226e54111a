package com.quadavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.analytics.AnalyticsManager;
import com.quadavan.apirequests.ApiEndpoints;
import com.quadavan.backend.Backend;
import com.quadavan.callback.QuadaVanCallback;
import com.quadavan.database.DatabaseFactory;
import com.quadavan.push.NotificationDispatcher;
import com.quadavan.push.PushHandler;
import com.quadavan.utils.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/**
 * A test's own host app: the backend stand-in on a loopback port, the SDK started through QuadaVan
 * as a host starts it (global callback recorded in {@link #calls}), and each screen the SDK starts
 * built as Android would build it.
 */
public class SdkHost implements QuadaVanCallback {
    public static final String APP_ID = "test-app";
    public static final String OWNER_ID = "test-owner";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> calls = new ArrayList<>();
    public final List<View> bannerViews = new ArrayList<>();
    public Backend backend;

    public SdkHost() {
        reset();
        initWorkManager(app);
    }

    /** WorkManager, as the host starts it, anew for this test's app (its instance is static too). */
    public static void initWorkManager(Context context) {
        try {
            // Both static singletons are cleared. WorkManager.initialize refuses a second
            // initialization, and the old instance would still point at an earlier test's app.
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        WorkManager.initialize(context, new Configuration.Builder().build());
    }

    /** The SDK keeps its state in statics, which outlive Robolectric's fresh app of each test. */
    private static void reset() {
        try {
            for (Class<?> type : new Class<?>[]{BKSdk.class, QuadaVan.class, AnalyticsManager.class, AppPreferences.class,
                    DatabaseFactory.class, com.quadavan.preferences.NotificationStyle.class}) {
                for (Field field : type.getDeclaredFields()) {
                    // Fields with either name must be static. Calling set(null, ...) on an
                    // instance field throws NullPointerException, which the catch below does not
                    // handle.
                    if (field.getName().equals("instance") || field.getName().equals("database")) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            // Each entry reads "Class.field" and is split at the dot. The flags are set back to
            // false so each queue starts idle.
            for (String queue : new String[]{"RequestQueue.requestInProgress", "RegistrationQueue.registrationInProgress"}) {
                Field field = Class.forName("com.quadavan.apirequests." + queue.split("\\.")[0])
                        .getDeclaredField(queue.split("\\.")[1]);
                field.setAccessible(true);
                field.set(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // a crash handler installed in an earlier test writes to that test's database
        Thread.setDefaultUncaughtExceptionHandler(null);
        // start() waits for this flag; left true from an earlier test, start would return before
        // this test's inbox loads.
        BKSdk.inboxLoaded = false;
        ApiEndpoints.apiBaseUrl = null;
        ApiEndpoints.eventsBaseUrl = null;
        // a host hands in its PushHandler before it starts the SDK
        NotificationDispatcher.pushHandler = new PushHandler() {
            @Override
            public String describe(Context context) {
                return "test host";
            }

            @Override
            public void onForegroundPush(Context context, Bundle extra) {
            }

            @Override
            public int resolveIconId(Bundle extra, Context context) {
                return android.R.drawable.sym_def_app_icon;
            }

            @Override
            public int resolveColor(Bundle bundle, Context context) {
                return android.graphics.Color.BLUE;
            }
        };
        // Pushes pooled in an earlier test would otherwise be shown in this one.
        NotificationDispatcher.notificationPool.clear();
    }

    /** Starts the backend stand-in with the data folder of stubs/backend/data. */
    public SdkHost withBackend() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl() gives the address actually used.
        backend = Backend.start(0, APP_ID, OWNER_ID, new File("stubs/backend/data"));
        return this;
    }

    public static Bundle launchOptions() {
        Bundle options = new Bundle();
        options.putString("bkApplicationID", APP_ID);
        options.putString("bkApplicationOwnerID", OWNER_ID);
        options.putBoolean("bkStorageAppMemory", false);
        return options;
    }

    /** Points the SDK at the server and starts it; true once its start has run to the loaded inbox. */
    public boolean start(String serverUrl, Bundle options) {
        // The API and the events both go to the one server.
        AppPreferences.getInstance(app).putString("endPointApis", serverUrl);
        AppPreferences.getInstance(app).putString("endPointEvents", serverUrl);
        QuadaVan.getBKInstance().setQuadaVanCallback(this);
        QuadaVan.getBKInstance().initialize(app, options, this);
        // An authentication error ends the wait at once instead of after 20 seconds; the result is
        // true only if the inbox loaded.
        return runUntil(() -> BKSdk.inboxLoaded || has("onAuthenticationError"), 20) && BKSdk.inboxLoaded;
    }

    public boolean start() {
        return start(backend.baseUrl(), launchOptions());
    }

    /** Runs the main looper until the condition holds; false when the time is up first. */
    public boolean runUntil(BooleanSupplier condition, int seconds) {
        // Measured in wall-clock time, not looper time. Each pass runs only tasks due now, and the
        // 20 ms sleep lets other threads progress; ten seconds allows about 500 passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the looper once more even when the condition held at the first check, so work it
        // just posted runs too.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The next screen the SDK starts, created and resumed; null when none starts in time. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T nextScreen(int seconds) throws ClassNotFoundException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, which is why it is kept in the array.
        runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, seconds);
        if (started[0] == null) {
            return null;
        }
        // The intent must name a component whose class is on the test classpath.
        Class<T> type = (Class<T>) Class.forName(started[0].getComponent().getClassName());
        // setup takes the screen through create, start, resume and visible.
        T screen = Robolectric.buildActivity(type, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Like nextScreen, but hands back the controller, to take the screen on through stop and destroy. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> nextScreenController(int seconds) throws ClassNotFoundException {
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, seconds);
        if (started[0] == null) {
            return null;
        }
        Class<T> type = (Class<T>) Class.forName(started[0].getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, started[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Edits the stored payload (JSON text) of a campaign; the database runs its work in order, before the next request. */
    public void editCampaign(String activityId, UnaryOperator<String> edit) {
        com.quadavan.database.Database database = DatabaseFactory.getDatabase(app);
        List<String> stored = new ArrayList<>();
        database.rawQuery("SELECT ActivityData FROM Activities WHERE ActID = ?", new String[]{activityId}, -1,
                (rows, status, token) -> stored.add(rows.get(0).getAsString("ActivityData")));
        // If the row does not arrive within 5 seconds, stored.get(0) throws below.
        runUntil(() -> !stored.isEmpty(), 5);
        ContentValues values = new ContentValues();
        values.put("ActivityData", edit.apply(stored.get(0)));
        database.update("Activities", "ActID = ?", new String[]{activityId}, values, -1, null);
    }

    /** The campaign screen of this key, requested with this host as its callback; fails when none starts. */
    public ActivityController<Activity> open(String key) throws ClassNotFoundException {
        QuadaVan.getBKInstance().getActivity(key, this);
        ActivityController<Activity> screen = nextScreenController(10);
        if (screen == null) {
            // The message lists the recorded callbacks, to show why no screen started.
            throw new AssertionError(calls.toString());
        }
        return screen;
    }

    /** Lets this much time pass on the main looper. */
    public static void idle(long millis) {
        // Advances the looper's clock, running tasks that fall due in that span without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Every view of this type under root, root included. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first, with each parent listed before its children.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The shown text view under root reading exactly this, or null. */
    public static TextView shown(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            // isShown also requires every ancestor to be visible.
            if (view.getText().toString().equals(text) && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    public static TextView shown(Activity screen, String text) {
        return shown(screen.getWindow().getDecorView(), text);
    }

    public boolean has(String callPrefix) {
        // Iterates a copy, so a callback adding to calls during the loop cannot throw
        // ConcurrentModificationException.
        for (String call : new ArrayList<>(calls)) {
            if (call.startsWith(callPrefix)) {
                return true;
            }
        }
        return false;
    }

    public void stop() {
        // backend stays null when withBackend was never called.
        if (backend != null) {
            backend.stop();
        }
    }

    @Override
    public void onAuthenticationSuccess() {
        calls.add("onAuthenticationSuccess");
    }

    @Override
    public void onAuthenticationError(String message) {
        calls.add("onAuthenticationError " + message);
    }

    @Override
    public void onActivityCreated(BKActivityTypes activityType) {
        calls.add("onActivityCreated " + activityType);
    }

    @Override
    public void onActivityDestroyed(BKActivityTypes activityType, HashMap<String, Object> actionData) {
        calls.add("onActivityDestroyed " + activityType);
    }

    @Override
    public void onActivityError(int errorCode) {
        calls.add("onActivityError " + errorCode);
    }

    @Override
    public void quadaVanActivityPerformedActionWithParams(BKActivityTypes activityType, Map<String, Object> params) {
        calls.add("performedAction " + activityType + " " + params);
    }

    @Override
    public void getBannerView(View bannerView, String placementId) {
        calls.add("getBannerView " + placementId);
        bannerViews.add(bannerView);
    }

    @Override
    public void onErrorOccurred(int errorCode) {
        calls.add("onErrorOccurred " + errorCode);
    }

    @Override
    public void quadavanCampaignDetailsLoaded() {
        calls.add("quadavanCampaignDetailsLoaded");
    }
}
