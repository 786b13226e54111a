package com.quadavan.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.quadavan.activity.survey.ScreenMetrics;

/**
 * Base view for a row of five tappable items. Subclasses supply the bitmaps, sizes and drawing of
 * each item.
 */
public abstract class BKUIAbsRatingBar extends View {

    // This will be used directly by sub-classes.
    protected Rect sourceRect;
    protected Rect destRect;
    private OnRatingBarChangeListener ratingListener;
    /**
     * This runs during field initialisation, so a subclass override is called before the subclass
     * constructor body runs. The override must not depend on subclass fields.
     */
    protected float rating = getDefaultOption();

    public BKUIAbsRatingBar(Context context) {
        super(context);
    }

    /**
     * Converts the x position of the touch on the screen to rating on the scale 0-4.
     *
     * @param x the x position of the touch on the screen.
     * @return the rating between (0-4).
     */
    private float xToRating(float x) {
        int density = ScreenMetrics.getDensityPadding(getContext()) / 2;
        // Divides by the width of one item and the gap after it, giving a value clamped to 0..4.
        // For example, with 100px items and no gap, x = 250 gives 2.5.
        return Math.min(Math.max((x - getPaddingLeft()) / (getRatingDrawableWidth() + getItemGap()), 0), 4);
    }

    /** Space drawn between two items, in pixels. */
    protected int getItemGap() {
        return 0;
    }

    void updateRating(float rating, boolean fromUser) {
        if (rating >= 5) {
            this.rating = 5;
        }
        // Whatever the branch above did, the passed value is what gets stored.
        this.rating = rating;
        invalidate();
        notifyListener(fromUser);
    }

    void notifyListener(boolean touched) {
        if (this.ratingListener != null)
            this.ratingListener.onRatingChanged(this, getRating(), touched);
    }

    /**
     * Return the current rating.
     *
     * @return the current rating.
     */
    public float getRating() {
        return this.rating;
    }

    /**
     * Renders the ratingbar with the help of star bitmaps.
     *
     * @param canvas the canvas on which the background will be drawn
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Always five items, indexed 0..4.
        for (int i = 0; i < 5; i++) {
            drawStar(canvas, i, rating);
        }
    }

    protected abstract void drawStar(Canvas canvas, int index, float rate);

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float rating = xToRating(event.getX());
                // A positive position rounds up to the 1-based item under the finger. For example,
                // 2.5 becomes 3, and 0.2 becomes 1. Exactly 0 falls back to the default option.
                if (rating > 0)
                    rating = (int) (rating + 1);
                else
                    rating = getDefaultOption();
                // Skipping unchanged values avoids redraws and listener calls on every move event.
                if (rating != this.rating)
                    updateRating(rating, true);
                break;
            case MotionEvent.ACTION_DOWN:
            default:
                break;
        }

        // Consuming every event, including ACTION_DOWN, is what makes this view receive the
        // following MOVE and UP events.
        return true;
    }

    /**
     * the height of rating drawable.
     *
     * @return the height of the rating bar drawable.
     */
    protected abstract int getRatingDrawableHeight();

    /**
     * the width of rating drawable.
     *
     * @return the width of the rating bar drawable.
     */
    protected abstract int getRatingDrawableWidth();

    /**
     * Sets a {@link OnRatingBarChangeListener}.
     *
     * @param listener the listener that listens to the rating changed
     */
    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.ratingListener = listener;
    }

    /**
     * Set the evaluated rating with the selected stars
     *
     * @param rating the rating to be set between 0 and 5
     */
    public void setRating(float rating) {
        updateRating(rating, false);
    }

    /**
     * A callback listener to listen to the rating change.
     */
    public interface OnRatingBarChangeListener {
        /**
         * Called by the {@link BKUIAbsRatingBar} when the rating is changed.
         *
         * @param ratingBar the rating bar whose rating is changed
         * @param rating    the rating set in the ratingbar
         * @param fromUser  flag if the rating is set by the user
         */
        public void onRatingChanged(BKUIAbsRatingBar ratingBar, float rating, boolean fromUser);
    }

    protected int getDefaultOption(){
        return 0;
    }


}
