/*
 * Animates a ScrollView downward from a background thread, then jumps it back to the top. Each of
 * 100 steps sleeps 20 ms and posts a scrollTo to the UI thread, so the run lasts about two
 * seconds. Only BOTTOM moves the view; the other directions run the loop but scroll nothing.
 */
package com.quadavan.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ScrollView;

public class ScrollTask extends AsyncTask<Integer, Object, Object> {

    private final Activity activity;
    private final ScrollView scrollView;
    private final ScrollDirection direction;

    public ScrollTask(ScrollView scrollView, ScrollDirection direction) {

        // The view's context must be an Activity, because runOnUiThread is needed to touch the
        // view from doInBackground.
        activity = (Activity) scrollView.getContext();

        this.scrollView = scrollView;

        this.direction = direction;
    }

    public enum ScrollDirection {
        LEFT, RIGHT, TOP, BOTTOM
    }

    @Override
    protected Object doInBackground(Integer... params) {
        int y = 0;

        int bottom = params[0];

        // Each step adds one twentieth of the given value: with 2000 passed in, the targets are
        // 100, 200 and so on up to 10000.
        int speed = bottom / 20;
        for (int i = 0; i < 100; i++) {

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }

            y = y + speed;

            // A final copy of y is needed for the Runnable to capture it; each posted step keeps
            // its own target.
            final int scrollY = y;

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (direction == ScrollDirection.BOTTOM) {

                        scrollView.scrollTo(0, scrollY);

                    }
                }
            });
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {

        super.onPostExecute(o);

        if (direction == ScrollDirection.BOTTOM) {

            // After the downward run ends, the view scrolls back to the top.
            scrollView.fullScroll(View.FOCUS_UP);
        }
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

}
