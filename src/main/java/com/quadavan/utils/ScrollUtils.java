/*
 * Schedules a downward ScrollTask on the view's message queue after a delay in milliseconds. Null
 * arguments are logged and ignored, and only BOTTOM starts a task.
 */
package com.quadavan.utils;

import android.widget.ScrollView;

import com.quadavan.utils.ScrollTask.ScrollDirection;

public class ScrollUtils {

    public static void scrollAfterDelay(final ScrollView scrollView, final ScrollDirection direction, int delay) {
        if (scrollView == null) {
            BKUtilLogger.showErrorLog("bk_test", "scrollView should not be null");
            return;
        }
        if (direction == null) {
            BKUtilLogger.showErrorLog("bk_test","direction should not be null");
            return;
        }
        scrollView.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (direction == ScrollDirection.BOTTOM) {
                    // The task's first parameter is getBottom() plus getHeight(), and ScrollTask
                    // uses it to size its steps.
                    int bottom = scrollView.getBottom() + scrollView.getHeight();
                    new ScrollTask(scrollView, direction).execute(bottom);
                }
            }
        }, delay);
    }
}
