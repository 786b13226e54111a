package com.quadavan.activity.customactivity;

/**
 * How a web component or mini game was left unfinished: closed before it was ready (MANUAL),
 * closed while ready (FORCE), or skipped by the page itself (EXTERNAL).
 */
public enum SkipType {
    /**
     * getValue, not the ordinal, goes into the skipType param; for example, MANUAL sends 1.
     */
    MANUAL(1), FORCE(2), EXTERNAL(3);

    private final int value;

    SkipType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
