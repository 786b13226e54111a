package com.quadavan.activity.tutorials;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.FrameLayout;

/**
 * Full-screen coach mark: dims the whole screen except the rectangle at (x, y) of the given width
 * and height, which stays clear to point the user at that part of the app.
 */
public class InteractiveTutorialFrameLayout extends FrameLayout {
    private final int width;
    private final int height;
    private final int x;
    private final int y;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InteractiveTutorialFrameLayout(Context context, int width, int height, int x, int y) {
        super(context);
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        paint.setColor(Color.parseColor("#B3000000"));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // FrameLayout skips onDraw unless this is cleared; without it the dim is never drawn.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        // With even-odd fill the inner rectangle lies inside two shapes and stays unpainted. x=50,
        // y=100, 200 by 80 leaves 50..250 by 100..180 clear.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // The coordinates are in this view's pixels.
        path.addRect(x, y, x + width, y + height, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
