package com.quadavan.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class NamedThreadFactory used for creating or assigning custom name to a new thread.
 */
public class NamedThreadFactory implements ThreadFactory {
    
    /** The thread count. */
    private final AtomicInteger threadCount;
    
    /** The name prefix. */
    private final String namePrefix;

    /**
     * Instantiates a new named thread factory.
     *
     * @param name the name
     */
    public NamedThreadFactory(String name) {
        namePrefix = name;
        // The counter starts at 0, so threads are named prefix-0, prefix-1, and so on.
        threadCount = new AtomicInteger(0);
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
     */
    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement is atomic, so concurrent calls never produce the same number.
        return new Thread(r, namePrefix + "-" + threadCount.getAndIncrement());
    }
}
