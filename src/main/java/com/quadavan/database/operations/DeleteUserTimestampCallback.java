package com.quadavan.database.operations;

import android.content.ContentValues;

import com.quadavan.database.DatabaseCallback;

import java.util.ArrayList;

// Inserts the delete-user record when none exists, otherwise updates it only if the new timestamp is newer.
class DeleteUserTimestampCallback implements DatabaseCallback {
    final UserInfoOperations userInfoOperations;
    final ContentValues values;
    final DatabaseCallback callback;
    final int requestId;
    final String appUid;

    DeleteUserTimestampCallback(UserInfoOperations userInfoOperations, ContentValues values, DatabaseCallback callback,
            int requestId, String appUid) {
        this.userInfoOperations = userInfoOperations;
        this.values = values;
        this.callback = callback;
        this.requestId = requestId;
        this.appUid = appUid;
    }

    @Override
    public void onResult(ArrayList<ContentValues> contentValues, byte status, int token) {
        // A null row list is treated as no existing record, so the record is inserted.
        if (contentValues == null) {
            userInfoOperations.insertDeleteUser(
                    -1, values, new DeleteUserForwardCallback(this)
            );
        } else {
            // If several rows come back, the last one's timestamp is used.
            Long contentUpdatedTime = 0L;
            for (int index = 0; index < contentValues.size(); index++) {
                contentUpdatedTime = contentValues.get(index).getAsLong("deleteUserUpdatedTime");
            }
            // The stored value was written from the same field, so both are in the same units.
            long currentUpdatedTime = values.getAsLong("deleteUserUpdatedTime");
            // When the new time is not later, nothing is written and the caller is told at once.
            if (currentUpdatedTime > contentUpdatedTime) {
                userInfoOperations.updateDeleteUser(
                        appUid, requestId, values, callback
                );
            } else {
                callback.onResult(null, status, requestId);
            }
        }
    }
}
