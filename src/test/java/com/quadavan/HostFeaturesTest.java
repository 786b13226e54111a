/*
 * Robolectric tests that start the SDK through SdkHost against a backend and check three host
 * features. An accelerometer shake asks for the shake campaign exactly once. The default
 * uncaught-exception handler is installed, or left out when the "bkExceptionHandler" launch option
 * is false, and it turns a crash into an event. A last known GPS fix is stored in preferences and
 * sent with later events. Event checks force an immediate dispatch and then search everything the
 * backend has received.
 */
package com.quadavan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.quadavan.crash.BKCrashAnalyser;
import com.quadavan.shake.ShakeDetector;
import com.quadavan.utils.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/** Shake to open a campaign, crash capture, location in the events. */
@RunWith(RobolectricTestRunner.class)
public class HostFeaturesTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own host.
     */
    private final SdkHost host = new SdkHost();

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so no test leaves its host running for the
        // next one.
        host.stop();
    }

    /**
     * Asks the SDK to send its queued events now and waits up to 10 for the completion callback.
     * It then does a plain substring search over the text of all events the backend holds, so
     * "38.72" matches wherever it appears in any field.
     */
    private boolean dispatchedEventContains(String text) {
        List<Boolean> done = new ArrayList<>();
        QuadaVan.getBKInstance().dispatchNow(host.app, true, done::add);
        // The runUntil result is ignored, so a dispatch that never completes is not reported here;
        // the search below then sees only what arrived in time.
        host.runUntil(() -> !done.isEmpty(), 10);
        return host.backend.events.toString().contains(text);
    }

    @Test
    public void shakeRequestsTheShakeCampaign() throws Exception {
        assertTrue(host.withBackend().start());
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the ShakeDetector is created, so it already exists whenever
        // the detector looks for an accelerometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        new ShakeDetector(host.app);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device at rest has only gravity on z (0, 0, 9.8), and this must not count as a shake;
        // the short run lets any resulting work finish before the negative check.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        host.runUntil(() -> false, 1);
        assertFalse(host.calls.toString(), host.has("onActivity"));
        // The reading (15, 0, 15) has a magnitude of sqrt(450), about 21.2, more than twice
        // gravity. Either an SDK callback or a started screen is accepted as proof of the request.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{15, 0, 15}).build());
        host.runUntil(() -> host.has("onActivity") || shadowOf(host.app).peekNextStartedActivity() != null, 10);
        assertTrue(host.calls.toString(), host.has("onActivity") || shadowOf(host.app).peekNextStartedActivity() != null);
        // the device is held at the same reading: that shake has been answered, no new request
        // (a second one would find the campaign shown and report an error to the host)
        shadowOf(host.app).clearNextStartedActivities();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{15, 0, 15}).build());
        host.runUntil(() -> false, 2);
        // No new screen is started, and no error reaches the host.
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        assertFalse(host.calls.toString(), host.has("onActivityError"));
    }

    @Test
    public void crashIsRecordedAsAnEventWhenAllowed() throws Exception {
        assertTrue(host.withBackend().start());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof BKCrashAnalyser);
        handler.uncaughtException(new Thread("worker"), new IllegalStateException("broken-cart"));
        assertTrue(dispatchedEventContains("broken-cart"));
    }

    @Test
    public void crashHandlerStaysOutWhenTheOptionSaysSo() throws Exception {
        Bundle options = SdkHost.launchOptions();
        options.putBoolean("bkExceptionHandler", false);
        assertTrue(host.withBackend().start(host.backend.baseUrl(), options));
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof BKCrashAnalyser);
    }

    @Test
    public void locationIsFetchedAndReachesTheEvents() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.72);
        here.setLongitude(-9.14);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Bundle options = SdkHost.launchOptions();
        options.putBoolean("bkFetchLocation", true);
        assertTrue(host.withBackend().start(host.backend.baseUrl(), options));
        AppPreferences preferences = AppPreferences.getInstance(host.app);
        assertTrue(host.runUntil(() -> preferences.getString("USER_Location", "").startsWith("38.72;-9.14;"), 10));
        BKSdk.startEvent(BKProperties.BKEventType.BK_EVENT_CUSTOM, 8, null, false);
        assertTrue(dispatchedEventContains("38.72"));
    }
}
