/*
 * A Button whose typeface is Open Sans SemiBold, loaded once through the shared FontCache.
 */
package com.quadavan.custom.fonts;

import android.content.Context;
import android.widget.Button;

/** Button in Open Sans (SemiBold). */
public class ButtonOpenSansSemiBold extends Button {

    public ButtonOpenSansSemiBold(Context context) {
        super(context);
        setTypeface(FontCache.get(context, FontCache.SEMI_BOLD));
    }
}
