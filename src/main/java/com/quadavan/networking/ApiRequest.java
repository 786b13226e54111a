/*
 * A caller builds a request with the constructor and setters and fills getParams. NetworkManager
 * then turns it into an OkHttp call through toHttpRequest, or first rebuilds it with parse from
 * the text that toJson writes. The JSON form holds params as an object, so a name used twice keeps
 * only its last value there, while toHttpRequest sends every entry in list order.
 */
package com.quadavan.networking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes one request: its type id, method, URL, query parameters, JSON body and tag. Image
 * requests answer with a Bitmap. toString gives the JSON text that NetworkManager.sendRequest(String)
 * reads back.
 */
public class ApiRequest {
	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
	private final int type;
	private final String method;
	private final String url;
	private final List<RequestParam> params = new ArrayList<>();
	private String body;
	private String tag;
	private boolean image;

	public ApiRequest(int type, String method, String url) {
		this.type = type;
		this.method = method;
		this.url = url;
	}

	/** The live list: changes to it are sent. */
	public List<RequestParam> getParams() {
		return params;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	int getType() {
		return type;
	}

	String getUrl() {
		return url;
	}

	String getTag() {
		return tag;
	}

	boolean isImage() {
		return image;
	}

	Request toHttpRequest() {
		// Parameters are added to any query the URL already has and are encoded by OkHttp; a URL
		// that can't be parsed throws here.
		HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
		for (RequestParam param : params) {
			urlBuilder.addQueryParameter(param.getName(), param.getValue());
		}
		Request.Builder builder = new Request.Builder().url(urlBuilder.build());
		// Only the exact text GET goes without a body; every other method sends the body as JSON,
		// or an empty one when it is null.
		if ("GET".equals(method)) {
			builder.get();
		} else {
			builder.method(method, RequestBody.create(body == null ? "" : body, JSON));
		}
		return builder.build();
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		JSONObject paramsJson = new JSONObject();
		for (RequestParam param : params) {
			paramsJson.put(param.getName(), param.getValue());
		}
		// org.json drops a key that is put with a null value, so a null body or tag is left out,
		// and the has checks in parse read it back as null.
		json.put("type", type).put("method", method).put("url", url).put("params", paramsJson)
				.put("body", body).put("tag", tag).put("image", image);
		return json;
	}

	@Override
	public String toString() {
		try {
			return toJson().toString();
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Type, method, url and params must be present or a JSONException is thrown; parameter order
	 * follows the object's key order.
	 */
	static ApiRequest parse(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		ApiRequest request = new ApiRequest(json.getInt("type"), json.getString("method"), json.getString("url"));
		JSONObject paramsJson = json.getJSONObject("params");
		Iterator<String> names = paramsJson.keys();
		while (names.hasNext()) {
			String name = names.next();
			request.params.add(new RequestParam(name, paramsJson.getString(name)));
		}
		request.body = json.has("body") ? json.getString("body") : null;
		request.tag = json.has("tag") ? json.getString("tag") : null;
		request.image = json.optBoolean("image");
		return request;
	}
}
