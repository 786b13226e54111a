/*
 * Feeds the processed response text into the manager's parseResponse, with the status and context
 * captured from the network handler.
 */
package com.quadavan.inbox;

class InboxDataCallback implements InboxManager.ResultCallback {
    final InboxResponseHandler handler;
    final int status;

    InboxDataCallback(InboxResponseHandler handler, int status) {
        this.handler = handler;
        this.status = status;
    }

    @Override
    public void onResult(String result) {
        handler.manager.parseResponse(result, status, handler.context);
    }
}
