/*
 * An image view holding a GifDecoder that, when detached from the window, stops the decoder if it
 * is animating and then drops the reference. The display-hint and visibility overrides only pass
 * through to the superclass.
 */
package com.quadavan.uicomponents;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.quadavan.push.internal.GifDecoder;

public class BkGifView extends AppCompatImageView {

    private GifDecoder gifDecoder;

    public BkGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Handler();
    }

    public BkGifView(Context context) {
        super(context);
        new Handler();
    }

    public BkGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new Handler();
    }

    /**
     * The decoder is stopped only while animating. Clearing the reference makes a later call a
     * no-op.
     */
    private void releaseGif() {
        if (gifDecoder != null) {
            if (gifDecoder.isAnimating()) {
                gifDecoder.stop();
            }
            gifDecoder = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching releases the decoder after the superclass has handled the detach.
        releaseGif();
    }

    @Override
    protected void onDisplayHint(int hint) {
        super.onDisplayHint(hint);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
    }

}
