package com.quadavan.apirequests;

import com.quadavan.BKSdk;
import com.quadavan.activity.JsonHelper;
import com.quadavan.activity.survey.QuestionType;
import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.QuestionData;
import com.quadavan.activity.survey.pojos.SurveyData;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a survey activity payload into ActivityData and builds the response JSON stored after the
 * user submits. The keys follow TriviaJsonParser: questions[] with questionId, questionType (a
 * numeric string, QuestionType code), question, questionImageUrl, freeFormCommentLabel, required,
 * and optionSet.options[] with id, option, optionImgUrl, min, max, is_explanation_required,
 * comment_label.
 */
public class SurveyRequest {
	private String json;

	public SurveyRequest() {
	}

	public SurveyRequest(String json) {
		this.json = json;
	}

	/**
	 * The type whose code is given, or null for an unknown or non-numeric code; the caller then
	 * drops that question.
	 */
	private QuestionType parseQuestionType(String code) {
		// Codes are compared as strings, so "05" or " 5" match no type, only "5". Q_UNKNOWN is
		// never returned even when its code matches.
		for (QuestionType type : QuestionType.values()) {
			if (String.valueOf(type.getCode()).equals(code) && type != QuestionType.Q_UNKNOWN) {
				return type;
			}
		}
		return null;
	}

