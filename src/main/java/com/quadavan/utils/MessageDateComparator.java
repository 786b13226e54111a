package com.quadavan.utils;

import com.quadavan.inbox.pojos.InboxMessage;

import java.util.Comparator;

/**
 * Orders inbox messages by date (epoch seconds), oldest first.
 */
public class MessageDateComparator implements Comparator<InboxMessage> {

    @Override
    public int compare(InboxMessage first, InboxMessage second) {
        // Dates must be numeric strings. A null or non-numeric date throws NumberFormatException
        // out of the sort.
        return Long.compare(Long.parseLong(first.getDate()), Long.parseLong(second.getDate()));
    }
}
