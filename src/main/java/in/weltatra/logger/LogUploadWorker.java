/*
 * WorkManager job, scheduled by EventLogger.scheduleUpload, that zips the CSV log in the app's
 * files directory and posts it as a multipart form. The constructor reads settings from the input
 * data and keeps the file-name defaults when a key is absent. doWork calls uploadZip, which calls
 * zipCsv. An existing zip is reused and only its CRC is read; otherwise the CSV is compressed into
 * a new zip and then deleted. A 200 response deletes the zip, any other code or an IO error asks
 * WorkManager to retry, and a missing CSV ends the run as a success.
 */
package in.weltatra.logger;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogUploadWorker extends Worker {

    /**
     * Decimal CRC-32 of the zipped CSV, set by zipCsv or readZipCrc and sent in two form fields.
     * It stays empty if neither could obtain it.
     */
    private String crc = "";
    private String csvName = "WeltaTraLog.csv";
    private String zipName = "WeltaTraLog.zip";
    private String apiUrl = "";
    private HashMap<String, String> headers;
    private HashMap<String, String> formData;

    private boolean enableTestNotif = false;

    /**
     * A new worker is built for each run, so these fields reflect the input data saved when the
     * work was enqueued.
     */
    public LogUploadWorker(Context context, WorkerParameters params) {
        super(context, params);
        if (params.getInputData().hasKeyWithValueOfType("key_api_url", String.class))
            apiUrl = params.getInputData().getString("key_api_url");
        if (params.getInputData().hasKeyWithValueOfType("key_csv_name", String.class))
            csvName = params.getInputData().getString("key_csv_name");
        if (params.getInputData().hasKeyWithValueOfType("key_zipped_csv_name", String.class))
            zipName = params.getInputData().getString("key_zipped_csv_name");
        if (params.getInputData().hasKeyWithValueOfType("key_enable_test_notif", Boolean.class))
            enableTestNotif = params.getInputData().getBoolean("key_enable_test_notif", false);
        if (params.getInputData().hasKeyWithValueOfType("key_api_header", String.class)) {
            String header = params.getInputData().getString("key_api_header");
            if (!TextUtils.isEmpty(header)) {
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                // An empty string, written when the scheduler had no map, leaves headers null.
                headers = new Gson().fromJson(header, type);
            }
        }
        if (params.getInputData().hasKeyWithValueOfType("key_api_form_data", String.class)) {
            String formData = params.getInputData().getString("key_api_form_data");
            if (!TextUtils.isEmpty(formData)) {
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                this.formData = new Gson().fromJson(formData, type);
            }
        }
    }

    /**
     * Takes the CRC of the last entry; a zip made by zipCsv holds a single entry, the CSV. If the
     * zip cannot be opened, crc stays empty.
     */
    private void readZipCrc() {
        ZipFile zipfile = null;
        try {
            File zipFile = new File(getApplicationContext().getFilesDir(), zipName);
            zipfile = new ZipFile(zipFile);
            Enumeration e = zipfile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                crc = String.valueOf(entry.getCrc());
            }
        } catch (IOException e) {
            System.out.println("Error opening zip file" + e);
        } finally {
            try {
                if (zipfile != null) {
                    zipfile.close();
                }
            } catch (IOException ioe) {
                System.out.println("Error while closing zip file" + ioe);
            }
        }
    }

    /**
     * Last path segment, e.g. "/data/files/WeltaTraLog.csv" gives "WeltaTraLog.csv"; a path ending in
     * "/" also yields its last non-empty segment because split drops trailing empty strings.
     */
    private String fileName(String absolutePath) {
        String[] arrName = absolutePath.split("/");
        // Only input made entirely of slashes, such as "/", gives length 0, because split drops
        // all the empty strings.
        if (arrName.length == 0) return "";
        return arrName[arrName.length - 1];
    }

    private Result uploadZip() {
        // Cleared before zipCsv sets it, so a CRC that could not be read is sent as empty.
        crc = "";
        if (zipCsv()) {

            File file = new File(getApplicationContext().getFilesDir(), zipName);
            MediaType mediaType = MediaType.get("application/zip");

            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Entries are removed from the map as they are added, so formData is empty for the
            // rest of this run.
            if (formData != null) {
                for (Iterator<Map.Entry<String, String>> it = formData.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    builder.addFormDataPart(entry.getKey().toString(), entry.getValue().toString());
                    it.remove();
                }
            }

            // Both times come from the zip's modified time, which zipCsv copied from the CSV, so
            // start and end are equal. TimeFormatter uses the device's default time zone.
            MultipartBody body = builder
                    .addFormDataPart("logStartTime", TimeFormatter.formatTime(file.lastModified(), "yyyy-MM-dd HH:mm:ss"))
                    .addFormDataPart("logEndTime", TimeFormatter.formatTime(file.lastModified(), "yyyy-MM-dd HH:mm:ss"))
                    .addFormDataPart("logCrc", crc)
                    .addFormDataPart("fileCrc", crc)
                    .addFormDataPart("logFileName", zipName)
                    .addFormDataPart("compression", zipName.substring(zipName.lastIndexOf(".")))
                    .addFormDataPart("file", file.getName().substring(0, file.getName().lastIndexOf(".")), RequestBody.create(mediaType, file))
                    .build();

            Request.Builder requestBuilder = new Request.Builder();
            if (headers != null) {
                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    requestBuilder.addHeader(entry.getKey().toString(), entry.getValue().toString());
                    it.remove();
                }
            }

            Request request = requestBuilder.url(apiUrl).post(body).build();

            Call call = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .writeTimeout(1, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.SECONDS)
                    .build()
                    .newCall(request);
            try (Response response = call.execute()) {
                // Only exactly 200 counts as success; any other code keeps the zip and retries.
                if (response.code() == 200) {
                    log("API Success : " + apiUrl);
                    // Deleting the zip lets the next run zip new CSV rows. While the zip exists,
                    // zipCsv resends that same file instead.
                    file.delete();
                    return Result.success();
                } else {
                    log("API Failure---" + apiUrl + " --- Response :" + response.code() + "::" + response.message());
                    return Result.retry();
                }
            } catch (IOException e) {
                e.printStackTrace();
                log("Failure due to " + e.getCause() + " : " + apiUrl);
                return Result.retry();
            }
        } else {
            // Neither a zip nor a CSV exists, so there is nothing to upload. Success lets the
            // periodic schedule continue without backoff.
            log("No Events present : " + apiUrl);
            return Result.success();
        }
    }

    @Override
    public Result doWork() {
        log("Event Worker Success");
        return uploadZip();
    }

    private void log(String msg) {
    }

    private boolean zipCsv() {
        try {
            File csvFile = new File(getApplicationContext().getFilesDir(), csvName);
            File zipFile = new File(getApplicationContext().getFilesDir(), zipName);
            if (zipFile.exists()) {//Previous upload failed, reuse the zipFile
                readZipCrc();
                return true;
            } else {
                // If neither file exists there is nothing to upload, and false is returned.
                if (csvFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(zipFile);
                    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
                    byte[] buffer = new byte[2048];
                    int count;

                    FileInputStream fin = new FileInputStream(csvFile);
                    BufferedInputStream origin = new BufferedInputStream(fin, 2048);
                    // The entry is named after the CSV's last path segment, so the archive holds
                    // one flat file.
                    ZipEntry entry = new ZipEntry(fileName(csvFile.getAbsolutePath()));
                    zos.putNextEntry(entry);

                    // The CRC is computed over the uncompressed bytes as they are read, the same
                    // data the zip entry's own CRC covers.
                    CRC32 crc32 = new CRC32();

                    while ((count = origin.read(buffer, 0, 2048)) != -1) {
                        zos.write(buffer, 0, count);
                        crc32.update(buffer, 0, count);
                    }
                    // Closing the zip stream finishes the archive and closes the file.
                    zos.close();
                    origin.close();
                    crc = String.valueOf(crc32.getValue());
                    // Keeps the CSV's time on the zip, so logStartTime and logEndTime reflect the
                    // log rather than the zipping.
                    zipFile.setLastModified(csvFile.lastModified());
                    // The CSV is removed only after the zip is complete. writeCsv then starts a
                    // fresh file with a header row.
                    if (csvFile.exists()) csvFile.delete();
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            // Any error returns false, so uploadZip takes its nothing-to-upload path.
            e.printStackTrace();
            return false;
        }
    }
}
