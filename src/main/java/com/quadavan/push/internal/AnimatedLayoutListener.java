package com.quadavan.push.internal;

import android.content.Context;
import android.content.Intent;

/**
 * Receives a tap on an animated (GIF) push: stops its frames, then handles the tap as any push.
 */
public class AnimatedLayoutListener extends EnhancedPushListener {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stops the frames before super cancels the notification. A missing notifId gives -1.
        GifNotificationDeleteReceiver.stopDecoder(intent.getIntExtra("notifId", -1));
        super.onReceive(context, intent);
    }
}
