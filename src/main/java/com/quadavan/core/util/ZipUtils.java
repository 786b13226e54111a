package com.quadavan.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Extracts every entry of the zip into destDir (created when missing) and closes the stream.
     */
    public static void unzip(ZipInputStream zipInputStream, String destDir) throws IOException {
        // destDir itself is only created by the parent mkdirs of a file entry, or by a directory
        // entry.
        File root = new File(destDir);
        byte[] buffer = new byte[8192];
        try {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are made for every file, since a zip may list a file before its
                // directory entry, or without one.
                target.getParentFile().mkdirs();
                // An existing file of the same name is overwritten.
                OutputStream out = new FileOutputStream(target);
                try {
                    int read;
                    // On a ZipInputStream, -1 marks the end of the current entry, not of the whole
                    // zip.
                    while ((read = zipInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            // Closed even when an entry fails to write, in which case the exception still
            // propagates.
            zipInputStream.close();
        }
    }
}
