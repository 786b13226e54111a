/*
 * Returns a random index in [0, size) that differs from the previous result by retrying
 * recursively; sizes of 0 or 1 always give 0. The previous result is one static value shared by
 * all callers and sizes.
 */
package com.quadavan.utils;

import java.util.Random;

public class RandomUtils {

    private static int lastValue;

    public static int nextNonRepeatingRandom(int size) {
        if (size <= 1) {
            return 0;
        }
        int newRand = new Random().nextInt(size) % size;
        if (newRand == lastValue) {
            newRand = nextNonRepeatingRandom(size);
        }
        lastValue = newRand;
        return newRand;
    }
}
