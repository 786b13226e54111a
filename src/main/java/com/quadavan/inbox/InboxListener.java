package com.quadavan.inbox;

import com.quadavan.inbox.pojos.InboxMessage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives the result of InboxManager.init.
 */
public interface InboxListener {

    /**
     * The text of why init could not load the inbox.
     */
    void onError(String message);

    /**
     * @param updated      true when the server's inbox was empty or no stored row made a message
     * @param messages     newest first
     * @param dateHeaders  today's, yesterday's and then older dates, as DeviceIdProvider.formatDate
     *                     writes them
     * @param messagesByDate the messages under each header
     */
    void onInboxLoaded(boolean updated, ArrayList<InboxMessage> messages, ArrayList<String> dateHeaders,
                       HashMap<String, ArrayList<InboxMessage>> messagesByDate);
}
