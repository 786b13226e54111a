/*
 * Queues app registration requests and sends them one at a time, using the static
 * registrationInProgress flag to allow only one request in flight. enqueue appends an entry
 * holding the app uid, the event type and a weak reference to the context, then calls
 * processQueue. processQueue takes the oldest entry, builds a registration request whose appuid
 * parameter is replaced by the queued uid, and sends it. The response listener records the
 * registration through BKSdk only on status 0, then clears the flag and moves on to the next
 * entry.
 */
package com.quadavan.apirequests;

import android.content.Context;

import com.quadavan.BKSdk;
import com.quadavan.networking.ApiRequest;
import com.quadavan.networking.NetworkManager;
import com.quadavan.networking.RequestParam;
import com.quadavan.networking.ResponseListener;
import com.quadavan.utils.DeviceIdProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RegistrationQueue {
	private static final List<PendingRegistration> pendingRegistrations = new ArrayList<>();
	private static boolean registrationInProgress = false;

	/**
	 * Restarts processing from the response listener; it does nothing while a request is still
	 * marked in progress.
	 */
	static void resume() {
		processQueue();
	}

	public static void enqueue(final String appUid, int eventType, Context context) {
		pendingRegistrations.add(new PendingRegistration(appUid, eventType, new WeakReference<>(context)));
		processQueue();
	}

	private static void processQueue() {
		if (!registrationInProgress) {
			if (pendingRegistrations.size() > 0) {
				registrationInProgress = true;
				// Entries are taken from the front, so registrations are sent in enqueue order.
				final PendingRegistration pending = pendingRegistrations.remove(0);
				Context context = pending.contextRef.get();
				// The context has been garbage-collected, so the entry is dropped without a
				// request. The flag is cleared before the recursive call so that the next entry
				// can start; each dropped entry adds one stack frame.
				if(context == null) {
					registrationInProgress = false;
					processQueue();
					return;
				}
				ApiRequestBuilder builder = new ApiRequestBuilder(context);
				ApiRequest request = builder.buildRegistrationRequest(pending.eventType);
				// replace any existing appuid parameter with the queued one
				List<RequestParam> params = request.getParams();
				for(int i = 0; i < params.size(); i++) {
					if(params.get(i).getName().equalsIgnoreCase("appuid")) {
						params.remove(i);
						break;
					}
				}
				// Added after the removal so that the request carries exactly one appuid, the
				// queued one, whatever the builder put in.
				params.add(new RequestParam("appuid", pending.appUid));
				NetworkManager.execute(request, new ResponseListener() {
					@Override
					public void onResponse(int requestType, String url,
					                       int status, Object responseBody,  String cacheTag) {
						// A status of 0 counts as success. On any other status the entry has
						// already been removed from the queue and is not registered.
						boolean result = status == 0;
						if (result) {
							BKSdk.getInstance().registerApp(context, pending.appUid, pending.eventType,
									1, DeviceIdProvider.getDeviceId());
						}
						// Cleared on both success and failure so that a failed request does not
						// stall the queue.
						registrationInProgress = false;
						resume();
					}
				});
			}
		}
	}

	private static class PendingRegistration {
		final String appUid;
		final int eventType;
		final WeakReference<Context> contextRef;

		public PendingRegistration(String appUid, int eventType, WeakReference<Context> contextRef) {
			this.appUid = appUid;
			this.eventType = eventType;
			this.contextRef = contextRef;
		}
	}
}
