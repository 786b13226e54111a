/*
 * Holds file helpers for an Android app: stream copying, recursive deletion, saving a Bitmap as
 * JPEG, and storing an ArrayList of Integer with Java object serialization in the app's private
 * files directory. Failures are mostly reported through a boolean or null result, or logged or
 * printed, and not thrown to the caller; copyStream is the only helper that passes IOException up.
 */
package com.quadavan.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {

    /**
     * Copies in 1024-byte chunks until read() returns -1 and returns the byte count. Neither
     * stream is closed, so the caller still owns both.
     */
    public static int copyStream(InputStream aInput, OutputStream aOutput) throws IOException {
        byte[] bytes = new byte[1024];
        int totalBytesReaded = 0;
        while (true) {
            int bytesReaded = aInput.read(bytes, 0, bytes.length);
            if (bytesReaded != -1) {
                aOutput.write(bytes, 0, bytesReaded);
                totalBytesReaded += bytesReaded;
            } else {
                return totalBytesReaded;
            }
        }

    }


    public static void deleteRecursive(File fileOrDirectory) {

        // Children are deleted before the directory itself, because File.delete() fails on a
        // non-empty directory.
        if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            // If the directory listing cannot be read, the method returns without trying to delete
            // the directory.
            if (files == null) {
                return;
            }
            for (File child : files) {
                deleteRecursive(child);
                com.quadavan.core.log.SdkLogger.debug("deleted file: " + fileOrDirectory.getName());
            }
        }
        // A failed delete is only logged with a FileNotFoundException built for the message;
        // nothing is thrown.
        if (!fileOrDirectory.delete()) {
            com.quadavan.core.log.SdkLogger.error("Failed to delete file:",
                    new FileNotFoundException("Failed to delete file: " + fileOrDirectory));
        }
    }

    public static void saveBitmap(String externalStoragePath, Bitmap bm) {
        try {
            // The parent directory is everything before the last separator and is created first. A
            // path with no separator is logged and nothing is written.
            int lastIndex = externalStoragePath.lastIndexOf(File.separator);
            if (lastIndex != -1) {

                String pathString = externalStoragePath.substring(0, lastIndex);
                File directoryF = new File(pathString);
                if (!directoryF.exists() || !directoryF.isDirectory()) {
                    directoryF.mkdirs();
                }

                FileOutputStream out = new FileOutputStream(externalStoragePath);
                // Writes JPEG at quality 90 and overwrites any existing file at that path; any
                // exception is printed and swallowed.
                bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } else {
                BKUtilLogger.showErrorLog("bk_test",
                        "File doesn't exists with given externalStoratePath :" + externalStoragePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteFile(Context context, String filename) {
        File file = new File(context.getFilesDir(), filename);
        // Paths are resolved under the app's internal files directory. A missing file gives false
        // without an attempt to delete.
        return file.exists() && file.delete();
    }

    public static boolean deleteFileInDir(Context context, String dirName, String filename) {
        File dir = new File(context.getFilesDir(), dirName);
        File file = new File(dir, filename);
        return file.exists() && file.delete();
    }

    public static boolean saveIntegerList(Context context, String filename,
                                          ArrayList<Integer> integerList) {
        try {
            FileOutputStream fileOutStream = null;
            ObjectOutputStream objectOut = null;
            // MODE_PRIVATE replaces any existing file with this name. The whole list is written as
            // one serialized object, which loadIntegerList reads back.
            fileOutStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOutStream);
            objectOut.writeObject(integerList);
            objectOut.close();
            fileOutStream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static ArrayList<Integer> loadIntegerList(Context context, String filename) {
        ArrayList<Integer> integerList = null;
        try {
            FileInputStream fileInStream = null;
            ObjectInputStream objectIn = null;
            fileInStream = context.openFileInput(filename);
            objectIn = new ObjectInputStream(fileInStream);
            // Unchecked cast: a file holding some other serialized type will not fail here but
            // later, when elements are used as Integer.
            integerList = (ArrayList<Integer>) objectIn.readObject();
            objectIn.close();
            fileInStream.close();
            return integerList;
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Reached for a missing file, a read or format error, or an unknown class; each gives
        // null.
        return null;
    }
}
