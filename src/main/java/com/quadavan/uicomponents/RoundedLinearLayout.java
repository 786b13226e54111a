/*
 * A LinearLayout that clips itself and its children to a rounded rectangle, rebuilt on each size
 * change. The corner radius comes from ScreenMetrics line spacing in the one-argument constructor
 * and stays at 10 in the XML constructor.
 */
package com.quadavan.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quadavan.activity.survey.ScreenMetrics;

public class RoundedLinearLayout extends LinearLayout {

    private Path clipPath = new Path();
    /**
     * The default of 10px is kept only by the attribute-set constructor.
     */
    private float cornerRadius = 10;

    public RoundedLinearLayout(Context context) {
        super(context);
        ScreenMetrics screenMetrics = new ScreenMetrics(context);
        cornerRadius = screenMetrics.getLineSpacing();
        setWillNotDraw(false); // ensures draw() runs so the rounded clip is applied
    }

    public RoundedLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setWillNotDraw(false); // ensures draw() runs so the rounded clip is applied
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the clip from affecting whatever else is drawn later on the same
        // canvas.
        canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is rebuilt from the new size. For example, 300×200 with a radius of 12 gives a
        // rectangle with 12px rounded corners.
        clipPath = new Path();
        clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
        clipPath.close();
    }
}
