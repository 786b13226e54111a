/*
 * Builds the in-app message layout from the nested message object and the outer payload's folder,
 * as either a floating card or a full-screen page. Every colour string goes through parseColor, so
 * a missing or malformed colour falls back to a fixed default instead of failing. Content stacks
 * in order: close button, optional image, title, HTML text, then one button per entry. Items are
 * spaced by half of the 16 dp padding.
 */
package com.quadavan.activity.inappmessage.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadavan.activity.ActivityUtils;
import com.quadavan.activity.inappmessage.pojos.InAppMessageData;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.TextViewUtils;
import com.quadavan.utils.UiUtils;

import java.io.File;

/**
 * The in-app message screen: image, title, text (HTML) and buttons. A button opens its action as
 * a link and ends the message through onHide; the close button ends it through onShow. Render type
 * 8 with display type 1 is a card over the transparent window, anything else fills the screen.
 */
public class InAppMessageView {

    private final InAppMessageData message;
    private final String directoryPath;
    private final SurveyListener surveyListener;

    public InAppMessageView(Context context, ActivityData activityData, SurveyListener surveyListener) {
        // The shown fields come from the nested messageData, while the folder holding its files is
        // read from the outer payload object.
        this.message = activityData.getInAppMessage().getMessageData();
        this.directoryPath = activityData.getInAppMessage().directoryPath;
        this.surveyListener = surveyListener;
    }

    public View createView(final Context context) {
        // For example, renderType 8 with displayType 1 gives a card, while renderType 8 with
        // displayType 2 fills the screen.
        boolean card = message.getRenderType() == 8 && message.getDisplayType() == 1;
        int textColor = parseColor(message.textColor, Color.BLACK);
        RelativeLayout root = new RelativeLayout(context);
        root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) ActivityUtils.dpToPx(16, context);
        content.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams contentParams;
        if (card) {
            // In card mode the colour goes on the rounded card and the root gets no background.
            // Full-screen mode paints the whole root instead.
            content.setBackground(UiUtils.createRoundedRectDrawable(parseColor(message.bgColor, Color.WHITE), Color.LTGRAY, true));
            // The card's width comes from ActivityUtils.getScreenSizePx with 85, and its height
            // wraps the content.
            contentParams = new RelativeLayout.LayoutParams(ActivityUtils.getScreenSizePx(true, 85, context),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            root.setBackgroundColor(parseColor(message.bgColor, Color.WHITE));
            contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Both modes centre the content block, so a short message sits in the middle of the
        // screen.
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(content, contentParams);

        UiUtils.addCloseButton(context, content, v -> surveyListener.onShow(), null);

        // The image file of the message's folder is preferred; its URL is loaded otherwise.
        File imageFile = new File(directoryPath, message.image);
        // The emptiness check comes first because a File with an empty name resolves to the folder
        // itself, which exists.
        String imageSource = !TextUtils.isEmpty(message.image) && imageFile.exists()
                ? "file://" + imageFile.getAbsolutePath() : message.imageUrl;
        if (!TextUtils.isEmpty(imageSource)) {
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            // adjustViewBounds with a 200 dp height cap scales tall images down while keeping
            // their aspect ratio.
            imageView.setMaxHeight((int) ActivityUtils.dpToPx(200, context));
            UiUtils.loadImageUri(context, imageSource, imageView, false);
            content.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView title = new TextView(context);
        title.setText(message.title);
        title.setTextSize(20);
        title.setTextColor(textColor);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, padding / 2, 0, padding / 2);
        content.addView(title);
        TextView text = new TextView(context);
        TextViewUtils.setHtmlText(text, message.text);
        text.setTextSize(16);
        text.setTextColor(textColor);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, 0, 0, padding);
        content.addView(text);

        for (final InAppMessageData.Button item : message.buttons) {
            Button button = new Button(context);
            button.setText(item.text);
            button.setAllCaps(false);
            button.setTextColor(parseColor(item.textColor, Color.WHITE));
            // A button with no usable colours gets white text on an opaque 0xFF458BBA background.
            button.setBackground(UiUtils.createRoundedRectDrawable(parseColor(item.bgColor, 0xFF458BBA), Color.TRANSPARENT, false));
            button.setOnClickListener(v -> {
                // The action opens before onHide runs, and an empty action still ends the message.
                openAction(context, item.action);
                surveyListener.onHide();
            });
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.topMargin = padding / 2;
            content.addView(button, buttonParams);
        }
        return root;
    }

    private static void openAction(Context context, String action) {
        if (TextUtils.isEmpty(action)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
        // NEW_TASK lets the intent start even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // A URI that no app can handle, such as one with an unknown scheme, is only logged,
            // and the message still closes.
            BKUtilLogger.showErrorLog("bk_test", "Cannot open in-app message action " + action);
        }
    }

    private static int parseColor(String color, int fallback) {
        try {
            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a few colour names. It throws on
            // anything else, including null or an empty string, and that yields the fallback.
            return Color.parseColor(color);
        } catch (Exception e) {
            return fallback;
        }
    }
}
