package com.quadavan.activity.opinionpoll.charting;

import java.util.Random;

public class ChartUtils {
    private static final Random RANDOM = new Random();

    /**
     * A random int from min (inclusive) to maxExclusive (exclusive), e.g. (0, size) gives a list
     * index.
     */
    public static int randomInt(int min, int maxExclusive) {
        // nextInt needs a positive bound, so maxExclusive must be above min or this throws; (0, 0)
        // on an empty list throws too.
        return min + RANDOM.nextInt(maxExclusive - min);
    }
}
