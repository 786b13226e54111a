/*
 * Shows one swipe-tutorial page as a frame holding a video with a loading overlay, an image or a
 * clickable image, plus a repeat button built on first use. showVideo stores the playback mode and
 * image path that completionListener reads when playback ends or when the video options skip
 * playback. The listener then shows the image or the repeat button. When the tutorial unit's
 * progress type is 1, starting playback or pressing repeat launches a background thread that
 * reports the position in seconds to the VideoCallback. The unit and callback are read only when
 * those events fire, so they must be set before the video prepares for the first playback to
 * report progress.
 */
package com.quadavan.activity.tutorials.swipetutorials;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.quadavan.R;
import com.quadavan.activity.tutorials.TutorialUnit;
import com.quadavan.activity.tutorials.VideoCallback;
import com.quadavan.utils.BKUtilLogger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class BKSwipeTutorialFragmentView extends FrameLayout {

    /**
     * Start offset in milliseconds, passed to seekTo each time the video starts, both after
     * preparing and on repeat.
     */
    private int seekPosition;

    public BKSwipeTutorialFragmentView(Context context, int seekPosition) {
        super(context);
        this.seekPosition = seekPosition;
    }

    private CustomVideoView videoView;
    private VideoCallback videoCallback;
    private ImageView repeatImageView;
    private TutorialUnit tutorialUnit;
    /**
     * Values passed to VideoCallback.onPositionChanged. startState is also compared with the
     * tutorial's video options: only options 0 start the video at once.
     */
    int startState = 0;
    /**
     * Reported to onPositionChanged when the video completes or its playback is skipped.
     */
    int completedState = 1;
    /**
     * Set to true when a progress thread starts and never reset in this class. The thread's loop
     * stops once playback stops (completed, paused or released) or the position reaches the
     * duration, on IllegalStateException, or when the callback becomes null.
     */
    boolean progressRunning = false;
    /**
     * With no image path, a value of 1 makes completion show the repeat button; other values leave
     * the page as it ended.
     */
    int playbackMode;
    /**
     * When non-empty, completion lays this local image over the video instead of offering a
     * repeat.
     */
    String imagePath;

    private void loadImage(Context context, String imageString, ImageView imageView, boolean isGif) {
        if (isGif) {
            Glide.with(context).load(Uri.parse(imageString)).apply(RequestOptions.noTransformation()).into(imageView);
        } else {
            Glide.with(context).load(Uri.parse(imageString)).into(imageView);
        }
    }

    /**
     * Shared end-of-video handler, set on the video view for natural completion and also called
     * directly from onPrepared with a null player, which does no harm because the argument is
     * never read.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (videoCallback != null) {
                videoCallback.onPositionChanged(completedState);
                videoCallback.onEnd();
            }

            // The image is added above the finished video rather than replacing it, because
            // showImage removes no children.
            if (!TextUtils.isEmpty(imagePath)) {
                showImage(imagePath, false);
            } else {
                if (playbackMode == 1) {
                    setRepeatVisible(true);
                }
            }
        }
    };

    /**
     * Replaces every child with a black container holding a new video view and a loading label on
     * top. With a null or empty path no prepared or completion listener is attached, so the label
     * stays and nothing plays.
     */
    public void showVideo(String videoPath, int playbackMode, String imagePath, final int videoOptions) {

        this.playbackMode = playbackMode;
        this.imagePath = imagePath;

        FrameLayout videoContainer = new FrameLayout(getContext());

        // One centred MATCH_PARENT params object is shared by the container, the video view and
        // the loading label.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        layoutParams.gravity = Gravity.CENTER;
        videoContainer.setLayoutParams(layoutParams);
        videoContainer.setBackgroundColor(Color.BLACK);

        videoView = new CustomVideoView(getContext());
        layoutParams.gravity = Gravity.CENTER;
        videoView.setLayoutParams(layoutParams);
        Uri videoSource = videoPath == null ? null : Uri.parse(videoPath);
        videoView.setVideoURI(videoSource);
        videoView.setId(R.id.TUTORIAL_VIDEO_VIEW_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoView.setForegroundGravity(Gravity.CENTER);
        }
        videoContainer.addView(videoView);

        // Added after the video view so it covers it until onPrepared hides it; final so the
        // listener can reach it.
        final TextView loadingText = new TextView(getContext());
        loadingText.setLayoutParams(layoutParams);
        loadingText.setText("Loading.....");
        loadingText.setTextColor(Color.WHITE);
        loadingText.setBackgroundColor(Color.LTGRAY);
        loadingText.setGravity(Gravity.CENTER);
        videoContainer.addView(loadingText);

        if (videoPath != null && videoPath.length() > 0) {
            videoView.requestFocus();
            videoView.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    loadingText.setVisibility(View.GONE);
                    // With video options other than startState the page skips playback and goes
                    // straight to its completion state, showing its image or the repeat button.
                    if (videoOptions == startState) {
                        // Playback starts first and then jumps to seekPosition; with seekPosition
                        // 0 it simply plays from the start.
                        videoView.start();
                        videoView.seekTo(seekPosition);
                        BKUtilLogger.showInfoLog("bk_test", "Video prepared");
                        setRepeatVisible(false);
                        if (tutorialUnit != null && tutorialUnit.getProgressType() == 1) {
                            progressRunning = true;
                            // Duration is in milliseconds and reported in whole seconds: 95400 ms
                            // gives 95. The same value bounds the polling loop below.
                            int duration = videoView.getDuration();
                            if (videoCallback != null) {
                                videoCallback.onStateChanged(tutorialUnit.getProgressType());
                                videoCallback.onColorsReceived(tutorialUnit.getProgressBackgroundColor(), tutorialUnit.getProgressTintColor());
                                videoCallback.onDurationReady(duration / 1000);
                            }

                            // Reports playback progress in seconds every 500 ms until the video ends
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int progress = 0;
                                    if (videoView == null) {
                                        BKUtilLogger.devD("Video view is null");
                                        return;
                                    }
                                    // A do-while, so at least one position is reported even if the
                                    // condition would end the loop at once. onProgress runs on
                                    // this worker thread, not the main thread; a position of 12700
                                    // ms is reported as 12.
                                    do {
                                        try {
                                            if (videoCallback == null) {
                                                return;
                                            }
                                            progress = videoView.getCurrentPosition() / 1000;
                                            videoCallback.onProgress(progress);
                                        } catch (IllegalStateException e) {
                                            break;
                                        }
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    while (progressRunning && videoView.isPlaying() && videoView.getCurrentPosition() < duration);
                                }
                            }).start();
                        } else {
                            // Without a tutorial unit there is no progress type to report.
                            if (videoCallback != null && tutorialUnit != null) {
                                videoCallback.onStateChanged(tutorialUnit.getProgressType());
                            }
                        }
                    } else {
                        // Runs the completion path at once, so the page reports completedState and
                        // onEnd without playing.
                        completionListener.onCompletion(null);
                    }
                }
            });
            // Set only when there is a path, so a page without a video never reaches
            // completionListener through the player.
            videoView.setOnCompletionListener(completionListener);
        }

        // The old children are dropped only after the new container is ready, leaving it as the
        // sole child.
        removeAllViews();

        addView(videoContainer);
    }

    public void showImage(String path, boolean isGif) {
        Context context = getContext();
        LinearLayout linear = new LinearLayout(context);
        linear.setBackgroundColor(Color.WHITE);
        linear.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        linear.setLayoutParams(params);
        ImageView imageView = new AppCompatImageView(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(linearParams);
        imageView.setScaleType(ScaleType.FIT_XY);
        loadImage(getContext(), "file://" + path, imageView, false);
        linear.addView(imageView);
        addView(linear);
    }

    /**
     * Replaces every child with one full-size clickable image. A path that exists on disk loads as
     * a local file; otherwise the tutorial unit's image URL is loaded, so the unit must be set
     * before a call reaches that branch.
     */
    public void showImageWithClick(final String imagePath, boolean isGif, View.OnClickListener listener) {
        ImageView imageView = new AppCompatImageView(getContext());
        imageView.setOnClickListener(listener);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setId(R.id.TUTORIAL_IMAGE_VIEW_ID);
        imageView.setScaleType(ScaleType.FIT_XY);
        if (new File(imagePath).exists()) {
            loadImage(getContext(), "file://" + imagePath, imageView, false);
        } else {
            String urlPath = tutorialUnit.getImageUrl();
            loadImage(getContext(), urlPath, imageView, false);
        }
        removeAllViews();
        addView(imageView);
    }

    /**
     * true builds the button once and adds it over the current children, later re-adding it if
     * detached and making it visible; false only hides it, keeping it for reuse.
     */
    public void setRepeatVisible(boolean visibility) {
        if (visibility) {
            if (repeatImageView == null) {
                repeatImageView = new ImageView(getContext());
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;

                repeatImageView.setLayoutParams(layoutParams);
                repeatImageView.setId(R.id.TUTORIAL_REPEAT_IMAGE_VIEW_ID);
                repeatImageView.setImageResource(R.drawable.repeat_video);
                repeatImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setRepeatVisible(false);
                        if (videoView != null) {
                            videoView.start();
                            videoView.seekTo(seekPosition);
                            if (videoCallback != null) {
                                videoCallback.onPositionChanged(startState);
                                videoCallback.onStart();
                                if (tutorialUnit != null && tutorialUnit.getProgressType() == 1) {
                                    // Read at click time in milliseconds, passed on as seconds and
                                    // used to stop the loop.
                                    final int duration = videoView.getDuration();
                                    videoCallback.onStateChanged(tutorialUnit.getProgressType());
                                    videoCallback.onColorsReceived(tutorialUnit.getProgressBackgroundColor(), tutorialUnit.getProgressTintColor());
                                    videoCallback.onDurationReady(duration / 1000);

                                    // Reports playback progress in seconds every 500 ms until the video ends
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int progress = 0;
                                            if (videoView == null) {
                                                BKUtilLogger.devD("Video view is null");
                                                return;
                                            }
                                            // As in the first thread: at least one report, then
                                            // one every 500 ms while playing and short of the
                                            // duration.
                                            do {
                                                try {
                                                    if (videoCallback == null) {
                                                        return;
                                                    }

                                                    progress = videoView.getCurrentPosition() / 1000;
                                                    videoCallback.onProgress(progress);
                                                } catch (IllegalStateException e) {
                                                    break;
                                                }
                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            while (progressRunning && videoView.isPlaying() && videoView.getCurrentPosition() < duration);
                                        }
                                    }).start();

                                }
                            }
                        }
                    }
                });
                // The button is added on top of the current children. showVideo removes all views,
                // so the next show adds the kept button again.
                addView(repeatImageView);
            } else {
                // Re-adding only when detached avoids the exception addView throws for a view that
                // already has a parent.
                if (repeatImageView.getParent() == null) {
                    addView(repeatImageView);
                }
                repeatImageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (repeatImageView != null) {
                repeatImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Milliseconds from the current video view, or 0 before any video was shown.
     */
    public int getVideoCurrentPosition() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }

    /**
     * Read when the video prepares, when repeat is pressed and by showImageWithClick's fallback,
     * so a unit set later affects only later events.
     */
    public void setTutorialUnit(TutorialUnit tutorialUnit) {
        this.tutorialUnit = tutorialUnit;
    }

    /**
     * Read at each event and on every polling step; setting null makes running progress threads
     * return at their next check.
     */
    public void setVideoCallback(VideoCallback callback) {
        this.videoCallback = callback;
    }

}
