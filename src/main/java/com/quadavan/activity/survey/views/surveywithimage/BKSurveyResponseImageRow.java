/*
 * Builds one tile of an image-answer option grid: the option's image with a check mark centred
 * over it. The constructor builds the views once. bind loads the option's image from getExtra()
 * and shows the check mark only while the option is selected. A tap on the tile flips the option's
 * hidden and selected flags together and reports it to SurveyResponseAdapter.selectOption, which
 * needs bind to have run first.
 */
package com.quadavan.activity.survey.views.surveywithimage;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.SurveyData;
import com.quadavan.activity.trivia.UiUtils;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.baseclass.BKActivityLayout;
import com.quadavan.utils.DrawableUtils;

public class BKSurveyResponseImageRow extends LinearLayout {

    private final ScreenMetrics config;
    /**
     * Adapter that receives each tap.
     */
    private final SurveyResponseAdapter listener;
    private LinearLayout contentLayout;
    private ImageView imageView;

    private CheckBox checkBox;
    /**
     * Null until the first bind.
     */
    private OptionData option;

    public BKSurveyResponseImageRow(Context context, SurveyResponseAdapter listener, SurveyData settings,
                                    ActivityData activityListener) {
        super(context);
        this.listener = listener;
        config = new ScreenMetrics(context);
        addView(createContentLayout());

    }

    /**
     * Every tile uses the single-select drawable, whatever the question type.
     */
    private StateListDrawable getImageResourceID() {
        return DrawableUtils.createSingleSelectDrawable(getContext(), false, BKActivityTypes.ACTIVITY_TRIVIA);
    }

    private void setBitmapToImageView(String imagePath_url) {
        UiUtils.loadImage(getContext(), imagePath_url, imageView);
    }

    public LinearLayout createClickLayout() {
        LinearLayout clickLayout = new LinearLayout(getContext());
        clickLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        clickLayout.addView(getOptionsRow());
        clickLayout.setLayoutParams(params);
        // Centres the options row horizontally within the tile.
        clickLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is derived from hidden, which bind also reads, so both flags match
                // after a tap.
                boolean isChecked = !option.getHidden();
                option.setHidden(isChecked);
                option.setSelected(isChecked);
                listener.selectOption(option);
            }
        });
        return clickLayout;
    }

    public void bind(OptionData optionData) {
        option = optionData;
        boolean selected = optionData.getHidden();
        checkBox.setChecked(selected);
        // INVISIBLE rather than GONE keeps the check box's space, so the tile's layout doesn't
        // change when the selection does.
        checkBox.setVisibility(selected ? VISIBLE : View.INVISIBLE);
        String iconUrl = optionData.getExtra();
        // Loads the image on every bind, so a recycled tile shows the new option's image.
        setBitmapToImageView(iconUrl);
    }

    public LinearLayout createContentLayout() {
        contentLayout = new LinearLayout(getContext());
        LayoutParams rowLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(rowLayoutParams);
        contentLayout.addView(createClickLayout());
        return contentLayout;
    }

    /**
     * Sizes the image from the screen. In portrait the width is half of
     * BKActivityLayout.getScreenDimension(true, ...) and the height is 45 px less. In landscape
     * the width is 120 dp and the height 30 px less. For example, a value of 1080 in portrait
     * gives a 540 × 495 px image, and 120 dp at density 3 gives 360 × 330 px.
     */
    public View getOptionsRow() {
        Context context = getContext();
        LinearLayout checkLayout = new LinearLayout(context);
        LayoutParams optionParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        checkLayout.setOrientation(LinearLayout.VERTICAL);
        checkLayout.setLayoutParams(optionParams);

        float density = getResources().getDisplayMetrics().density;

        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        int loginPadding = (int) UiUtils.dpToPx(2, context);
        relativeLayoutParams.setMargins(15, loginPadding, 15, loginPadding);
        relativeLayout.setLayoutParams(relativeLayoutParams);

        RelativeLayout.LayoutParams checkBoxLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Centred in the same RelativeLayout as the image and added after it, so the check mark
        // draws on top of the picture.
        checkBoxLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        checkBoxLayoutParams.setMargins(10, 0, 10, 0);

        checkBox = new CheckBox(context);
        // Not clickable, so taps reach the click layout's listener.
        checkBox.setClickable(false);
        checkBox.setLayoutParams(checkBoxLayoutParams);
        checkBox.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        checkBox.setTextColor(Color.BLACK);
        checkBox.setButtonDrawable(getImageResourceID()); // set the image

        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);

        int bodyMargin = BKActivityLayout.getScreenDimension(true, context) / 2;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            bodyMargin = (int) UiUtils.dpToPx(120, context);
        int previewHeight = bodyMargin - 30;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            previewHeight = bodyMargin - 45;
        }
        RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(bodyMargin, previewHeight);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }
        else {
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        imageViewLayoutParams.setMargins(20, 20, 20, 20);
        imageView.setLayoutParams(imageViewLayoutParams);
        imageView.setPadding(config.getSpacing(), config.getSpacing(), config.getSpacing(), config.getSpacing());
        relativeLayout.addView(imageView);
        relativeLayout.addView(checkBox);

        checkLayout.addView(relativeLayout);

        return checkLayout;
    }

    @SuppressWarnings("unused")
    public void setIndex(int index) {
        // Tags the content layout with the adapter position.
        contentLayout.setTag(index);
    }

}
