package com.quadavan.push.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stops the GIF of an animated notification when the notification is dismissed ("gifDelete").
 */
public class GifNotificationDeleteReceiver extends BroadcastReceiver {

    /**
     * Keyed by notification id; every access synchronizes on the map itself.
     */
    private static final Map<Integer, GifDecoder> DECODERS = new HashMap<Integer, GifDecoder>();

    static void registerDecoder(int notificationId, GifDecoder decoder) {
        GifDecoder previous;
        synchronized (DECODERS) {
            previous = DECODERS.put(notificationId, decoder);
        }
        // A new GIF under the same id replaces the old notification, so the old frames stop.
        if (previous != null && previous != decoder) {
            // Stopped outside the lock; the map is only held for the change.
            previous.stop();
        }
    }

    static void stopDecoder(int notificationId) {
        GifDecoder decoder;
        synchronized (DECODERS) {
            decoder = DECODERS.remove(notificationId);
        }
        if (decoder != null) {
            decoder.stop();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("gifDelete".equals(intent.getAction())) {
            // Reads the "notificationId" extra, while the tap path reads "notifId".
            stopDecoder(intent.getIntExtra("notificationId", -1));
        }
    }
}
