/*
 * A rating bar that draws five emoji bitmaps in a row with a density-based gap between them. It
 * uses the same gap when mapping touches to ratings. The emoji at the rated position comes from
 * the default list and each other emoji comes from the selected list. Both lists must hold at
 * least five bitmaps.
 */
package com.quadavan.uicomponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.quadavan.activity.survey.ScreenMetrics;

import java.util.List;

public class BKUIEmojiBar extends BKUIAbsRatingBar {

    private final List<Bitmap> selectedEmojis;
    private final List<Bitmap> defaultEmojis;

    public BKUIEmojiBar(Context context, List<Bitmap> defaultEmoji,
                        List<Bitmap> selectedEmoji) {
        super(context);
        this.selectedEmojis = selectedEmoji;
        this.defaultEmojis = defaultEmoji;
    }

    @Override
    protected void drawStar(Canvas canvas, int index, float rate) {
        Bitmap bitmap;
        if (rate == 0) {
            bitmap = defaultEmojis.get(index);
        } else {
            // A rating of 3 draws index 2 from defaultEmojis and the rest from selectedEmojis. A
            // rating of -1 never matches index + 1, so all five come from selectedEmojis.
            bitmap = ((index + 1 == rate) ? defaultEmojis : selectedEmojis).get(index);
        }
        // Each emoji sits at index × (width + gap). With 80px bitmaps and a gap of 10, index 2
        // starts at 180.
        canvas.drawBitmap(bitmap,
                index * bitmap.getWidth() + (index * ScreenMetrics.getDensityPadding(getContext())), 0, null);
    }

    @Override
    protected int getRatingDrawableHeight() {
        // The height is the width of the first default bitmap.
        return (defaultEmojis.get(0)).getWidth();
    }

    @Override
    protected int getRatingDrawableWidth() {

        return (defaultEmojis.get(0)).getWidth();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Five emojis and four gaps. With 80px bitmaps and a gap of 10, that gives 440.
        int width = getRatingDrawableWidth() * 5 + (4 * ScreenMetrics.getDensityPadding(getContext()));
        int height = getRatingDrawableHeight();
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0),
                resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    @Override
    protected int getItemGap() {
        return ScreenMetrics.getDensityPadding(getContext());
    }

    @Override
    protected int getDefaultOption() {
        // The base class's field initializer calls this override, so the bar starts at -1. A touch
        // left of the first emoji also sets -1.
        return -1;
    }
}