	private ArrayList<OptionData> parseOptions(JSONObject question) throws JSONException {
		ArrayList<OptionData> options = new ArrayList<>();
		// optionSet and options are both optional: either one missing gives an empty list. An
		// entry in options that is not an object still throws.
		JSONObject optionSet = question.optJSONObject("optionSet");
		JSONArray array = optionSet == null ? null : optionSet.optJSONArray("options");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			OptionData option = new OptionData();
			option.setOptionId(JsonHelper.getStringOrEmpty(object, "id"));
			option.setLabel(JsonHelper.getStringOnly(object, "option"));
			option.setExtra(JsonHelper.getStringOnly(object, "optionImgUrl"));
			// Slider range, min and max.
			option.setPosition(JsonHelper.getIntValue(object, "min"));
			option.setWeight(JsonHelper.getIntValue(object, "max"));
			// Any nonzero value gives the option its own free-text field.
			option.setExclusive(JsonHelper.parseIntField(object, "is_explanation_required") != 0);
			option.setHint(JsonHelper.getStringOnly(object, "comment_label"));
			options.add(option);
		}
		return options;
	}

	/**
	 * Requires activityType and data; questions with an unknown type are dropped, the other fields
	 * fall back to JsonHelper's defaults.
	 */
	public ActivityData parseActivity() throws JSONException {
		JSONObject json = new JSONObject(this.json);
		ActivityData activityData = ActivityPayload.read(json);
		// Throws JSONException when data is missing, and ClassCastException when it is not an
		// object.
		JSONObject data = (JSONObject) json.get("data");

		SurveyData survey = new SurveyData();
		survey.setTitle(JsonHelper.getStringOnly(data, "title"));
		survey.setName(JsonHelper.getStringOnly(data, "name"));
		survey.setMessage(JsonHelper.getStringOnly(data, "thankyouMessage"));
		survey.setHasLogic(JsonHelper.getBooleanValue(data, "hasLogic"));
		// A conditional survey brings its rules ([{"questionId","optionId","next"}]), which
		// ConditionalSurveyView hands to the rule engine; a survey without rules leaves none.
		JSONArray rules = data.optJSONArray("surveyRules");
		// Written to the SDK singleton on every parse, so a survey without rules clears rules left
		// by an earlier one.
		BKSdk.getInstance().surveyRules = rules == null ? null : rules.toString();
		survey.nextLabel = JsonHelper.getStringOnly(data, "next_btn");
		survey.previousLabel = JsonHelper.getStringOnly(data, "prev_btn");
		survey.submitLabel = JsonHelper.getStringOnly(data, "tq_btn");

		ArrayList<QuestionData> questions = new ArrayList<>();
		// A missing questions array gives a survey with no questions, not an error.
		JSONArray array = data.optJSONArray("questions");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			QuestionType type = parseQuestionType(JsonHelper.getStringOrEmpty(object, "questionType"));
			// Dropped questions leave no gap. The list, and so the page-dot count in
			// BKActivityLayout, holds kept questions only.
			if (type == null) {
				continue;
			}
			QuestionData question = new QuestionData();
			question.setType(type);
			question.setQuestionId(JsonHelper.getStringOrEmpty(object, "questionId"));
			question.setText(JsonHelper.getStringOnly(object, "question"));
			question.setTag(JsonHelper.getStringOnly(object, "questionImageUrl"));
			question.setDescription(JsonHelper.getStringOnly(object, "freeFormCommentLabel"));
			question.setRequired(JsonHelper.getBooleanValue(object, "required"));
			question.setOptions(parseOptions(object));
			questions.add(question);
		}
		survey.setQuestions(questions);
		activityData.setSurvey(survey);
		return activityData;
	}

	/**
	 * The stored response: the activity's ids, as in TriviaJsonParser.buildResponseJson, plus one
	 * entry per answered question of those shown (activeQuestions): the chosen options with their
	 * typed text, the scores of rating and slider options, and the typed answer or comment. Null
	 * if a JSONException is thrown.
	 */
	public JSONObject buildResponseJson(ActivityData element) {
		try {
			JSONObject object = ActivityPayload.responseJson(element, BKActivityTypes.ACTIVITY_SURVEY);

			SurveyData survey = element.getSurvey();
			// When activeQuestions is null, every parsed question is considered.
			ArrayList<QuestionData> shown = survey.getActiveQuestions() != null ? survey.getActiveQuestions()
					: survey.getQuestions();
			JSONArray responses = new JSONArray();
			for (QuestionData question : shown) {
				boolean hasText = question.getAnswerText() != null && !question.getAnswerText().isEmpty();
				// A chosen option or non-empty typed text makes a question answered. With neither,
				// it is left out of responses.
				if (!question.getAnswered() && !hasText) {
					continue;
				}
				JSONObject response = new JSONObject();
				response.put("question_id", question.getQuestionId());
				response.put("question_type", question.getType().getCode());
				JSONArray chosen = new JSONArray();
				boolean scored = isScored(question.getType());
				for (OptionData option : question.getOptions()) {
					// Scored types send every option with its score. Other types send only options
					// whose hidden flag is set, the chosen ones.
					if (!scored && !option.getHidden()) {
						continue;
					}
					JSONObject answer = new JSONObject();
					answer.put("option_id", option.getOptionId());
					if (scored) {
						// The cast drops any fraction, e.g. a score of 4.7 is sent as 4.
						answer.put("score", (int) option.getScore());
					} else if (option.getExclusive() && !option.getValue().isEmpty()) {
						answer.put("text", option.getValue());
					}
					chosen.put(answer);
				}
				response.put("response", chosen);
				if (hasText) {
					// The typed answer or comment sits beside the options list, whatever the
					// question type.
					response.put("text", question.getAnswerText());
				}
				responses.put(response);
			}
			object.put("responses", responses);
			return object;
		} catch (JSONException e) {
			return null;
		}
	}

	/** Rating, emoji, slider and NPS questions answer with a score per option. */
	private static boolean isScored(QuestionType type) {
		// A type not listed here takes the unscored path: only chosen options are sent, without
		// scores.
		switch (type) {
			case Q_RATING:
			case Q_RATING_MULTIPLE:
			case Q_EMOJI_RATING:
			case Q_MULTIPLE_EMOJI:
			case Q_SLIDER_RATING:
			case Q_MULTIPLE_SLIDER:
			case Q_NPS_RATING:
				return true;
			default:
				return false;
		}
	}
}
