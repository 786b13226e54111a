package com.quadavan;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quadavan.apirequests.ApiEndpoints;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;

/**
 * Runs under WorkManager and sends local push statuses with false as the second argument.
 */
public class BKPushWorker extends Worker {

	public BKPushWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);

	}
	@Override
	public ListenableWorker.Result doWork() {
		// Any exception yields Result.failure(). Every other path, including a null context, yields
		// Result.success().
		try {

			final Context appContext = getApplicationContext();
			if (appContext != null) {
				// WorkManager may start the worker in a process where the SDK has not started, so the
				// endpoint comes from the preference the host set.
				if (ApiEndpoints.apiBaseUrl == null) {
					ApiEndpoints.apiBaseUrl = AppPreferences.getInstance(appContext).getString("endPointApis", null);
				}
				AuthManager manager = new AuthManager(appContext);
				manager.sendLocalPushStatuses(appContext,false);
				BKUtilLogger.showInfoLog("bk_test", "doWork done success");
			} else {
				BKUtilLogger.showInfoLog("bk_test", "context is null in worker class");
			}
			return ListenableWorker.Result.success();
		} catch (Exception e) {
			return ListenableWorker.Result.failure();
		}
	}
}
