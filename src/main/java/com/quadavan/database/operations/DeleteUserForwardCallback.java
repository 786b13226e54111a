/*
 * Relays the delete-user insert result to the original caller, swapping the insert's rows and -1
 * token for null and the request id held by DeleteUserTimestampCallback.
 */
package com.quadavan.database.operations;

import android.content.ContentValues;

import com.quadavan.database.DatabaseCallback;

import java.util.ArrayList;

class DeleteUserForwardCallback implements DatabaseCallback {
    final DeleteUserTimestampCallback timestampCallback;

    DeleteUserForwardCallback(DeleteUserTimestampCallback timestampCallback) {
        this.timestampCallback = timestampCallback;
    }

    @Override
    public void onResult(ArrayList<ContentValues> contentValues, byte status, int token) {
        timestampCallback.callback.onResult(null, status, timestampCallback.requestId);
    }
}
