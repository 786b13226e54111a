/*
 * Wraps a Duktape JavaScript interpreter that runs the rule engine script. loadWrapper binds the
 * Java logger and listener as script globals and evaluates the wrapper script. Later calls build
 * expressions that call global script functions such as prepareAggregateMap, processEvent and
 * processInbox, so a script defining them must be loaded first. Each JSON argument goes through
 * jsonExpression so it enters the script as parsed data, not as code. With a null Duktape every
 * method only logs, and the two evaluating methods return null.
 */
package com.quadavan.ruleengine;

import android.content.Context;

import com.quadavan.BKProperties;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;
import com.squareup.duktape.Duktape;

import org.json.JSONObject;

public class BkJsEngine {

	private Duktape duktape;

	/**
	 * Script code calls this through the global engineListener; every action field arrives as a
	 * string.
	 */
	public interface BkRuleEngineListener {
		void onAggregatesUpdate(String new_value);

		void onActionReceived(String ruleID, String deliveryGroup, String isInbox, String actionID, String actionStatusID, String triggerId);

	}

	public interface EngineLogger {
		void log(String logMessage);
	}

	public BkJsEngine(Duktape duktape) {
		this.duktape = duktape;
	}

	public void loadWrapper(String jsContent, EngineLogger engineLogger, BkRuleEngineListener bkRuleEngineListener) {
		if (duktape == null) {
			BKUtilLogger.showInfoLog("bk_test", "duktape is null");
			return;
		}
		// Both globals are bound before the wrapper is evaluated, so the wrapper can call them
		// while it loads.
		duktape.set("engineLogger", EngineLogger.class, engineLogger);
		duktape.set("engineListener", BkRuleEngineListener.class, bkRuleEngineListener);
		BKUtilLogger.showInfoLog("bk_test", "BkJsEngine loaded ;; updated engineLogger and engineListener");
		duktape.evaluate(jsContent, "wrapperJS");
		BKUtilLogger.showInfoLog("bk_test", "BkJsEngine loaded wrapperJS");
	}

	public void prepareEngine(String aggDefs, String aggValues, String rules, String localMap, Context context) {
		BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: prepareEngine.. before prepareAggregateMap");
		BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: aggDefs:" + aggDefs);
		BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: aggVales:" + aggValues);
		BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: localMap:" + localMap);
		// An empty local map becomes an empty array literal, while null aggDefs or aggValues reach
		// the script as null.
		if (localMap == null || localMap.isEmpty()) {
			localMap = "[]";
		}
		if (duktape == null) {
			BKUtilLogger.showInfoLog("bk_test", "duktape is null");
			return;
		}
		// The script takes values, then definitions, then the local map, which is not this
		// method's parameter order.
		duktape.evaluate("prepareAggregateMap(" + jsonExpression(aggValues) + "," + jsonExpression(aggDefs) + "," + jsonExpression(localMap) + ");");
		if (context != null) {
			// The preparation time is stored only when a context is given; preparation continues
			// either way.
			AppPreferences.getInstance(context).putLong("bkInitialiseTime", System.currentTimeMillis());
		}

		BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: prepareEngine.. after prepreAggregateMap");
		// Rules are parsed and re-stringified, so loadRules receives normalised JSON text; null
		// rules become the string "null".
		duktape.evaluate("$BK$.loadRules(JSON.stringify(" + jsonExpression(rules) + "));");
		// After the rules load, a session event with timer 0 is fed through processEvent.
		createSessionEvent(0);
		BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: prepareEngine.. after loadRules");
	}

	public void createSessionEvent(long sessionTime) {
		BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: createSessionEventWithDuration.. " + sessionTime);
		JSONObject initialiseTimeJson = new JSONObject();
		try {
			// An exception from any put is only printed, and the object built so far is still
			// sent.
			initialiseTimeJson.put("type", BKProperties.BKEventType.BK_EVENT_SESSION.getValue());
			initialiseTimeJson.put("subtype", "Sessions");
			initialiseTimeJson.put("timer", sessionTime);
			initialiseTimeJson.put("params", new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String initTimeString = initialiseTimeJson.toString();
		BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: createSessionEventWithDuration initialiseTimeJson.. " + initTimeString);
		processEvent(initTimeString);
	}

	public void processEvent(String eventInfo) {
		if (duktape == null) {
			BKUtilLogger.showInfoLog("bk_test", "duktape is null");
		} else {
			BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: processEvent.. " + eventInfo);
			String events = "processEvent(JSON.stringify(" + jsonExpression(eventInfo) + "))";
			duktape.evaluate(events);
			BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: processEvent.. --");
		}
	}

	public void setSurveyRules(String rulesToset) {
		if (duktape == null) {
			BKUtilLogger.showInfoLog("bk_test", "setSurveyRules duktape is null");
		} else {
			BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: before setSurveyRules.. " + rulesToset);
			String events = "$BK$.setSurveyRules(JSON.stringify(" + jsonExpression(rulesToset) + "));";
			duktape.evaluate(events);
			BKUtilLogger.showDebugLog("bk_test", "BkJsEngine:: after setSurveyRules.. --");
		}
	}

	/**
	 * Returns the evaluation result's toString(), or null when there is no engine or the result is
	 * null.
	 */
	public String evaluateSurveyResponse(String surveyResponse) {
		String resultString = null;
		Object resultObject;
		if (duktape == null) {
			BKUtilLogger.showInfoLog("bk_test", "duktape is null");
			resultObject = null;
		} else {
			String events = "$BK$.evaluateSurveyResponse(JSON.stringify(" + jsonExpression(surveyResponse) + "));";
			resultObject = duktape.evaluate(events);
		}
		if (resultObject != null) {
			resultString = resultObject.toString();
		}
		return resultString;
	}

	public String processInbox(String messagesJson, String aggMapJson) {
		String resultString = null;
		Object resultObject;
		if (duktape == null) {
			BKUtilLogger.showInfoLog("bk_test", "duktape is null");
			resultObject = null;
		} else {
			String events = "processInbox(JSON.stringify(" + jsonExpression(messagesJson) + "),JSON.stringify(" + jsonExpression(aggMapJson) + "));";
			resultObject = duktape.evaluate(events);
		}
		if (resultObject != null) {
			resultString = resultObject.toString();
		}
		return resultString;
	}

	// Builds a script expression that parses the given JSON text as data
	private static String jsonExpression(String json) {
		if (json == null) {
			return "null";
		}
		// JSONObject.quote escapes quotes, backslashes and control characters; U+2028 and U+2029
		// are escaped too because older JavaScript ends a string literal at them. Example: {"a":1}
		// becomes JSON.parse("{\"a\":1}").
		String literal = JSONObject.quote(json).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
		return "JSON.parse(" + literal + ")";
	}

}
