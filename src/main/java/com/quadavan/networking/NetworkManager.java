package com.quadavan.networking;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests asynchronously over OkHttp. Each listener is called exactly once, on the main
 * looper: status 0 with the body on a 2xx reply, the HTTP code on any other reply, -1 when no
 * reply came or it could not be read. XML replies are turned into JSON text by XmlMapParser.
 */
public class NetworkManager {
	/**
	 * One shared client, so all requests share its connection pool and threads.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	public static void execute(final ApiRequest request, final ResponseListener listener) {
		try {
			client.newCall(request.toHttpRequest()).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					deliver(request, listener, -1, null, e.toString());
				}

				@Override
				public void onResponse(Call call, Response response) {
					// 0 replaces the 2xx code; the code itself still goes into the error text.
					int status = response.isSuccessful() ? 0 : response.code();
					Object body;
					try (ResponseBody responseBody = response.body()) {
						MediaType type = responseBody.contentType();
						// Only a 2xx reply to an image request is decoded. A failed image request
						// gets its body as text instead.
						if (status == 0 && request.isImage()) {
							body = BitmapFactory.decodeStream(responseBody.byteStream());
							// Undecodable image data counts as no reply, with a null Bitmap.
							if (body == null) {
								status = -1;
							}
						} else if (type != null && type.subtype().contains("xml")) {
							body = new JSONObject(new XmlMapParser().parse(responseBody.byteStream())).toString();
						} else {
							body = responseBody.string();
						}
					} catch (Exception e) {
						deliver(request, listener, -1, null, e.toString());
						// Returns so the listener is not called twice.
						return;
					}
					deliver(request, listener, status, body, "HTTP " + response.code());
				}
			});
		} catch (RuntimeException e) {
			// a URL that can't be used (e.g. no endpoint set) fails like an unreachable one
			deliver(request, listener, -1, null, e.toString());
		}
	}

	/** Sends a request given as the text of ApiRequest.toString(). */
	public static void sendRequest(String request, ResponseListener listener) {
		try {
			execute(ApiRequest.parse(request), listener);
		} catch (JSONException e) {
			// The text did not parse: type 0 and a null URL are reported.
			deliver(null, listener, -1, null, e.toString());
		}
	}

	private static void deliver(final ApiRequest request, final ResponseListener listener, final int status,
	                            final Object body, final String error) {
		// Posted even when already on the main thread, so the listener never runs inside execute.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String tag = request == null ? null : request.getTag();
				listener.onResponse(request == null ? 0 : request.getType(), request == null ? null : request.getUrl(),
						status, body, tag != null || status == 0 ? tag : error);
			}
		});
	}
}
