package com.quadavan.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it; null when reading fails.
     */
    public static String readStream(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int read;
            // read returns -1 only at the end of the stream; each pass copies just the bytes read.
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding the whole buffer at once keeps multibyte characters whole when they are
            // split across two reads.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // Closed on success and on failure; a failing close is ignored and does not change the
            // result.
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
