/*
 * Entry point of an event logger. A single process-wide instance takes events and routes each one
 * by PushMechanism, either to an immediate multipart POST or to the SQLite queue in EventDatabase.
 * Both paths run on a shared thread pool. Queued events go out as one JSON batch built from every
 * stored row once at least two rows exist, and the rows are deleted only after a 2xx response. The
 * class also appends JsonObject rows to a CSV file in app storage and schedules LogUploadWorker
 * through WorkManager to zip and upload that file periodically. getInstance must run first,
 * because it creates the static executor and database that the other methods use.
 */
package in.weltatra.logger;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EventLogger {

    /**
     * Created lazily by getInstance. Its constructor also assigns the static executor and
     * database.
     */
    private static EventLogger instance;
    private Context context;

    /**
     * Static, so the value from the most recent getInstance call wins. scheduleUpload copies it
     * into the worker's input data.
     */
    private static boolean enableTestNotif;
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms. Any non-zero interval passed to scheduleUpload replaces
     * it, and the new value is kept for later calls.
     */
    private static long flushIntervalMillis = 3 * 60 * 60 * 1000; // default 3 hours

    /**
     * Sets up the static executor and database used by both instance and static methods. The
     * Context is kept for file and WorkManager access.
     */
    private EventLogger(Context context) {
        this.context = context;
        createExecutor();
        initDatabase(context);
    }

    /**
     * Adds each map entry as a text form part and removes it from the map, so the caller's
     * formData is empty afterwards. A null map adds no parts.
     */
    private static MultipartBody.Builder buildFormBody(HashMap<String, String> formData) {
        MultipartBody.Builder bld = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (formData != null) {
            for (Iterator<Map.Entry<String, String>> it = formData.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                bld.addFormDataPart(entry.getKey().toString(), entry.getValue().toString());
                it.remove();
            }
        }
        return bld;
    }

    /**
     * Public API for logging an event.
     * Saves event into SQLite DB; a flush posts the batch on the calling thread.
     */
    public synchronized void saveEvent(String eventData, String apiUrl, HashMap<String, String> headers, HashMap<String, String> fields, String eventName) {
        database.insertEvent(eventData, apiUrl, headers, fields, eventName);
        // This call's fields, headers and apiUrl are used for the whole batch, including rows
        // stored by earlier calls.
        flushIfNeeded(fields, headers, apiUrl);
    }

    /**
     * Checks if database has enough events to flush.
     */
    private synchronized void flushIfNeeded(HashMap<String, String> fields, HashMap<String, String> headers, String apiUrl) {
        int count = database.getEventCount();
        // Example: the first event gives count 1, so nothing is sent. The second gives 2, and both
        // rows go in one request. If that send fails, the rows stay, and each later event retries
        // with the larger batch.
        if (count >= 2) {
            Request request = buildRequest(fields, headers, apiUrl);
            // Rows are deleted only once the server took the batch; saveEvent's lock keeps other
            // threads from storing events between reading and deleting, or from using the
            // database while another closes it.
            if (send(request)) database.deleteAll();
        }
    }

    /**
     * Builds a request with all events.
     */
    private static Request buildRequest(HashMap<String, String> fields, HashMap<String, String> headers, String apiUrl) {
        // Any error, including missing fields, returns null; nothing is sent and the rows stay.
        try {
            ArrayList<EventEntry> eventEntries = database.getAllEvents();
            // Absent keys give null, which Gson leaves out of the JSON by default. Only a null
            // fields map throws here.
            String publisher = fields.get("publisher");
            String userId = fields.get("userId");

            EventPayload payload = new EventPayload(publisher, userId, eventEntries);

            Gson gson = new GsonBuilder().create();
            // Given the SerializedName keys, the body looks like
            // {"a":publisher,"b":userId,"c":[{"a":name,"b":json},...]}.
            String jsonPayload = gson.toJsonTree(payload).toString();
            Request.Builder rq = new Request.Builder();

            RequestBody body = RequestBody.create(
                    MediaType.get("application/json; charset=utf-8"),
                    jsonPayload
            );
            Log.e("DB DATA", jsonPayload);

            // An exception from building the headers or an invalid URL also lands in the catch
            // below.
            return rq.url(apiUrl)
                    .headers(toHeaders(headers))
                    .post(body)
                    .build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends a multipart request immediately (not via DB queue).
     */
    public void sendImmediate(String eventData, String apiUrl, HashMap<String, String> headers, HashMap<String, String> formData, String eventName) {
        // buildFormBody empties formData. eventName and eventData are added after its parts.
        MultipartBody body = buildFormBody(formData)
                .addFormDataPart("eventName", eventName)
                .addFormDataPart("eventData", eventData)
                .build();

        Request.Builder builder = new Request.Builder();
        builder.url(apiUrl)
                .headers(toHeaders(headers))
                .post(body);

        Request rq = builder.build();
        // Sent asynchronously on OkHttp's threads. The result is only logged; nothing is stored or
        // retried.
        enqueue(rq);
    }

    /**
     * Builds a new client per request, with a 2 s connect limit and 1 s read and write limits. A
     * slower server counts as a failed send, so queued rows stay for the next flush.
     */
    private static OkHttpClient flushClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(1, TimeUnit.SECONDS)
                .readTimeout(1, TimeUnit.SECONDS)
                .build();
    }

    private static void enqueue(Request rq) {
        if (rq == null) return;

        try {
            Call call = flushClient().newCall(rq);

            // Callbacks run on OkHttp's dispatcher threads. The response is closed to release its
            // connection.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("Flush Failed", e.toString());
                }

                @Override
                public void onResponse(Call call, Response rs) {
                    Log.e("Flush Success", rs.toString());
                    rs.close();
                }
            });
        } catch (Exception ignored) {
        }
    }

    private static boolean send(Request rq) {
        if (rq == null) return false;

        // A blocking call on the caller's thread, which is a pool thread for queued events.
        // Try-with-resources closes the response, and only a 2xx code counts as success.
        try (Response rs = flushClient().newCall(rq).execute()) {
            Log.e("Flush Success", rs.toString());
            return rs.isSuccessful();
        } catch (Exception e) {
            Log.e("Flush Failed", e.toString());
            return false;
        }
    }

    private static ThreadPoolExecutor executor;

    private static ThreadPoolExecutor createExecutor() {
        // The pool is built with 10 fixed threads, then core is lowered to 5 while the maximum
        // stays 10. Because newFixedThreadPool uses an unbounded queue, extra tasks wait in the
        // queue and at most five run at once.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
        executor.setCorePoolSize(5);
        executor.setMaximumPoolSize(10);
        return executor;
    }

    private static Headers toHeaders(HashMap<String, String> headers) {
        return Headers.of(headers);
    }

    public static EventLogger getInstance(Context context, boolean enableTestNotif) {
        // Only the first caller's Context is kept. Each call still overwrites enableTestNotif.
        if (instance == null) instance = new EventLogger(context);
        EventLogger.enableTestNotif = enableTestNotif;
        return instance;
    }

    private void logEventNow(String eventData, String apiUrl, HashMap<String, String> headers, HashMap<String, String> fields, String eventName) {
        saveEvent(eventData, apiUrl, headers, fields, eventName);
    }

    public void logByMechanism(String eventData, String apiUrl,
                               HashMap<String, String> headers,
                               HashMap<String, String> fields,
                               String eventName, PushMechanism pushMechanism) throws Exception {
        // A null pushMechanism throws NullPointerException from the switch itself.
        switch (pushMechanism) {
            case SINGLE_EVENT:
                // The log line runs right after submission, before the event has been sent.
                submitSingle(eventData, apiUrl, headers, fields, eventName);
                Log.e("SINGLE_EVENT", eventName);
                break;
            case MULTIPLE_EVENT:
                // queued/batch logging
                submitMultiple(eventData, apiUrl, headers, fields, eventName);
                Log.e("MULTIPLE_EVENT", eventName);
                break;
            default:
                throw new Exception("Invalid Push Mechanism Type");
        }
    }

    public void submitMultiple(final String eventData, final String apiUrl,
                               final HashMap<String, String> headers,
                               final HashMap<String, String> fields,
                               final String eventName) {
        // Runs saveEvent on a pool thread, where the blocking flush may happen. The Future from
        // submit is discarded, so exceptions thrown in the task are not reported.
        executor.submit(() -> logEventNow(eventData, apiUrl, headers, fields, eventName));
    }

    public void submitSingle(final String eventData, final String apiUrl,
                             final HashMap<String, String> headers,
                             final HashMap<String, String> fields,
                             final String eventName) {
        executor.submit(() -> sendImmediate(eventData, apiUrl, headers, fields, eventName));
    }

    // --------------------- FILE WRITER -----------------------

    public boolean writeCsv(String fileName, JsonObject data) {
        // Rewrites the file with its old rows, or with a header row of data's keys if the file is
        // new, then appends one row of data's values in key order. Returns false when there is no
        // Context or a reader or writer could not be opened.
        if (context == null) return false;
        File file = new File(context.getFilesDir(), fileName);
        CSVWriter csvWriter = null;
        CSVReader csvReader = null;
        try {
            if (file.exists()) {
                csvReader = new CSVReader(new FileReader(file));
            }

            // All existing rows are read before the FileWriter below truncates the file, so they
            // can be written back.
            List<String[]> resultData = csvReader != null ? csvReader.readAll() : null;
            csvWriter = new CSVWriter(new FileWriter(file), ',', CSVWriter.DEFAULT_QUOTE_CHARACTER,
                    CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END);
            // For a new file this makes csvReader non-null, which the append step below requires.
            if (csvReader == null) csvReader = new CSVReader(new FileReader(file));

            if (resultData == null) {
                // The header is written only on the first call. Later rows are matched to columns
                // by position, so data should keep the same keys in the same order.
                csvWriter.writeNext(data.keySet().toArray(new String[data.keySet().size()]));
            } else {
                csvWriter.writeAll(resultData);
            }
        } catch (IOException | CsvException e) {
            e.printStackTrace();
        }

        if (csvWriter != null && csvReader != null && file.exists()) {
            String[] strings = new String[data.keySet().size()];
            int count = 0;
            for (Iterator it = data.keySet().iterator(); it.hasNext(); ) {
                String recordName = (String) it.next();
                // Each value must be a JSON primitive, because getAsString throws for objects and
                // arrays.
                strings[count] = data.get(recordName).getAsString();
                count++;
            }
            csvWriter.writeNext(strings);
            try {
                // Closing flushes the buffered rows to disk; until then the file is not complete.
                csvWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    // --------------------- WORK MANAGER -----------------------

    public void scheduleUpload(String workTag,
                               long flushInterval,
                               String apiUrl,
                               String csvName,
                               String zipCsv,
                               HashMap<String, String> header,
                               HashMap<String, String> formData
    ) throws IOException {
        // Only checks that a dot is present: "log.csv" passes and "log" throws. The zip name's
        // text from its last dot becomes the worker's compression field.
        if (!csvName.contains(".")) throw new IOException("Csv File name must contain file extension!!");
        else if (!zipCsv.contains("."))
            throw new IOException("Csv Zip File name must contain file extension!!");
        // Passing 0 keeps the current interval. WorkManager raises periodic intervals below its
        // 15-minute minimum.
        if (flushInterval != 0) flushIntervalMillis = flushInterval;

        Data.Builder data = new Data.Builder();
        data.putString("key_api_url", apiUrl);
        data.putString("key_csv_name", csvName);
        data.putString("key_zipped_csv_name", zipCsv);
        // Maps travel as JSON strings because WorkManager Data holds only primitives and strings.
        // An empty string tells the worker there is no map.
        data.putString("key_api_header", header == null ? "" : new Gson().toJson(header));
        data.putString("key_api_form_data", formData == null ? "" : new Gson().toJson(formData));
        data.putBoolean("key_enable_test_notif", enableTestNotif);

        Constraints workConstraint = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(LogUploadWorker.class, flushIntervalMillis, TimeUnit.MILLISECONDS)
                .addTag(workTag)
                .setInputData(data.build())
                .setConstraints(workConstraint)
                .build();

        // KEEP leaves any existing work with this tag untouched. A new interval, URL or set of
        // headers therefore takes effect only after that work is cancelled.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(workTag, ExistingPeriodicWorkPolicy.KEEP, work);
    }

    // --------------------- SQLITE DATABASE -----------------------

    private static EventDatabase database;

    /**
     * Called from the constructor. Until then database is null, so static helpers such as
     * buildRequest rely on getInstance having run.
     */
    private static EventDatabase initDatabase(Context context) {
        database = new EventDatabase(context);
        return database;
    }
}
