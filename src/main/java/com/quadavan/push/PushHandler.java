/*
 * Callbacks for app-specific push behaviour. NotificationDispatcher calls onForegroundPush for
 * non-pooled pushes arriving while the app is in the foreground.
 */
package com.quadavan.push;

import android.content.Context;
import android.os.Bundle;

public interface PushHandler {

    public String describe(Context context);

    public void onForegroundPush(Context context, Bundle extra);

    public int resolveIconId(Bundle extra, Context context);

    public int resolveColor(Bundle bundle, Context context);

}
