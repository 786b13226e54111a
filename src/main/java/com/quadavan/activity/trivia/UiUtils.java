/*
 * View helpers that convert density-independent pixels to pixels with the device's display metrics
 * and load an image URL into an ImageView through Glide.
 */
package com.quadavan.activity.trivia;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class UiUtils {

    public static float dpToPx(int dps, Context context) {

        // Example: 16 dp on a screen with density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps,
                context.getResources().getDisplayMetrics());
    }

    public static void loadImage(Context context, String url, ImageView target) {
        Glide.with(context).
                load(Uri.parse(url)).
                into(target);
    }
}
