/*
 * Sends payload requests one at a time and merges queued requests that share a key before each
 * send. enqueue appends a PendingRequest and calls processQueue. processQueue takes the head entry
 * and folds the directly following entries with the same key into it through mergeRequests, so one
 * network call carries their combined JSON and ContentValues. When the response arrives, the
 * listener passes success, the merged values and the cacheTag to the head entry's callback, clears
 * requestInProgress and continues with the queue. releaseLock lets outside code clear the flag.
 */
package com.quadavan.apirequests;

import android.content.ContentValues;
import android.content.Context;

import com.quadavan.networking.ApiRequest;
import com.quadavan.networking.NetworkManager;
import com.quadavan.networking.ResponseListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestQueue {
	private static final List<PendingRequest> pendingRequests = new ArrayList<>();
	private static boolean requestInProgress = false;

	static void resume() {
		processQueue();
	}

	public static void enqueue(final String json, final String key, final Context context,
	                    final ArrayList<ContentValues> values, final ResponseCallback callback) {
		pendingRequests.add(new PendingRequest(key, json, callback,
				values, new WeakReference<>(context)));
		processQueue();
	}

	/**
	 * Merges pending into current, changing only current. Payload arrays hold objects matched on
	 * "k": a match with a strictly larger "t" is replaced in place, and an unmatched key is
	 * appended. For example, current [{k:a,t:5}] merged with pending [{k:a,t:7},{k:b,t:1}] gives
	 * [{k:a,t:7},{k:b,t:1}].
	 */
	private static void mergeRequests(PendingRequest pending, PendingRequest current) {
		try {
			JSONArray secondRequest = new JSONArray(pending.payload);
			JSONArray firstRequest = new JSONArray(current.payload);

			for(int i = 0; i < secondRequest.length(); i++) {
				JSONObject pi = secondRequest.optJSONObject(i);
				String pk = pi.optString("k");
				long pt = pi.optLong("t");
				boolean primaryFound = false;
				for(int j = 0; j < firstRequest.length(); j++) {
					JSONObject ci = firstRequest.optJSONObject(j);
					primaryFound = ci.optString("k").equals(pk);
					// When timestamps are equal or older, the entry already in current is kept.
					if(primaryFound && pt > ci.optLong("t")) {
						firstRequest.put(j, pi);
					}
					if(primaryFound) {
						break;
					}
				}
				if(!primaryFound) {
					firstRequest.put(pi);
				}
			}
			// If either payload fails to parse, the exception fires before this line and before
			// the values loop, so current stays unchanged.
			current.payload = firstRequest.toString();

			for(ContentValues si : pending.values) {
				String sk = si.getAsString("fieldKey");
				int st = si.getAsInteger("fieldType");
				long su = si.getAsLong("updatedTime");

				boolean previousFound = false;
				for(int i = 0; i < current.values.size(); i++) {
					ContentValues fi = current.values.get(i);
					String fk = fi.getAsString("fieldKey");
					int ft = fi.getAsInteger("fieldType");
					long fu = fi.getAsLong("updatedTime");
					// A match needs the same fieldKey and fieldType and a strictly newer
					// updatedTime. A row with the same key and type that is not newer therefore
					// fails the match and is appended as a separate row.
					previousFound = sk.equals(fk) && st == ft && su > fu;
					if(previousFound) {
						current.values.set(i, si);
						break;
					}
				}
				if(!previousFound) {
					current.values.add(si);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void processQueue() {
		if (!requestInProgress) {
			if (pendingRequests.size() > 0) {
				requestInProgress = true;
				final PendingRequest current = pendingRequests.remove(0);
				// fold following requests with the same key into the current one
				while(pendingRequests.size() > 0 && pendingRequests.get(0).key.equals(current.key)) {
					PendingRequest pending = pendingRequests.remove(0);
					mergeRequests(pending, current);
				}
				// The merged request's context is checked only after merging. If it has been
				// collected, the whole merged request is discarded and its callback is never
				// called.
				Context context = current.contextRef.get();
				if(context == null) {
					requestInProgress = false;
					processQueue();
					return;
				}
				ApiRequest request = new ApiRequestBuilder(context).buildPayloadRequest(current.payload,
						current.key);
				NetworkManager.execute(request, new ResponseListener() {
					@Override
					public void onResponse(int requestType, String url,
					                       int status, Object responseBody,  String cacheTag) {
						boolean result = status == 0;
						// Only the head entry's callback is called; the callbacks of merged
						// entries are not. The cacheTag is handed on as the clientQueueId.
						current.callback.onResult(result, current.values, cacheTag);
						requestInProgress = false;
						resume();
					}
				});
			}
		}
	}

	/**
	 * Clears the flag without calling processQueue, so entries already queued wait until the next
	 * enqueue or response.
	 */
	public static void releaseLock() {
		requestInProgress = false;
	}

	public interface ResponseCallback {
		void onResult(boolean result, ArrayList<ContentValues> finalValues, String clientQueueId);
	}

	private static class PendingRequest {
		final String key;
		/**
		 * Not final because mergeRequests replaces it with the merged JSON text.
		 */
		String payload;
		final ResponseCallback callback;
		private final ArrayList<ContentValues> values;
		final WeakReference<Context> contextRef;

		public PendingRequest(String key, String payload, ResponseCallback callback,
		                      ArrayList<ContentValues> values, WeakReference<Context> contextRef) {
			this.key = key;
			this.payload = payload;
			this.callback = callback;
			this.values = values;
			this.contextRef = contextRef;
		}
	}
}
