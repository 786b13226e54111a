package com.quadavan.push.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a GIF stream into memory for GifDecoder.
 */
final class GifStreamReader {

    private GifStreamReader() {
    }

    /**
     * The whole stream, closed afterwards; the bytes read before an error (possibly none), which
     * GifDecoder then reports as undecodable.
     */
    static byte[] read(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Read 8 KB at a time; the whole GIF ends up in memory.
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Only logged; the bytes read so far are returned.
            e.printStackTrace();
        } finally {
            try {
                // Closed here in all cases, so callers cannot reuse the stream.
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        return out.toByteArray();
    }
}
