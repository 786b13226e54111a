/*
 * Downloads one URL into a file on whatever thread calls run, reporting to an optional
 * DownloadListener as it goes. The body is written to a sibling file named destPath plus ".tmp",
 * and only a complete body is moved to destPath. Any failure deletes the temp file and ends in
 * onDownloadError instead of onDownloadCompleted. The listener is read at each callback, so set it
 * before run starts.
 */
package com.quadavan.core.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file on the thread that runs it. The body goes to "destPath.tmp" first and
 * is renamed to destPath when complete, so a broken download never leaves a partial file there.
 */
public class FileDownloader implements Runnable {

    public interface DownloadListener {
        void onDownloadStarted(String url, boolean cancellable);

        void onDownloadProgress(String url, int downloaded, int contentLength);

        void onDownloadCompleted(String tempFilePath, String filePath);

        void onDownloadError(Exception exception);
    }

    private final String url;
    private final String destPath;
    private DownloadListener listener;

    public FileDownloader(String url, String destPath) {
        this.url = url;
        this.destPath = destPath;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Keeping the temp file beside the target keeps the final rename inside one directory.
        String tempPath = destPath + ".tmp";
        HttpURLConnection connection = null;
        try {
            if (listener != null) {
                listener.onDownloadStarted(url, false);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The 15 s connect limit and 30 s read limit make a stalled server fail instead of
            // blocking the thread forever.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // This is -1 when the server sends no length, so listeners must not divide by it
            // unguarded.
            int contentLength = connection.getContentLength();
            File tempFile = new File(tempPath);
            File parent = tempFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int downloaded = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (listener != null) {
                        // Called once per chunk with the running total, e.g. 8192, 16384, 20000
                        // for a 20000-byte body read in full buffers.
                        listener.onDownloadProgress(url, downloaded, contentLength);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            File destFile = new File(destPath);
            if (destFile.exists()) {
                destFile.delete();
            }
            if (!tempFile.renameTo(destFile)) {
                throw new IOException("cannot move " + tempPath + " to " + destPath);
            }
        } catch (Exception e) {
            // Removes any partial temp file so a later attempt starts clean.
            new File(tempPath).delete();
            if (listener != null) {
                listener.onDownloadError(e);
            }
            // Returning here means a failed download never also reports completion.
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after the finally block, so the connection is already closed when completion is
        // reported.
        if (listener != null) {
            listener.onDownloadCompleted(tempPath, destPath);
        }
    }
}
