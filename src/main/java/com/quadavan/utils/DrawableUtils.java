/*
 * Builds a two-state StateListDrawable for option rows. The checked and default images come from
 * the host's uiPreferences for the given activity type when both bitmaps are supplied. Otherwise
 * they are a drawn square (checkbox) or circle (radio) with a grey border. Multi-select rows
 * always ask the preferences as a survey, while single-select rows pass their own activity type.
 */
package com.quadavan.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.activitymanager.BKActivityTypes;

/**
 * Checkbox (multiple choice) and radio (single choice) button drawables for option rows: a checked
 * and a default state, from the host's UI preferences when it gives bitmaps, else drawn shapes.
 */
public class DrawableUtils {

    public static StateListDrawable createMultiSelectDrawable(Context context, boolean isCheckBox) {
        return createSelectDrawable(context, isCheckBox, BKActivityTypes.ACTIVITY_SURVEY);
    }

    public static StateListDrawable createSingleSelectDrawable(Context context, boolean isCheckBox,
                                                               BKActivityTypes activityType) {
        return createSelectDrawable(context, isCheckBox, activityType);
    }

    private static StateListDrawable createSelectDrawable(Context context, boolean isCheckBox,
                                                          BKActivityTypes activityType) {
        Drawable checked = null;
        Drawable unchecked = null;
        // uiPreferences fills the empty holder for this activity type and button kind. A pair with
        // either bitmap missing is ignored, so the host's images are never mixed with drawn
        // shapes.
        if (BKSdk.getInstance().uiPreferences != null) {
            BKUIPrefComponents.BKUICheckBox images = new BKUIPrefComponents.BKUICheckBox();
            BKSdk.getInstance().uiPreferences.setCheckBoxRadioSelectorResource(images, activityType, isCheckBox);
            if (images.getSelectedCheckBox() != null && images.getUnselectedCheckBox() != null) {
                checked = new BitmapDrawable(context.getResources(), images.getSelectedCheckBox());
                unchecked = new BitmapDrawable(context.getResources(), images.getUnselectedCheckBox());
            }
        }
        if (checked == null) {
            // This is 20 dp in pixels, truncated: at density 2.0 it is 40 px, and at 0.75 it is 15
            // px.
            int size = (int) (20 * context.getResources().getDisplayMetrics().density);
            checked = createShape(isCheckBox, size, Color.parseColor("#50C8FF"));
            unchecked = createShape(isCheckBox, size, Color.WHITE);
        }
        StateListDrawable drawable = new StateListDrawable();
        // Order matters here. The empty state set matches any state, so it must come after the
        // checked entry, or the checked image would never be chosen.
        drawable.addState(new int[]{android.R.attr.state_checked}, checked);
        drawable.addState(new int[]{}, unchecked);
        return drawable;
    }

    private static Drawable createShape(boolean isCheckBox, int size, int fillColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(isCheckBox ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
        shape.setSize(size, size);
        shape.setColor(fillColor);
        // The border is a tenth of the size but at least 1 px: 40 px gives 4 px, and 15 px gives 1
        // px.
        shape.setStroke(Math.max(1, size / 10), Color.parseColor("#B1B1B1"));
        return shape;
    }
}
