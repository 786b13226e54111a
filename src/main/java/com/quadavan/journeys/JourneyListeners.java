package com.quadavan.journeys;

import com.squareup.duktape.Duktape;

/**
 * Callbacks of the journey engine.
 */
public class JourneyListeners {

    public interface DuktapeReadyListener {
        /**
         * Given the Duktape to load scripts into; JourneyEngine calls it synchronously.
         */
        void onDuktapeReady(Duktape duktape);
    }
}
