package in.weltatra.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

    private final MockWebServer server = new MockWebServer();
    private Context context;
    private EventLogger logger;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
        Field instance = EventLogger.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        logger = EventLogger.getInstance(context, false);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static HashMap<String, String> map(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    @Test
    public void batchedEventsArePostedAsOneJsonBatchAtTheThreshold() throws Exception {
        server.enqueue(new MockResponse());
        String url = server.url("/batch").toString();
        logger.logByMechanism("{\"a\":1}", url, map("X-Key", "k"), map("publisher", "pub", "userId", "u1"), "first", PushMechanism.MULTIPLE_EVENT);
        assertNull("one stored event is below the threshold", server.takeRequest(1, TimeUnit.SECONDS));
        logger.logByMechanism("{\"b\":2}", url, map("X-Key", "k"), map("publisher", "pub", "userId", "u1"), "second", PushMechanism.MULTIPLE_EVENT);

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("k", request.getHeader("X-Key"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("\"pub\"") && body.contains("\"u1\"") && body.contains("first") && body.contains("second"));
    }

    @Test
    public void singleEventIsPostedAtOnceAsMultipart() throws Exception {
        server.enqueue(new MockResponse());
        logger.logByMechanism("{\"c\":3}", server.url("/single").toString(), map(), map("publisher", "pub"), "opened", PushMechanism.SINGLE_EVENT);

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("opened") && body.contains("{\"c\":3}") && body.contains("pub"));
    }

    @Test
    public void csvRowsAreAppendedUnderOneHeader() throws Exception {
        JsonObject row = new JsonObject();
        row.addProperty("event", "start");
        row.addProperty("time", "10");
        assertTrue(logger.writeCsv("log.csv", row));
        row.addProperty("event", "stop");
        assertTrue(logger.writeCsv("log.csv", row));

        List<String> lines = Files.readAllLines(new File(context.getFilesDir(), "log.csv").toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertEquals("\"event\",\"time\"", lines.get(0));
        assertEquals("\"stop\",\"10\"", lines.get(2));
    }

    @Test
    public void scheduleUploadNeedsTheStoragePermissionThenEnqueuesTheWorker() throws Exception {
        try {
            logger.scheduleUpload("upload", 0, "http://localhost/", "log.csv", "log.zip", null, null);
            throw new AssertionError("scheduled without the permission");
        } catch (SecurityException expected) {
        }
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com.quadavan.SdkHost.initWorkManager(context);
        logger.scheduleUpload("upload", 0, server.url("/zip").toString(), "log.csv", "log.zip", null, null);

        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("upload").get(10, TimeUnit.SECONDS);
        assertEquals(1, infos.size());
        assertTrue(infos.get(0).getTags().contains(LogUploadWorker.class.getName()));
    }

    private ListenableWorker.Result runWorker() {
        Data input = new Data.Builder()
                .putString("key_api_url", server.url("/zip").toString())
                .putString("key_csv_name", "log.csv")
                .putString("key_zipped_csv_name", "log.zip")
                .putString("key_api_header", "{\"X-Key\":\"k\"}")
                .build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        return new LogUploadWorker(context, params).doWork();
    }

    @Test
    public void workerZipsTheCsvAndDeletesTheZipOnlyOn200() throws Exception {
        Files.write(new File(context.getFilesDir(), "log.csv").toPath(), "\"event\"\n\"start\"\n".getBytes(StandardCharsets.UTF_8));
        File zip = new File(context.getFilesDir(), "log.zip");

        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        assertTrue("a failed upload keeps the zip", zip.exists());
        assertFalse(new File(context.getFilesDir(), "log.csv").exists());

        server.enqueue(new MockResponse());
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertFalse(zip.exists());
        server.takeRequest();
        RecordedRequest upload = server.takeRequest();
        assertEquals("k", upload.getHeader("X-Key"));
        String body = upload.getBody().readUtf8();
        assertTrue(body.contains("name=\"logFileName\"") && body.contains("log.zip") && body.contains("name=\"file\""));

        assertEquals("nothing to send counts as done", ListenableWorker.Result.success(), runWorker());
    }
}
