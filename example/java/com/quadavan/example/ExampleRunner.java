/*
 * Drives the example host activity through a whole SDK session inside Robolectric and records what
 * it shows. run reads the job from a system property, starts a local backend, builds HostActivity
 * with the backend URL, waits for the inbox to load, then sets up device state and calls
 * HostActivity.runJob. Between steps, runUntil and pass advance the main looper, and through
 * openStartedScreen they build every activity the SDK starts into the screens list. tap searches
 * that list newest first, and the closing loop walks it in start order. Each image goes through
 * save, whose shared counter numbers the files in the order they were taken.
 */
package com.quadavan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.quadavan.BKSdk;
import com.quadavan.backend.Backend;
import com.quadavan.push.NotificationDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the example host under Robolectric against the backend stand-in on a loopback port: starts
 * the SDK, does the job of -Dexample.job (words as example/run takes them), follows every screen
 * the SDK starts, and saves a PNG of each screen and each notification under target/example/.
 * Started by example/run, never by the plain test run (its name is no test's name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {

    /**
     * Output folder for the PNGs, relative to the working directory; run creates it before any
     * shot.
     */
    private final File out = new File("target/example");
    /**
     * Controllers of the activities the SDK started, in start order; the host itself is never
     * added, so tap searches only these screens.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Counts saved images; save increments it before naming, so the first file is 1-<name>.png.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        // The job property is split on whitespace: words starting tap: or wait: become steps run
        // in order after the job, and the rest form the job. For example 'key welcome tap:Got_it
        // wait:2' gives the job [key, welcome] and the steps [tap:Got_it, wait:2]; with no
        // property the job is 'start'.
        List<String> steps = new ArrayList<>();
        List<String> jobWords = new ArrayList<>();
        for (String word : System.getProperty("example.job", "start").trim().split("\\s+")) {
            if (word.startsWith("tap:") || word.startsWith("wait:")) {
                steps.add(word);
            } else {
                jobWords.add(word);
            }
        }
        String[] words = jobWords.toArray(new String[0]);
        out.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager is set up by hand with a default configuration before the host starts the
        // SDK in onCreate.
        WorkManager.initialize(app, new Configuration.Builder().build());
        // The backend is started with the same app and owner ids the host later sends; the URL it
        // reports becomes the host's 'backend' extra.
        Backend backend = Backend.start(0, "example-app", "example-owner", new File("stubs/backend/data"));
        try {
            Intent intent = new Intent(app, HostActivity.class)
                    .putExtra("backend", backend.baseUrl())
                    .putExtra("appId", "example-app")
                    .putExtra("ownerId", "example-owner");
            // The location job needs its permission and a GPS fix in place before the host is
            // built, because onCreate already starts the SDK with bkFetchLocation set.
            if (words[0].equals("location")) {
                shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
                android.location.LocationManager locations = (android.location.LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
                android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
                here.setLatitude(38.72);
                here.setLongitude(-9.14);
                here.setTime(System.currentTimeMillis());
                shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
                shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
            }
            ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class, intent).setup();
            // The start ends with the inbox loaded (the campaigns stored); then the job runs.
            runUntil(() -> BKSdk.inboxLoaded || HostActivity.printed.stream().anyMatch(l -> l.contains("Error")), 20);
            // The wait also ends early on any printed host line containing Error, such as
            // onAuthenticationError or onActivityError. This message therefore marks a start that
            // failed or timed out after 20 s.
            if (!BKSdk.inboxLoaded) {
                System.out.println("runner: the SDK did not finish its start");
            }
            // The accelerometer is added before runJob, where the shake job creates the
            // ShakeDetector.
            if (words[0].equals("shake")) {
                SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            }
            // 'push <layout>' is expanded into the full key/value payload from pending.json; a
            // longer push job is used as given.
            if (words[0].equals("push") && words.length == 2) {
                words = pushPayload(words[1], backend.baseUrl());
            }
            if (words[0].equals("push")) {
                // the pushes pooled at the start are posted first, one at a time
                NotificationManager notifications = manager(app);
                // Waits until the backend has delivered pushes, the dispatcher's pool has drained
                // and at least one notification is in the shade, or until 20 s pass.
                runUntil(() -> !backend.deliveredPushIds.isEmpty() && NotificationDispatcher.notificationPool.isEmpty()
                        && !shadowOf(notifications).getAllNotifications().isEmpty(), 20);
                // a push reaches the notification shade while the app is in the background
                host.pause().stop();
                // The process is reported as cached so the app reads as being in the background.
                // cancelAll then empties the shade, leaving only the job's own push for
                // saveNotifications.
                android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo();
                process.processName = app.getPackageName();
                process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
                shadowOf((android.app.ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                        .setProcesses(java.util.Collections.singletonList(process));
                manager(app).cancelAll();
            }
            host.get().runJob(words);
            // 'launch N' starts the SDK N times in all. runJob does nothing for it and the first
            // start happened in onCreate, so this loop adds N-1 more, each reset and awaited on
            // inboxLoaded. For 'launch 3' the loop runs for i=1 and i=2.
            for (int i = 1; words[0].equals("launch") && i < Integer.parseInt(words[1]); i++) {
                BKSdk.inboxLoaded = false;
                System.out.println("runner: launch " + (i + 1));
                host.get().startSdk();
                runUntil(() -> BKSdk.inboxLoaded, 20);
            }
            // For crash and location a custom event job follows after 3 s, so the backend receives
            // an event after the crash or the location fix; the finally block prints such events.
            if (words[0].equals("crash") || words[0].equals("location")) {
                runUntil(() -> false, 3);
                host.get().runJob(new String[]{"event"});
            }
            if (words[0].equals("shake")) {
                shake();
            }
            // A fixed 6 s of polling lets any screen the job started open before the steps run.
            runUntil(() -> false, 6);
            // wait:N advances the looper N seconds. tap:Got_it taps the view reading 'Got it',
            // with underscores standing for spaces, then polls for 3 s.
            for (String step : steps) {
                if (step.startsWith("wait:")) {
                    pass(Integer.parseInt(step.substring(5)), host.get());
                } else {
                    tap(step.substring(4).replace('_', ' '));
                    runUntil(() -> false, 3);
                }
            }
            shoot(host.get(), "host");
            // Each screen still open gets a back press, and only those then finishing are driven
            // to destroy, so a screen that ignores back stays alive.
            for (ActivityController<? extends Activity> screen : screens) {
                if (!screen.get().isFinishing()) {
                    System.out.println("runner: closing " + screen.get().getClass().getSimpleName());
                    screen.get().onBackPressed();
                }
                if (screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                }
            }
            runUntil(() -> false, 2);
            // Notifications are saved only for the push and start jobs.
            if (words[0].equals("push") || words[0].equals("start")) {
                saveNotifications(app);
            }
        } finally {
            // The backend is stopped even when a step throws, and its tallies are printed either
            // way.
            backend.stop();
            System.out.println("runner: backend stored " + backend.events.size() + " events, responses " + backend.responses
                    + ", registrations " + backend.registrations + ", user info " + backend.userInfo);
            for (com.google.gson.JsonElement event : backend.events) {
                String text = event.toString();
                // Only events whose JSON holds type 6 or type 8, or the longitude -9.14 set for
                // the location job, are printed, each cut to 400 characters plus '...'.
                if (text.contains("\"type\":\"6\"") || text.contains(";-9.14;") || text.contains("\"type\":\"8\"")) {
                    System.out.println("runner: event " + (text.length() > 400 ? text.substring(0, 400) + "..." : text));
                }
            }
        }
    }

    /** "push <layout>": the payload of that layout from the stand-in's pending pushes, as key/value words. */
    private static String[] pushPayload(String layout, String base) throws Exception {
        // {{base}} in the file becomes the running backend's URL before parsing, so payload values
        // can refer to it.
        String text = new String(java.nio.file.Files.readAllBytes(new File("stubs/backend/data/push/pending.json").toPath()),
                java.nio.charset.StandardCharsets.UTF_8).replace("{{base}}", base);
        for (com.google.gson.JsonElement push : com.google.gson.JsonParser.parseString(text).getAsJsonArray()) {
            com.google.gson.JsonObject payload = push.getAsJsonObject();
            // Entries without fileName are skipped, and the first whose fileName equals the layout
            // wins.
            if (payload.has("fileName") && payload.get("fileName").getAsString().equals(layout)) {
                List<String> words = new ArrayList<>();
                words.add("push");
                // Every key, fileName included, becomes two words after 'push', as in [push, k1,
                // v1, k2, v2], with each value read through getAsString. HostActivity.runJob pairs
                // them back into a Bundle.
                for (String key : payload.keySet()) {
                    words.add(key);
                    words.add(payload.get(key).getAsString());
                }
                return words.toArray(new String[0]);
            }
        }
        throw new IllegalArgumentException("no pending push with fileName " + layout);
    }

    /** Taps the first shown view of the latest screen whose text is the given one, as a user would. */
    private void tap(String text) throws Exception {
        // Screens are searched newest first and the first match wins; the host activity is not
        // searched.
        for (int i = screens.size() - 1; i >= 0; i--) {
            View view = find(screens.get(i).get().getWindow().getDecorView(), text);
            if (view != null) {
                System.out.println("runner: tapping \"" + text + "\" on " + screens.get(i).get().getClass().getSimpleName());
                View target = view;
                // When the matched view is not clickable, the click goes to its nearest clickable
                // ancestor. If there is none, the climb stops at the top view of the window and
                // that view is clicked.
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                // The looper is idled so the click's posted work runs before the screenshot, which
                // is saved as after-<text with dashes>.
                shadowOf(Looper.getMainLooper()).idle();
                shoot(screens.get(i).get(), "after-" + text.replace(' ', '-'));
                return;
            }
        }
        System.out.println("runner: no view shows \"" + text + "\"");
    }

    /**
     * Depth-first search in child order, where a view that is not VISIBLE hides its whole subtree.
     * The comparison trims the label and ignores case, so a label ' got it ' matches 'Got it'.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.TextView && text.equalsIgnoreCase(((android.widget.TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets that many seconds pass on the main looper, a tenth at a time, then saves the latest screen. */
    private void pass(int seconds, Activity host) throws Exception {
        System.out.println("runner: waiting " + seconds + " s");
        // The wait advances in steps of 100 ms of looper time, so wait:3 makes 30 steps. Each step
        // also checks for a started screen and sleeps 20 ms of real time, about 0.6 s in all.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            openStartedScreen();
            Thread.sleep(20);
        }
        // With no SDK screen open, the host is saved instead.
        Activity latest = screens.isEmpty() ? host : screens.get(screens.size() - 1).get();
        shoot(latest, "after-" + seconds + "s");
    }

    /** Runs the main looper (and every screen the SDK starts) until the condition holds or time is up. */
    private void runUntil(java.util.function.BooleanSupplier condition, int seconds) throws Exception {
        // The limit is wall-clock time, not looper time. The condition is checked before each 50
        // ms round, so one that is already true returns after a single idle; openScreen relies on
        // this with 0 seconds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            openStartedScreen();
            Thread.sleep(50);
        }
        // A last idle runs whatever the final check left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openStartedScreen() throws Exception {
        // Each call takes at most one started intent off Robolectric's queue, and intents without
        // a component are dropped.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            openScreen(started);
        }
    }

    @SuppressWarnings("unchecked")
    private void openScreen(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        System.out.println("runner: the SDK started " + name + " with " + intent.getExtras());
        // HostActivity starts are logged but not rebuilt, since the runner already holds its
        // controller.
        if (name.equals(HostActivity.class.getName())) {
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup() takes the screen through create, start and resume so it can be drawn. The 500 ms
        // sleep and the extra idle let work posted from other threads land before the shot.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        runUntil(() -> true, 0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        shoot(screen.get(), type.getSimpleName());
    }

    private void shoot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        save(root, name, 480, 800);
    }

    private void save(View root, String name, int width, int height) throws Exception {
        // Width is fixed at 480 and height capped at 800 but may be less. Layout and the bitmap
        // take at least 1 pixel of height, since a bitmap cannot be zero high. A view measuring
        // 300 high is saved as 480x300 on white.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, width, Math.max(root.getMeasuredHeight(), 1));
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(root.getMeasuredHeight(), 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        // Names look like 3-after-Got-it.png, numbered across the whole run.
        File file = new File(out, (++shots) + "-" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("runner: saved " + file);
    }

    private static NotificationManager manager(Application app) {
        return (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    /** Each posted notification's collapsed and expanded views, as the system would inflate them. */
    private void saveNotifications(Application app) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("runner: notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Index 0 is the collapsed contentView and index 1 the bigContentView; a null view is
            // skipped. Each is inflated into a fresh FrameLayout parent, then drawn like a screen.
            RemoteViews[] views = {notification.contentView, notification.bigContentView};
            for (int i = 0; i < views.length; i++) {
                if (views[i] != null) {
                    FrameLayout parent = new FrameLayout(app);
                    save(views[i].apply(app, parent), "notification-" + (i == 0 ? "collapsed" : "expanded"), 480, 800);
                }
            }
        }
    }

    /** Shakes the device: a reading at rest, then one that rises fast enough for ShakeDetector. */
    private void shake() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Application.SENSOR_SERVICE);
        // The first reading is gravity alone, with magnitude 9.8. The second has magnitude about
        // 21.2, the square root of 15² + 15².
        float[][] readings = {{0, 0, 9.8f}, {15, 0, 15}};
        for (float[] reading : readings) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), reading).build());
        }
        System.out.println("runner: shook the device");
    }
}
