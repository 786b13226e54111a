package com.quadavan.activity.badges;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadavan.activity.ActivityUtils;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.utils.UiUtils;

import java.io.File;

/**
 * The achieved-badge screen: title, badge image, name and description. Its button ends it through
 * onHide, the close button through onShow.
 */
public class BadgesView {

    private final BadgesData badge;
    private final SurveyListener surveyListener;

    public BadgesView(Context context, ActivityData activityData, SurveyListener surveyListener) {
        this.badge = activityData.getBadges();
        this.surveyListener = surveyListener;
    }

    public View createView(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout root = UiUtils.createDimmedCardLayout(context, card);

        UiUtils.addCloseButton(context, card, v -> surveyListener.onShow(), null);
        card.addView(createText(context, badge.title, 20));

        String imageSource = findImage();
        if (!TextUtils.isEmpty(imageSource)) {
            ImageView imageView = new ImageView(context);
            int size = (int) ActivityUtils.dpToPx(120, context);
            UiUtils.loadImageUri(context, imageSource, imageView, false);
            card.addView(imageView, new LinearLayout.LayoutParams(size, size));
        }
        card.addView(createText(context, badge.name, 18));
        card.addView(createText(context, badge.description, 15));
        Button button = new Button(context);
        button.setText(badge.button);
        button.setOnClickListener(v -> surveyListener.onHide());
        card.addView(button);
        return root;
    }

    /**
     * The image file in the badge's own folder, else in the badge folder above it, where the inbox
     * saves badge images; else the image URL.
     */
    private String findImage() {
        if (!TextUtils.isEmpty(badge.image)) {
            File file = new File(badge.directoryPath, badge.image);
            if (!file.exists()) {
                file = new File(new File(badge.directoryPath).getParentFile(), badge.image);
            }
            if (file.exists()) {
                return "file://" + file.getAbsolutePath();
            }
        }
        return badge.imageUrl;
    }

    private TextView createText(Context context, String text, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        int padding = (int) ActivityUtils.dpToPx(8, context);
        textView.setPadding(0, padding, 0, padding);
        return textView;
    }
}
