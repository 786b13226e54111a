/*
 * Caches Typefaces by asset path, so each font file is loaded from the app's assets only the first
 * time it is requested.
 */
package com.quadavan.custom.fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font asset once (fonts/OpenSans-*.ttf) and hands out the same Typeface after that.
 */
final class FontCache {
    static final String REGULAR = "fonts/OpenSans-Regular.ttf";
    static final String SEMI_BOLD = "fonts/OpenSans-SemiBold.ttf";

    private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    private FontCache() {
    }

    /**
     * The method is synchronized so that views built on different threads see one map and load a
     * font once. A missing asset fails inside createFromAsset, and nothing is cached then.
     */
    static synchronized Typeface get(Context context, String asset) {
        Typeface typeface = fonts.get(asset);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), asset);
            fonts.put(asset, typeface);
        }
        return typeface;
    }
}
