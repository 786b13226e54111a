package com.quadavan;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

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
