/*
 * A ViewPager that can page vertically, turn touch paging on and off, and optionally run every
 * scroll for a fixed time. In vertical mode it swaps the x and y of touch events, so the pager's
 * horizontal drag logic follows vertical drags. A page transformer then turns the horizontal slide
 * into a vertical one. The fixed scroller replaces ViewPager's private mScroller by reflection.
 */
package com.quadavan.uicomponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class BKUIViewPager extends ViewPager {
    private boolean vertical = false;
    private boolean pagingEnabled;
    private boolean fixedScroller = false;

    public BKUIViewPager(Context context, boolean vertical, boolean fixedScroller) {
        super(context);
        this.vertical = vertical;
        this.fixedScroller = fixedScroller;
        // fixedScroller is assigned before configure because configure reads it.
        configure(vertical);
    }

    private void setupPageTransformer() {
        // Set transformer
        setPageTransformer(true, new PageFadeTransformer());
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private void configure(boolean vertical) {
        if (vertical) setupPageTransformer();
        pagingEnabled = true;
        if (fixedScroller) {
            installFixedScroller();
        }
    }

    private void installFixedScroller() {
        try {
            // If the private field cannot be found or set, the exception is printed and the pager
            // keeps its default scroller.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FixedSpeedScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class PageFadeTransformer implements PageTransformer {
        @SuppressLint("NewApi")
        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            // Pages more than one slot away are hidden with alpha 0.
            if (position < -1) { // [-Infinity,-1)
                page.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                page.setAlpha(1);
                // translationX cancels the pager's own horizontal offset and translationY moves
                // the page by position × height. For example, at position 0.5 the page moves back
                // by half a width and down by half a height.
                page.setTranslationX(pageWidth * -position);
                page.setTranslationY(pageHeight * position);
            } else { // (1,+Infinity]
                page.setAlpha(0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) return false;
        // A vertical pager judges the drag on swapped coordinates, as onTouchEvent does, and hands
        // the event on to the children unswapped.
        if (vertical) ev.setLocation(ev.getY(), ev.getX());
        boolean intercepted = super.onInterceptTouchEvent(ev);
        // The same MotionEvent object goes on to the children, so the coordinates are swapped back
        // after interception.
        if (vertical) ev.setLocation(ev.getY(), ev.getX());
        return intercepted;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pagingEnabled) {
            if (vertical) {
                ev.setLocation(ev.getY(), ev.getX());
            } else {
                ev.setLocation(ev.getX(), ev.getY());
            }
            return super.onTouchEvent(ev);
        }
        // With paging disabled, the pager consumes no touches.
        return false;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    public void setPagingEnabled(boolean b) {
        // Setting this to false stops both interception and the pager's own touch handling, so
        // children get every touch.
        pagingEnabled = b;
    }

    private static class FixedSpeedScroller extends Scroller {
        public FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is ignored, so each scroll takes 400 ms with a decelerate
            // interpolator.
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }
}
