/*
 * An EditText whose typeface is Open Sans Regular, loaded once through the shared FontCache.
 */
package com.quadavan.custom.fonts;

import android.content.Context;
import android.widget.EditText;

/** EditText in Open Sans (Regular). */
public class EditTextOpenSansRegular extends EditText {

    public EditTextOpenSansRegular(Context context) {
        super(context);
        setTypeface(FontCache.get(context, FontCache.REGULAR));
    }
}
