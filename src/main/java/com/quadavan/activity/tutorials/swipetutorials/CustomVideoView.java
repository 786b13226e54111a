/*
 * Video view that tells a listener about playback changes: start and pause each run the normal
 * playback first and then call the one registered listener, if one is set, so callers learn of
 * state changes made through these two methods.
 */
package com.quadavan.activity.tutorials.swipetutorials;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

	private PlayPauseListener listener;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void start() {
		super.start();
		if (listener != null) {
			listener.onStarted();
		}

	}

	@Override
	public void pause() {
		super.pause();
		if (listener != null) {
			listener.onPaused();
		}
	}

	/**
	 * Holds a single listener; a later call replaces it and passing null stops the notifications.
	 */
	public void setPlayPauseListener(PlayPauseListener listener) {
		this.listener = listener;
	}

	public interface PlayPauseListener {
		void onPaused();

		void onStarted();
	}
}
