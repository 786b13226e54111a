package com.quadavan.baseclass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RelativeLayout;

import com.quadavan.activity.survey.ScreenMetrics;

/**
 * RelativeLayout whose drawing, children included, is clipped to a rounded rectangle; the
 * RelativeLayout twin of uicomponents.RoundedLinearLayout.
 */
public class RoundedRelativeLayout extends RelativeLayout {

    private Path clipPath = new Path();
    private final float cornerRadius;

    public RoundedRelativeLayout(Context context) {
        super(context);
        cornerRadius = new ScreenMetrics(context).getLineSpacing();
        // Without this, a layout with no background skips draw(), and the clip would never apply.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the clip from reaching siblings drawn after this view.
        canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on every size change so the clip matches the current bounds. Until the first
        // change the path is empty.
        clipPath = new Path();
        clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
        clipPath.close();
    }
}
