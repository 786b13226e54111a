/*
 * Builds the achieved-badge card inside a dimmed layout and picks the image source to show. The
 * card is filled top to bottom in a fixed order: close button, title, image, name, description,
 * then the action button. The two buttons differ only in which SurveyListener method they call.
 * The image comes from a local file when one is found, otherwise from the badge's URL.
 */
package com.quadavan.activity.badges;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
        card.addView(UiUtils.createCardText(context, badge.title, 20, null, null));

        // An empty result, meaning no file and no URL, leaves the image view out entirely.
        String imageSource = findImage();
        if (!TextUtils.isEmpty(imageSource)) {
            ImageView imageView = new ImageView(context);
            // The image always gets a 120 dp square, whatever its own aspect ratio.
            int size = (int) ActivityUtils.dpToPx(120, context);
            UiUtils.loadImageUri(context, imageSource, imageView, false);
            card.addView(imageView, new LinearLayout.LayoutParams(size, size));
        }
        card.addView(UiUtils.createCardText(context, badge.name, 18, null, null));
        card.addView(UiUtils.createCardText(context, badge.description, 15, null, null));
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
            // With directoryPath ".../badges/42" and image "b.png", this checks
            // ".../badges/42/b.png" first and then ".../badges/b.png".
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
}
