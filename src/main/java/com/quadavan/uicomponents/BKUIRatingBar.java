/*
 * A five-star rating bar. It draws every star below the rating from ratedStar, one star split at
 * the fraction, and the rest from unratedStar. The source and destination rects are created once
 * in the constructor and reused on every drawStar call.
 */
package com.quadavan.uicomponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BKUIRatingBar extends BKUIAbsRatingBar {

    private final Bitmap ratedStar;
    private final Bitmap unratedStar;

    public BKUIRatingBar(Context context, Bitmap ratedStar, Bitmap unratedStar) {
        super(context);
        this.ratedStar = ratedStar;
        this.unratedStar = unratedStar;
        // ratedStar must not be null, because its size seeds the reusable rects.
        this.sourceRect = new Rect(0, 0, ratedStar.getWidth(), ratedStar.getHeight());
        this.destRect = new Rect(sourceRect);
    }

    private Bitmap getRatedStar() {
        return ratedStar;
    }

    @Override
    protected void drawStar(Canvas canvas, int index, float rate) {
        Bitmap bitmap = getRatedStar();

        // With a rate of 3.4, indices 0 to 2 pass this test and are drawn whole. Index 3 gets left
        // = 0.4 and is split. Index 4 gets left = -0.6 and is drawn unrated.
        if ((index + 1) < rate) {
            canvas.drawBitmap(bitmap, index * bitmap.getWidth(), 0, null);
        } else {
            // At an exact rate of 3, index 2 fails the first test and gets left = 1, so w is the
            // full width, w1 is 0, and only the rated part is drawn.
            float left = rate - index;
            if (left > 0 && left <= 1) {
                int drawW = bitmap.getWidth();
                int drawH = bitmap.getHeight();
                // w is the rated slice width and w1 is the unrated remainder. For example, 100px
                // stars with left 0.4 give 40 and 60.
                int w = (int) (bitmap.getWidth() * left);
                int w1 = drawW - w;
                int startLeft = index * drawW;
                if (w > 0) {
                    sourceRect.set(0, 0, w, bitmap.getHeight());
                    destRect.set(startLeft, 0, startLeft + w, bitmap.getHeight());
                    canvas.drawBitmap(bitmap, sourceRect, destRect, null);
                }
                if (w1 > 0) {
                    // The unrated slice takes the same x range from unratedStar, so the two halves
                    // line up only when both bitmaps share a size.
                    sourceRect.set(w, 0, w + w1, unratedStar.getHeight());
                    destRect.set(startLeft + w, 0, startLeft + w + w1, unratedStar.getHeight());
                    canvas.drawBitmap(unratedStar, sourceRect, destRect, null);
                }
            } else {
                canvas.drawBitmap(unratedStar, index * unratedStar.getWidth(), 0, null);
            }
        }

    }

    @Override
    protected int getRatingDrawableHeight() {
        return unratedStar.getHeight();
    }

    @Override
    protected int getRatingDrawableWidth() {
        return unratedStar.getWidth();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Five stars with no gap, matching the base getItemGap of 0 used when mapping touches to a
        // rating.
        int width = getRatingDrawableWidth() * 5;
        int height = getRatingDrawableHeight();
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0),
                resolveSizeAndState(height, heightMeasureSpec, 0));

    }
}
