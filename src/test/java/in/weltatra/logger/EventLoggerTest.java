/*
 * Tests EventLogger and LogUploadWorker under Robolectric against a local MockWebServer that
 * stands in for the event and upload endpoints. Each test starts from a newly built logger
 * singleton, logs events or writes CSV rows, and then checks what reaches the server or the app's
 * files folder. The batch tests wait on takeRequest with timeouts, so a missing post shows up as a
 * null request rather than as a hang. The worker tests call doWork directly with hand-built
 * parameters, so each upload attempt runs on the test thread and the tests can check the files
 * right after it.
 */
package in.weltatra.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own server, and its
     * own port and response queue.
     */
    private final MockWebServer server = new MockWebServer();
    private Context context;
    private EventLogger logger;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
        // Clears the static singleton through reflection so that getInstance builds a new logger;
        // without this, events stored in one test could be sent in a later one.
        Field instance = EventLogger.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        logger = EventLogger.getInstance(context, false);
    }

    @After
    public void tearDown() throws Exception {
        // Frees the port so a server left running cannot answer the next test.
        server.shutdown();
    }

    /**
     * Reads the arguments as key, value pairs: map("a", "1", "b", "2") gives {a=1, b=2}, and no
     * arguments give an empty map. An odd count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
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
        // takeRequest returns null when nothing arrives within the timeout, so this checks that
        // one event alone is not posted.
        assertNull("one stored event is below the threshold", server.takeRequest(1, TimeUnit.SECONDS));
        logger.logByMechanism("{\"b\":2}", url, map("X-Key", "k"), map("publisher", "pub", "userId", "u1"), "second", PushMechanism.MULTIPLE_EVENT);

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("k", request.getHeader("X-Key"));
        String body = request.getBody().readUtf8();
        // The body must carry both event names and both field values, so both stored events went
        // out in one request.
        assertTrue(body, body.contains("\"pub\"") && body.contains("\"u1\"") && body.contains("first") && body.contains("second"));
    }

    @Test
    public void storedEventsStayUntilABatchIsDelivered() throws Exception {
        String url = server.url("/batch").toString();
        logger.logByMechanism("{}", url, map(), null, "one", PushMechanism.MULTIPLE_EVENT);
        logger.logByMechanism("{}", url, map(), null, "two", PushMechanism.MULTIPLE_EVENT);
        // Both events were logged with null fields, so nothing may be posted yet, even with two
        // events stored.
        assertNull("no batch without its fields", server.takeRequest(1, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setResponseCode(500));
        logger.logByMechanism("{}", url, map(), map("publisher", "pub", "userId", "u1"), "three", PushMechanism.MULTIPLE_EVENT);
        // This attempt gets the 500 queued above. The next batch must still contain "one" to
        // "three", so a failed post must keep the stored events.
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        server.enqueue(new MockResponse());
        logger.logByMechanism("{}", url, map(), map("publisher", "pub", "userId", "u1"), "four", PushMechanism.MULTIPLE_EVENT);

        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        for (String name : new String[]{"one", "two", "three", "four"}) assertTrue(body, body.contains("\"" + name + "\""));
    }

    @Test
    public void manyEventsLoggedAtOnceAreAllDelivered() throws Exception {
        // Answers every request with 200, unlike the default queue, which needs one enqueued reply
        // per request; the number of batches for 30 events is not fixed.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        String url = server.url("/batch").toString();
        for (int i = 0; i < 30; i++) {
            logger.logByMechanism("{}", url, map(), map("publisher", "pub", "userId", "u1"), "e" + i, PushMechanism.MULTIPLE_EVENT);
        }
        Set<String> delivered = new HashSet<>();
        // Collects names over as many requests as arrive. It stops once all 30 are seen or once no
        // request comes within 10 seconds.
        for (RecordedRequest request; delivered.size() < 30 && (request = server.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            // The quotes in the pattern match whole names, so "e1" is not found inside "e12". The
            // set drops names that were sent twice.
            Matcher names = Pattern.compile("\"(e\\d+)\"").matcher(request.getBody().readUtf8());
            while (names.find()) delivered.add(names.group(1));
        }
        assertEquals(30, delivered.size());
    }

    @Test
    public void singleEventIsPostedAtOnceAsMultipart() throws Exception {
        server.enqueue(new MockResponse());
        // With SINGLE_EVENT, one event is enough to trigger a post, unlike the batch tests.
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
        // addProperty replaces the value of the existing key and keeps the key order, so the
        // second row is "stop","10".
        row.addProperty("event", "stop");
        assertTrue(logger.writeCsv("log.csv", row));

        List<String> lines = Files.readAllLines(new File(context.getFilesDir(), "log.csv").toPath(), StandardCharsets.UTF_8);
        // A header line plus two rows: the header must be written only once, and every value must
        // be quoted.
        assertEquals(3, lines.size());
        assertEquals("\"event\",\"time\"", lines.get(0));
        assertEquals("\"stop\",\"10\"", lines.get(2));
    }

    @Test
    public void scheduleUploadEnqueuesTheWorkerWithoutAStoragePermission() throws Exception {
        com.quadavan.SdkHost.initWorkManager(context);
        logger.scheduleUpload("upload", 0, server.url("/zip").toString(), "log.csv", "log.zip", null, null);

        // The unique work name is the first argument given to scheduleUpload.
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("upload").get(10, TimeUnit.SECONDS);
        assertEquals(1, infos.size());
        // WorkRequest builders tag each request with its worker class name.
        assertTrue(infos.get(0).getTags().contains(LogUploadWorker.class.getName()));
    }

    private ListenableWorker.Result runWorker() {
        Data input = new Data.Builder()
                .putString("key_api_url", server.url("/zip").toString())
                .putString("key_csv_name", "log.csv")
                .putString("key_zipped_csv_name", "log.zip")
                .putString("key_api_header", "{\"X-Key\":\"k\"}")
                .build();
        // The Runnable::run executor runs the worker's tasks inline. The input keys are the ones
        // the worker reads, and the header is passed as a JSON string.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        return new LogUploadWorker(context, params).doWork();
    }

    @Test
    public void workerZipsTheCsvAndDeletesTheZipOnlyOn200() throws Exception {
        Files.write(new File(context.getFilesDir(), "log.csv").toPath(), "\"event\"\n\"start\"\n".getBytes(StandardCharsets.UTF_8));
        File zip = new File(context.getFilesDir(), "log.zip");

        server.enqueue(new MockResponse().setResponseCode(500));
        // The CSV is zipped and deleted before the upload, so the retry keeps only the zip.
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        assertTrue("a failed upload keeps the zip", zip.exists());
        assertFalse(new File(context.getFilesDir(), "log.csv").exists());

        server.enqueue(new MockResponse());
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertFalse(zip.exists());
        // Throws away the failed attempt so that the next request is the successful upload.
        server.takeRequest();
        RecordedRequest upload = server.takeRequest();
        assertEquals("k", upload.getHeader("X-Key"));
        String body = upload.getBody().readUtf8();
        assertTrue(body.contains("name=\"logFileName\"") && body.contains("log.zip") && body.contains("name=\"file\""));

        // Neither the CSV nor the zip is left, and no reply is queued, so this run must finish
        // without an upload.
        assertEquals("nothing to send counts as done", ListenableWorker.Result.success(), runWorker());
    }
}
