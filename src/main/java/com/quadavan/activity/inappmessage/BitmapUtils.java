/*
 * Turns an installed app's icon into a Bitmap. An icon that already holds a bitmap is returned as
 * is; any other icon is drawn onto a new ARGB bitmap at its intrinsic size.
 */
package com.quadavan.activity.inappmessage;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    /**
     * The icon of an installed app as a bitmap; adaptive icons (API 26+) are drawn onto one.
     */
    public static class AppIcon {

        public static Bitmap getBitmap(PackageManager packageManager, String packageName)
                throws PackageManager.NameNotFoundException {
            // If the app is not installed, this throws NameNotFoundException to the caller.
            Drawable drawable = packageManager.getApplicationIcon(packageName);
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            // Drawables with no intrinsic size report -1. Clamping to 1 keeps createBitmap from
            // getting a zero or negative size, so a width of -1 becomes a bitmap 1 pixel wide.
            int width = Math.max(drawable.getIntrinsicWidth(), 1);
            int height = Math.max(drawable.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        }
    }
}
