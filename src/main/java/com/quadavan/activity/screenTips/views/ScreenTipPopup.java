/*
 * Builds the whole tip popup in its constructor: a padded card with title, text and button, placed
 * in an untitled Dialog with a transparent window. show registers the popup with ScreenTipsHelper
 * so that ScreenTipsHelper.reset can take it down, and the dismiss listener clears that
 * registration again. A button tap calls onHide and then dismisses, and dismissal calls onShow, so
 * the close listener hears onHide followed by onShow.
 */
package com.quadavan.activity.screenTips.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadavan.activity.ActivityUtils;
import com.quadavan.activity.screenTips.ScreenTipsHelper;
import com.quadavan.activity.screenTips.pojos.ScreenTipsData;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.utils.UiUtils;

/**
 * One tip shown as a small dialog at the top, centre or bottom of the screen. Its button marks the
 * tip done (onHide); every way the popup goes away, button, outside tap or back, ends through the
 * close listener's onShow.
 */
public class ScreenTipPopup {

    private final Dialog dialog;

    public ScreenTipPopup(Context context, ScreenTipsData.Tip tip, final SurveyListener closeListener) {
        // A missing or unparsable colour falls back to white text here and a 0xFF333333 background
        // below.
        int textColor = parseColor(tip.textColor, Color.WHITE);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) ActivityUtils.dpToPx(12, context);
        card.setPadding(padding, padding, padding, padding);
        card.setBackground(UiUtils.createRoundedRectDrawable(parseColor(tip.bgColor, 0xFF333333), Color.TRANSPARENT, false));
        // The title is skipped when empty, but the text view is always added, even with empty
        // text.
        if (!TextUtils.isEmpty(tip.title)) {
            TextView title = new TextView(context);
            title.setText(tip.title);
            title.setTextSize(17);
            title.setTextColor(textColor);
            card.addView(title);
        }
        TextView text = new TextView(context);
        text.setText(tip.text);
        text.setTextSize(15);
        text.setTextColor(textColor);
        card.addView(text);
        Button button = new Button(context);
        button.setText(tip.button);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        card.addView(button, buttonParams);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(card);
        // A tap outside dismisses without onHide, so only onShow is called.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // With no window the dialog keeps its default size, background and position.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ActivityUtils.getScreenSizePx(true, 90, context), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Matching is exact and case-sensitive: "Top" or "" ends up at the bottom.
            window.setGravity("top".equals(tip.position) ? Gravity.TOP
                    : "center".equals(tip.position) ? Gravity.CENTER : Gravity.BOTTOM);
        }
        // onHide must run before dismiss, because dismissing triggers onShow through the listener
        // below.
        button.setOnClickListener(v -> {
            closeListener.onHide();
            dialog.dismiss();
        });
        dialog.setOnDismissListener(d -> {
            // Clears the helper so that a later ScreenTipsHelper.reset does not dismiss this popup
            // again.
            ScreenTipsHelper.setCurrent(null);
            closeListener.onShow();
        });
    }

    public void show() {
        ScreenTipsHelper.setCurrent(this);
        dialog.show();
    }

    /**
     * The isShowing check turns repeated calls, e.g. from ScreenTipsHelper.reset after the user
     * already closed the tip, into no-ops.
     */
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Any exception from Color.parseColor yields the fallback instead of breaking the popup.
     */
    private static int parseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return fallback;
        }
    }
}
