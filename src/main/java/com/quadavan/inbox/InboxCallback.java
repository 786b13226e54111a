package com.quadavan.inbox;

/**
 * Told when ActivityManager2 opens the screen of an inbox message.
 */
public interface InboxCallback {
    void onActivityOpened();
}
