/*
 * A TextView whose typeface is Open Sans Regular, loaded once through the shared FontCache.
 */
package com.quadavan.custom.fonts;

import android.content.Context;
import android.widget.TextView;

/** TextView in Open Sans (Regular). */
public class TextViewOpenSansRegular extends TextView {

    public TextViewOpenSansRegular(Context context) {
        super(context);
        setTypeface(FontCache.get(context, FontCache.REGULAR));
    }
}
