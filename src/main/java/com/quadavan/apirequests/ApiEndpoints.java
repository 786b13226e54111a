package com.quadavan.apirequests;

/**
 * Base URLs of the API and of the events upload. The code names no host: BKSdk loads them at start
 * from the preferences endPointApis/endPointEvents, which the host sets and AuthManager updates.
 */
public class ApiEndpoints {
	public static String apiBaseUrl;
	public static String eventsBaseUrl;

	static String join(String base, String path) {
		// Puts exactly one slash between the parts: both "a" and "a/" joined with "auth" give
		// "a/auth".
		return base == null || base.endsWith("/") ? base + path : base + "/" + path;
	}
}
