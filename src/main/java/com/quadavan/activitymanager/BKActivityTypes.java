package com.quadavan.activitymanager;

/**
 * This enum represents the world of activities in SDK. EDIT this definition of
 * enum if you are adding any new type of supported element.
 */
public enum BKActivityTypes {
	ACTIVITY_SURVEY(0),
	ACTIVITY_RATINGS(1),
	ACTIVITY_BANNER_AD(2),
	ACTIVITY_FULLSCREEN_AD(3),
	ACTIVITY_CUSTOM_AD(4),
	ACTIVITY_OPINION_POLL(5),
	ACTIVITY_ANY(20),
	ACTIVITY_TUTORIAL(7),
	ACTIVITY_IN_APP_MESSAGE(8),
	ACTIVITY_BADGES(9),
	ACTIVITY_SCREEN_TIPS(10),
	ACTIVITY_TRIVIA(11),
	ACTIVITY_WEB_COMPONENT(12),
	ACTIVITY_MINI_GAMES(13);

	private final int code;

	BKActivityTypes(int code) {
		this.code = code;
	}

	/**
	 * Matches by code; an unknown code returns null.
	 */
	public static BKActivityTypes parse(int code) {
		BKActivityTypes[] values = values();
		for (BKActivityTypes bkActivityType : values) {
			if (bkActivityType.code == code) {
				return bkActivityType;
			}
		}
		return null;
	}

	public int getValue() {
		return code;
	}

	/**
	 * Unknown codes yield "unknown_activity" rather than null.
	 */
	public static String toString(int code) {
		String str = null;
		BKActivityTypes[] values = values();
		for (BKActivityTypes bkActivityType : values) {
			if (bkActivityType.code == code) {
				str = bkActivityType.name();
			}
		}
		if (str == null) {
			str = "unknown_activity";
		}
		return str;
	}
}
