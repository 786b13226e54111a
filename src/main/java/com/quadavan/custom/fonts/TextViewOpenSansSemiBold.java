/*
 * A TextView whose typeface is Open Sans SemiBold, loaded once through the shared FontCache.
 */
package com.quadavan.custom.fonts;

import android.content.Context;
import android.widget.TextView;

/** TextView in Open Sans (SemiBold). */
public class TextViewOpenSansSemiBold extends TextView {

    public TextViewOpenSansSemiBold(Context context) {
        super(context);
        setTypeface(FontCache.get(context, FontCache.SEMI_BOLD));
    }
}
