package com.quadavan.inbox;

/**
 * Told when ActivityManager opens the screen of an inbox message.
 */
public interface InboxCallback {
    /**
     * No arguments: which message was opened is not passed here.
     */
    void onActivityOpened();
}
