package com.quadavan.networking;

/**
 * One name/value parameter of an ApiRequest, sent in the URL's query.
 */
public class RequestParam {
	private final String name;
	private final String value;

	public RequestParam(String name, String value) {
		this.name = name;
		// May be null; addQueryParameter then adds the name without a value.
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
