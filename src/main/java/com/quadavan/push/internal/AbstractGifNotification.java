/*
 * Shows an animated GIF inside a notification by swapping frame bitmaps into one RemoteViews and
 * re-posting the notification under the same id. showGif wires a GifDecoder subclass whose
 * updateFrame callback reads the remoteViews, notification and notificationId fields, so those
 * fields are set before the decoder starts. Subclasses supply the views and build the notification
 * around them. The decoder is registered under the notification id with
 * GifNotificationDeleteReceiver.
 */
package com.quadavan.push.internal;

import android.app.Notification;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class AbstractGifNotification {

    private final NotificationManagerCompat notificationManager;
    private GifDecoder gifDecoder;
    private RemoteViews remoteViews;
    private Notification notification;
    private int notificationId;

    public AbstractGifNotification(final NotificationManagerCompat notificationManager) {
        this.notificationManager = notificationManager;
    }


    public void showGif(InputStream inputStream, final int viewId) {


        // The callback reads remoteViews, notification and notificationId at each frame, so each
        // later showGif on this instance redirects earlier decoders too.
        gifDecoder = new GifDecoder(GifStreamReader.read(inputStream)) {
            @Override
            protected void updateFrame(int frameIndex, Bitmap frame, int frameDelay, int frameCount) {

                Log.d("GifNotification", "updateFrame() called with:" + " frameIndex" +
                                " = [" + frameIndex + "], " + "delay" +
                                " = [" + frameDelay + "], " + "frameCount" +
                                " = [" + frameCount + "]");


                remoteViews.setImageViewBitmap(viewId, frame);
                notificationManager.notify(notificationId, notification);

            }
        };
        remoteViews = createRemoteViews();


        // A fresh id from the shared counter, so two GIFs never share an id.
        notificationId = PushNotificationUtils.nextNotificationId();

        notification = buildNotification(remoteViews,notificationId);
        // Only the first post alerts, so frame updates don't sound or vibrate.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;


        notificationManager.notify(notificationId, notification);
        // Started only after the first notify, so every frame update targets a notification that
        // is already posted.
        gifDecoder.start();


        GifNotificationDeleteReceiver.registerDecoder(notificationId, gifDecoder);


    }

    public void showGifFromFile(String gif ,int viewId) throws FileNotFoundException {

        // A path that cannot be opened throws here, before anything is posted.
        showGif(new FileInputStream(gif),viewId);


    }

    protected abstract Notification buildNotification(RemoteViews remoteViews,int id);

    protected abstract RemoteViews createRemoteViews();


}
