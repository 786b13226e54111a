/*
 * Receives the inbox network response and, on success, hands its text to the caller's
 * ResponseProcessor with a callback that leads to parseResponse; failures are only logged.
 */
package com.quadavan.inbox;

import android.content.Context;

import com.quadavan.networking.ResponseListener;
import com.quadavan.utils.BKUtilLogger;

class InboxResponseHandler implements ResponseListener {
    final InboxManager  manager;
    final InboxManager.ResponseProcessor responseProcessor;
    final Context context;

    InboxResponseHandler(InboxManager manager, InboxManager.ResponseProcessor responseProcessor, Context context) {
        this.manager = manager;
        this.responseProcessor = responseProcessor;
        this.context = context;
    }

    @Override
    public void onResponse(int requestId, String tag, int responseCode, Object response, String errorMessage) {
        if (responseCode == 0) {
            // The response code 0 is stored in the callback and reaches parseResponse as its
            // responseCode.
            responseProcessor.processResponse(response.toString(), new InboxDataCallback(this, responseCode));
        } else {
            BKUtilLogger.showErrorLog("bk_test", " inbox error==" + errorMessage);

        }
    }
}
