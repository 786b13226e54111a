package com.quadavan.networking;

/**
 * Receives the result of one request, exactly once, on the main looper.
 */
public interface ResponseListener {
	/**
	 * @param requestType the request's type id (9001 for auth)
	 * @param url the URL the request went to
	 * @param status 0 on success, else the HTTP status code, or -1 when no reply came
	 * @param response the body as text (JSON); a Bitmap for image requests; null when no reply came
	 * @param tag the request's tag, or the error text when the request has none and failed
	 */
	void onResponse(int requestType, String url, int status, Object response, String tag);
}
