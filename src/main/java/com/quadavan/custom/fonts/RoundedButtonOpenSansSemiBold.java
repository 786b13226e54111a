/*
 * A SemiBold button whose background colour is always drawn as a rounded rectangle instead of a
 * flat fill.
 */
package com.quadavan.custom.fonts;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * ButtonOpenSansSemiBold with rounded corners: a background colour set later keeps the rounded
 * shape.
 */
public class RoundedButtonOpenSansSemiBold extends ButtonOpenSansSemiBold {

    private final float cornerRadius;

    public RoundedButtonOpenSansSemiBold(Context context) {
        super(context);
        // The radius is 24 dp in pixels, e.g. 48 px at density 2.
        cornerRadius = 24 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setBackgroundColor(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(cornerRadius);
        shape.setColor(color);
        setBackground(shape);
    }
}
