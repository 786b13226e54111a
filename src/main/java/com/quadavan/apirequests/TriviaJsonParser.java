/*
 * Turns a trivia activity JSON string into ActivityData holding a TriviaQuestion and its
 * QuestionGroups, and builds the response JSON after the user has answered. parseActivity reads
 * the string given to the constructor and copies the top-level settings. It then parses each
 * supported question and its options through parseOptions, adds up each question's maximum score,
 * and attaches grade bands sorted by parseGrades. buildResponseJson works the other way on a
 * filled-in ActivityData. It reports each question's selected option ids with their summed bit
 * value, picks the grade whose score range holds the total score, and stores that grade and the
 * finished payload back on the TriviaQuestion.
 */
package com.quadavan.apirequests;

import android.text.TextUtils;

import com.quadavan.BKSdk;
import com.quadavan.activity.JsonHelper;
import com.quadavan.activity.trivia.ChartType;
import com.quadavan.activity.trivia.QuestionType;
import com.quadavan.activity.trivia.pojos.AnswerOption;
import com.quadavan.activity.trivia.pojos.QuestionGroup;
import com.quadavan.activity.trivia.pojos.QuestionList;
import com.quadavan.activity.trivia.pojos.ResponseItem;
import com.quadavan.activity.trivia.pojos.ResultCounts;
import com.quadavan.activity.trivia.pojos.TriviaQuestion;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.DeviceInfo;
import com.quadavan.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriviaJsonParser {
	private String json;

	/**
	 * parseActivity reads the json field, so an instance made here is for parseGrades and
	 * buildResponseJson.
	 */
	public TriviaJsonParser() {
	}

	public TriviaJsonParser(String json) {
		this.json = json;
	}

	/**
	 * Maps the four supported question types to their numeric codes, and any other type to 1, for
	 * the question_type field of the response.
	 */
	private int getQuestionTypeCode(QuestionType type) {
		switch (type) {
		case Q_SINGLE_SELECTION_WITHOUT_FREE_FORM:
			return QuestionType.Q_SINGLE_SELECTION_WITHOUT_FREE_FORM.getValue();
		case Q_IMAGE_BASED_QUESTION:
			return QuestionType.Q_IMAGE_BASED_QUESTION.getValue();
		case Q_ANSWER_CONTAINS_IMAGE:
			return QuestionType.Q_ANSWER_CONTAINS_IMAGE.getValue();
		case Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER:
			return QuestionType.Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER.getValue();
		default:
		}
		return 1;
	}

	/**
	 * Turns the numeric questionType string into one of the four supported types. It returns null
	 * for a code with no name or an unsupported type, and parseActivity then skips that question.
	 * The string must be a decimal integer, or parseInt throws.
	 */
	private QuestionType parseQuestionType(String qType) {
		String code = QuestionType.nameForValue(Integer.parseInt(qType));
		if (!TextUtils.isEmpty(code)) {
			QuestionType type = QuestionType.valueOf(code);
			switch (type) {
			case Q_SINGLE_SELECTION_WITHOUT_FREE_FORM:
				return QuestionType.Q_SINGLE_SELECTION_WITHOUT_FREE_FORM;
			case Q_IMAGE_BASED_QUESTION:
				return QuestionType.Q_IMAGE_BASED_QUESTION;
			case Q_ANSWER_CONTAINS_IMAGE:
				return QuestionType.Q_ANSWER_CONTAINS_IMAGE;
			case Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER:
				return QuestionType.Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER;
			default:
			}
		}
		return null;
	}

	/**
	 * Builds one ResponseItem per element of the options array; every element must be a JSON
	 * object for the cast to succeed. "max" is stored as the weight and "min" as the position.
	 */
	private ArrayList<ResponseItem> parseOptions(JSONArray array) throws JSONException {
		ArrayList<ResponseItem> items = new ArrayList<>();
		for (int i = 0, n = array.length(); i < n; i++) {
			ResponseItem item = new ResponseItem();
			JSONObject object = (JSONObject) array.get(i);
			item.setOptionId(JsonHelper.getStringOnly(object, "id"));
			item.setLabel(JsonHelper.getStringOnly(object, "option"));
			item.setWeight(JsonHelper.getIntValue(object, "max"));
			item.setPosition(JsonHelper.getIntValue(object, "min"));
			item.setMaxLabel(JsonHelper.getStringOnly(object, "max_label"));
			item.setMinLabel(JsonHelper.getStringOnly(object, "min_label"));
			int explanation = JsonHelper.parseIntField(object, "is_explanation_required");
			// Any nonzero is_explanation_required value marks the item exclusive.
			if (explanation == 0) {
				item.setExclusive(false);
			} else {
				item.setExclusive(true);
			}
			item.setHint(JsonHelper.getStringOnly(object, "comment_label"));
			// bit_value is required: get throws JSONException when it is missing. Its text must
			// parse as a long, so 4 and "4" are accepted but 4.5 is not.
			Long bitValue = Long.parseLong(object.get("bit_value").toString());
			item.setBitValue(bitValue);
			int score = JsonHelper.getIntValue(object, "points");
			item.setScore(Integer.valueOf(score));
			boolean isCorrect = JsonHelper.getBooleanValue(object, "is_correct_ans");
			item.setCorrect(isCorrect);
			item.setOptionImage(JsonHelper.getStringOnly(object, "optionImg"));
			item.setOptionImageUrl(JsonHelper.getStringOnly(object, "optionImgUrl"));
			items.add(item);
		}
		return items;
	}

	/**
	 * Each key of the object is a grade label that maps to an object with its min and max score,
	 * reward fields, text and count. The options are sorted by label as strings, so "A" comes
	 * before "B", and "10" comes before "9".
	 */
	public QuestionList parseGrades(JSONObject object) throws JSONException {
		Iterator<String> keys = object.keys();
		ArrayList<AnswerOption> options = new ArrayList<>();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject obj = object.getJSONObject(key);
			AnswerOption option = new AnswerOption();
			option.setGrade(key);
			option.setMinScore(JsonHelper.getIntValue(obj, "min"));
			option.setMaxScore(JsonHelper.getIntValue(obj, "max"));
			option.setRewardType(JsonHelper.getStringOnly(obj, "reward_type"));
			option.setAltText(JsonHelper.getStringOnly(obj, "reward"));
			option.setAnswerText(JsonHelper.getStringOnly(obj, "localized_text"));
			option.setCount(JsonHelper.getIntValue(obj, "count"));
			options.add(option);
		}
		Collections.sort(options, new GradeComparator());
		QuestionList questionList = new QuestionList();
		questionList.setGrades(options);
		return questionList;
	}

	public class GradeComparator implements Comparator<AnswerOption> {
		@Override
		public int compare(AnswerOption left, AnswerOption right) {
			// Null options sort before non-null ones; non-null options are ordered by grade label.
			if (left == null) {
				return -1;
			}
			if (right == null) {
				return 1;
			}
			return left.getGrade().compareTo(right.getGrade());
		}
	}

	/**
	 * Throws JSONException when activityType, data or questions is missing. data must be a JSON
	 * object for the cast to succeed.
	 */
	public ActivityData parseActivity() throws JSONException {
		ActivityData activityData = new ActivityData();
		ArrayList<QuestionGroup> grp = new ArrayList<>();
		JSONObject json = new JSONObject(this.json);
		String activityType = json.getString("activityType");
		activityData.setActivityType(UiUtils.parseActivityType(activityType));
		JSONObject data = (JSONObject) json.get("data");
		String id = JsonHelper.getStringOnly(data,"id");
		String campaignId = JsonHelper.getStringOnly(data,"campaignId");
		int allUsersFlag = JsonHelper.getIntValue(data,"allUsersFlag");
		activityData.setActivityId(id);
		activityData.setCampaignId(campaignId);
		activityData.setAllUsersFlag(allUsersFlag);

		String activityId = JsonHelper.getStringOnly(data,"messageId");
		activityData.setMessageId(activityId);
		int allowSkip = JsonHelper.parseIntField(data, "allowSkip");
		int fullScreen = JsonHelper.getIntValue(data, "fullScreen");
		int floatNum = JsonHelper.getIntValue(data, "floatButton");
		// Only the exact value 1 enables the float button; the same holds for allowSkip and
		// fullScreen below.
		boolean floatButton = floatNum == 1;

		String thankYouMessage = JsonHelper.getStringOnly(data, "thankyouMessage");
		String description = JsonHelper.getStringOnly(data, "description");
		String descImage = JsonHelper.getStringOnly(data, "descImage");
		String descImageUrl = JsonHelper.getStringOnly(data, "descImageUrl");

		TriviaQuestion triviaQuestion = new TriviaQuestion();
		triviaQuestion.setResponseMandatory(JsonHelper.getBooleanValue(data, "responseMandatory"));
		triviaQuestion.setQuestionText(JsonHelper.getStringOnly(data, "title"));
		triviaQuestion.setNote(JsonHelper.getStringOnly(data, "name"));
		triviaQuestion.setTag(JsonHelper.getStringOnly(data,"actDirPath"));
		triviaQuestion.setThankYouMessage(thankYouMessage);
		triviaQuestion.setDescription(description);
		triviaQuestion.setDescImage(descImage);
		triviaQuestion.setDescImageUrl(descImageUrl);
		triviaQuestion.setContinueButton(JsonHelper.getStringOnly(data,"continue_btn"));
		triviaQuestion.setTqButton(JsonHelper.getStringOnly(data,"tq_btn"));
		triviaQuestion.setPrevButton(JsonHelper.getStringOnly(data, "prev_btn"));
		triviaQuestion.setNextButton(JsonHelper.getStringOnly(data, "next_btn"));
		triviaQuestion.setLeaderBoardTitle(JsonHelper.getStringOnly(data, "leader_board_title"));
		triviaQuestion.setLinkedActionTag(JsonHelper.getStringOnly(data, "linkedActionTag"));
		triviaQuestion.setScoreLabel(JsonHelper.getStringOnly(data, "score_label"));
		triviaQuestion.setGradeLabel(JsonHelper.getStringOnly(data, "grade_label"));
		triviaQuestion.setResponseLabel(JsonHelper.getStringOnly(data, "response_label"));


		triviaQuestion.setAllowSkip(allowSkip == 1);
		triviaQuestion.setFullScreen(fullScreen == 1);
		triviaQuestion.setFloatButton(floatButton);

		// unknown leaderboard types fall back to "none"
		String prompt = JsonHelper.getStringOnly(data, "leaderBoardType");
		try {
			// The returned value is not used; the call only checks that the name exists in
			// ChartType.
			ChartType.valueOf(prompt).getValue();
		} catch (Exception e) {
			prompt = ChartType.none.name();
		}
		triviaQuestion.setLeaderBoardType(prompt);

		try {
			// A timer_settings value that is not a JSON object fails the cast, and the exception
			// skips the whole block without error.
			JSONObject obj = (JSONObject) data.opt("timer_settings");
			if (obj != null) {
				triviaQuestion.setTimerEnabled(JsonHelper.getBooleanValue(obj, "limit"));
				triviaQuestion.setTimerSeconds(JsonHelper.getIntValue(obj, "value"));
				// A level of 1 selects a per-question timer; any other value gives false.
				triviaQuestion.setPerQuestionTimer(JsonHelper.getIntValue(obj, "level") == 1);
			}
		} catch (Exception e) {
		}

		triviaQuestion.setRewardUser(JsonHelper.getBooleanValue(data, "rewardUser"));
		triviaQuestion.setCorrectAnswerColor(JsonHelper.getStringOnly(data, "correctAnswerFontcolor"));
		triviaQuestion.setWrongAnswerColor(JsonHelper.getStringOnly(data, "wrongAnswerFontcolor"));

		// The running total is stored by setMaxScore as the quiz maximum. Questions with an
		// unsupported type are skipped entirely and add nothing to it.
		JSONArray questions = data.getJSONArray("questions");
		int maxScoreAggregated = 0;
		for (int i = 0; i < questions.length(); i++) {
			JSONObject obj = (JSONObject) questions.get(i);
			QuestionGroup qGroup = new QuestionGroup();
			qGroup.setQuestionId(JsonHelper.getStringOnly(obj, "questionId"));
			String qType = JsonHelper.getStringOnly(obj, "questionType");
			// When the type is null, the question gets no group and adds nothing to the score.
			final QuestionType type = parseQuestionType(qType);
			if (type != null) {
				qGroup.setType(type);
				qGroup.setQuestionImage(JsonHelper.getStringOnly(obj, "questionImage"));
				qGroup.setQuestionImageUrl(JsonHelper.getStringOnly(obj, "questionImageUrl"));
				qGroup.setQuestionText(JsonHelper.getStringOnly(obj, "question"));
				qGroup.setPlaceholder(JsonHelper.getStringOnly(obj, "freeFormCommentLabel"));
				try {
					// The same activity-wide timer settings are copied onto every question group.
					// As above, a non-object value fails the cast and is ignored.
					JSONObject tempObj = (JSONObject) data.opt("timer_settings");
					if (tempObj != null) {
						qGroup.setDirty(JsonHelper.getBooleanValue(tempObj, "limit"));
						qGroup.setTimerSeconds(JsonHelper.getIntValue(tempObj, "value"));
						qGroup.setFocused(JsonHelper.getIntValue(tempObj, "level") == 1);
					}
				} catch (Exception e) {
				}
				ResultCounts options = null;
				// When question_settings is absent, options stays null, and the scoring below
				// treats that the same as selection type 1.
				JSONObject tempObject = (JSONObject) obj.opt("question_settings");
				if (tempObject != null) {
					options = new ResultCounts();
					options.setSelectionType(JsonHelper.getIntValue(tempObject, "type"));
					options.setScoreType(JsonHelper.getIntValue(tempObject, "score_type"));
					options.setScoreValue(JsonHelper.getIntValue(tempObject, "score_value"));
					options.setScoringLogic(JsonHelper.getIntValue(tempObject, "scoring_logic"));
					options.setMaxOptions(JsonHelper.getIntValue(tempObject, "max_options"));
					options.setOptionsExhaust(JsonHelper.getStringOnly(tempObject, "options_exhaust"));
					qGroup.setCounts(options);
				}
				// Scoring by settings. For selection type 1, or no settings, the score is the
				// highest option points, so points 2, 5, 3 give 5. For selection type 2 with score
				// type 2, it is the sum of the correct options' points, so correct options of 2
				// and 3 give 5. Other combinations give 0, except the fixed value below.
				int maxScore = 0;
				if (obj.has("optionSet")) {
					JSONObject jObj = (JSONObject) obj.get("optionSet");
					JSONArray array = jObj.getJSONArray("options");
					ArrayList<ResponseItem> items = parseOptions(array);
					if (options == null || options.getSelectionType() == 1) {
						for (ResponseItem responseItem : items) {
							Integer count = responseItem.getPoints();
							// Because maxScore starts at 0, options that all have negative points
							// add nothing.
							if (maxScore < count) {
								maxScore = count;
							}
						}
					} else if (options.getSelectionType() == 2 && options.getScoreType() == 2) {
						maxScore = 0;
						for (ResponseItem responseItem : items) {
							if (responseItem.isCorrect()) {
								maxScore += responseItem.getPoints();
							}
						}
					}
					qGroup.setItems(items);
				}
				// Checked outside the optionSet branch, so selection type 2 with score type 1 uses
				// score_value even when the question has no options.
				if (options != null && options.getSelectionType() == 2 && options.getScoreType() == 1) {
					maxScore = options.getScoreValue();
				}
				maxScoreAggregated += maxScore;
				grp.add(qGroup);
			}
		}


		triviaQuestion.setMaxScore(maxScoreAggregated);// add marks for each question
		triviaQuestion.setGroups(grp);
		try {
			// Any failure while parsing grades is ignored, and the question list is then left
			// unset.
			JSONObject object = data.optJSONObject("grades");
			if (object != null) {
				triviaQuestion.setQuestionList(parseGrades(object));
			}
		} catch (Exception e) {
		}

		activityData.setTrivia(triviaQuestion);
		return activityData;
	}

	/**
	 * A JSONException stops the build and returns the object as filled so far. In that case the
	 * grade and payload are not stored on the TriviaQuestion.
	 */
	public JSONObject buildResponseJson(ActivityData element) {
		TriviaQuestion question1 = null;
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("activityId", element.getActivityId());
			object.put("allUsersFlag", element.getAllUsersFlag());
			// The same flag is written under both allUsersFlag and allUsers.
			object.put("allUsers", element.getAllUsersFlag());
			object.put("appuid", BKSdk.getInstance().appUid);
			object.put("activityType", BKActivityTypes.ACTIVITY_TRIVIA.getValue());
			object.put("campaignId", element.getCampaignId());
			object.put("msgId", element.getMessageId());
			object.put("jeId", element.getJeId());

			JSONObject deviceId = new JSONObject();
			deviceId.put("platform", DeviceInfo.PLATFORM);
			deviceId.put("version", DeviceInfo.getSdkVersion());
			deviceId.put("deviceName", DeviceInfo.getModel());
			object.put("platform", deviceId);
			question1 = element.getTrivia();
			try {
				// responseTime is getResponseTime scaled by 1000, e.g. 12 becomes 12000.
				object.put("responseTime", (question1.getResponseTime() * 1000));
			} catch (JSONException e) {
			}
			JSONObject timer = new JSONObject();
			timer.put("gtime", question1.getTimerSeconds());
			timer.put("atime", question1.getResponseTime());
			// Sends 1 for a per-question timer and 2 otherwise.
			timer.put("type", (question1.isPerQuestionTimer() ? 1 : 2));
			object.put("timer", timer);
			JSONArray array = new JSONArray();
			ArrayList<QuestionGroup> groups = question1.getGroups();
			for (int i = 0; i < groups.size(); i++) {
				QuestionGroup g = groups.get(i);
				ArrayList<ResponseItem> items = g.getItems();
				JSONObject responses = new JSONObject();
				responses.put("question_id", g.getQuestionId());
				responses.put("score", g.getPoints());
				// A group without settings reports selection type 1, matching how parseActivity
				// scored it.
				responses.put("selectionType", ((g.getCounts() == null) ? 1 : g.getCounts().getSelectionType()));
				responses.put("question_type", getQuestionTypeCode(g.getType()));
				boolean hasSelection = false;
				// bit_value is the plain sum of the selected options' bit values; for example,
				// selected values 1 and 4 give 5.
				long value = 0;
				// A group with no items sends neither bit_value nor response.
				if (items != null) {
					JSONArray resp = new JSONArray();
					for (int j = 0; j < items.size(); j++) {
						JSONObject res = new JSONObject();
						ResponseItem item = items.get(j);
						if (item.getSelected()) {
							value += item.getBitValue();
							res.put("option_id", item.getOptionId());
							resp.put(res);
							hasSelection = true;
						}
					}
					responses.put("bit_value", value);
					responses.put("response", resp);
				}
				JSONObject questionTimer = new JSONObject();
				questionTimer.put("gtime", g.getTimerSeconds());
				// The group's attempt count is sent as atime.
				questionTimer.put("atime", g.getAttemptCount());
				responses.put("timer", questionTimer);
				// A question is reported only if it is marked answered or has at least one selected
				// option.
				if (g.isAnswered() || hasSelection) {
					array.put(responses);
				}
			}
			// Both values stay empty when there is no question list or no grade range contains the
			// total score.
			String grade = "";
			String altText = "";
			try {
				QuestionList list = question1.getQuestionList();
				if (list != null) {
					Iterator<AnswerOption> iterator = list.getGrades().iterator();
					try {
						while (iterator.hasNext()) {
							AnswerOption option = iterator.next();
							// The total score is matched against each grade's inclusive min..max
							// range. If ranges overlap, the last match in label order wins.
							int totalScore = question1.getTotalScore();
							if (totalScore >= option.getMinScore() && totalScore <= option.getMaxScore()) {
								grade = option.getGrade();
								altText = option.getAltText();
							}
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
			// An empty grade is stored on the question as "-", but it is sent as an empty string
			// in the payload.
			question1.setGrade(!TextUtils.isEmpty(grade) ? grade : "-");
			question1.setGradeAltText(altText);
			object.put("grade", grade);
			object.put("total_score", question1.getTotalScore());
			object.put("responses", array);
			// The question keeps the finished payload. The full JSON is also logged at debug level
			// below.
			question1.setJsonPayload(object);
			BKUtilLogger.showDebugLog("bk_test", "json object ===" + object.toString());
		} catch (JSONException e) {
		}
		return object;
	}
}
