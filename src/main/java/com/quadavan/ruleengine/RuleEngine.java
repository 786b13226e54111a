/*
 * Drives a BkJsEngine through two stages. init creates the engine and loads the wrapper script,
 * setting engineInitialised. prepareEngine waits up to about a second for that flag, then loads
 * aggregates and rules and sets jsEnginePrepared. Event and survey calls go to the engine only
 * when it exists and is prepared, and otherwise they only log an error. The session, page-view and
 * attribution helpers build event JSON and send it through processEvent, so before preparation
 * they are dropped.
 */
package com.quadavan.ruleengine;

import android.content.Context;
import android.os.SystemClock;

import com.quadavan.BKProperties;
import com.quadavan.utils.BKUtilLogger;
import com.squareup.duktape.Duktape;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class RuleEngine {

    /**
     * Null until init runs; each init replaces it with a new engine.
     */
    private BkJsEngine jsEngine;
    /**
     * prepareEngine polls these flags while init may run on another thread, so they are volatile.
     */
    private volatile boolean engineInitialised;
    private volatile boolean jsEnginePrepared;
    private final BkJsEngine.BkRuleEngineListener engineListener;
    private final BkJsEngine.EngineLogger engineLogger;

    public RuleEngine(BkJsEngine.EngineLogger engineLogger, BkJsEngine.BkRuleEngineListener engineListener) {
        this.engineLogger = engineLogger;
        this.engineListener = engineListener;
    }

    /**
     * loadWrapper returns normally when duktape is null, so the flag is set in that case too; a
     * thrown script error leaves it unchanged.
     */
    public void init(Context context, String jsContent, Duktape duktape) {
        jsEngine = new BkJsEngine(duktape);
        BKUtilLogger.showDebugLog("bk_test", "BKRuleEngine :: init before");
        try {
            jsEngine.loadWrapper(jsContent, engineLogger, engineListener);
            BKUtilLogger.showDebugLog("bk_test", "BKRuleEngine :: init after");
            engineInitialised = true;
        } catch (Exception e) {
            BKUtilLogger.showDebugLog("bk_test", "Syntax error in rules.js, clearing rules file in cache and db.");
            e.printStackTrace();
        }
    }

    public boolean isInitialised() {
        return engineInitialised;
    }

    public void prepareEngine(String aggregateDef, String aggregateValues, String rules, String localAggregateHistory, Context context) {
        long startTime = System.currentTimeMillis();
        String emessage = null;
        // Wait up to a second for init() to finish loading the wrapper script
        while (!engineInitialised) {
            SystemClock.sleep(100);
            if (System.currentTimeMillis() - startTime >= 1000) {
                emessage = "BK JS ENGINE not initialized, preparation skipped";
                BKUtilLogger.showErrorLog("bk", emessage);
                break;
            }
        }
        if (emessage == null) {
            BKUtilLogger.showDebugLog("bk_test", "BKRuleEngine :: prepareEngine before");
            jsEngine.prepareEngine(aggregateDef, aggregateValues, rules, localAggregateHistory, context);
            BKUtilLogger.showDebugLog("bk_test", "BKRuleEngine :: prepareEngine after");
            // Set only after preparation returns; an exception there propagates and leaves the
            // engine unprepared.
            jsEnginePrepared = true;
        }
    }

    public void processEvent(String eventJson) {
        if (jsEngine != null && jsEnginePrepared) {
            BKUtilLogger.showDebugLog("bk_test", "BKRuleEngine :: processEvent before");
            jsEngine.processEvent(eventJson);
            BKUtilLogger.showDebugLog("bk_test", "BKRuleEngine :: processEvent after");
        } else {
            BKUtilLogger.showErrorLog("bk_test", "BKRuleEngine:: bk rule engine not prepared yet. bkJsEngine :" + jsEngine + ", jsEnginePrepared : " + jsEnginePrepared);
        }

    }

    /**
     * Skips the readiness checks; any exception, including unboxing a null duration, is only
     * printed.
     */
    public void createSessionEvent(Long duration) {
        try {
            jsEngine.createSessionEvent(duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void setSurveyRules(String rulesToset) {
		if (jsEngine != null && jsEnginePrepared) {
			BKUtilLogger.showDebugLog("bk_test", "BKRuleEngine :: setSurveyRules before");
			jsEngine.setSurveyRules(rulesToset);
			BKUtilLogger.showDebugLog("bk_test", "BKRuleEngine :: setSurveyRules after");
		} else {
			BKUtilLogger.showErrorLog("bk_test", "BKRuleEngine in setSurveyRules :: bk rule engine not prepared yet. bkJsEngine :" + jsEngine + ", jsEnginePrepared : " + jsEnginePrepared);
		}
	}

	public String evaluateSurveyResponse(String surveyResponse) {
		if (jsEngine != null && jsEnginePrepared) {
			BKUtilLogger.showDebugLog("bk_test", "BKRuleEngine :: evaluateSurveyResponse before");
			String resultString = jsEngine.evaluateSurveyResponse(surveyResponse);
			BKUtilLogger.showDebugLog("bk_test", "BKRuleEngine :: evaluateSurveyResponse after" + " : " + resultString);
			return resultString;
		} else {
			BKUtilLogger.showErrorLog("bk_test", "BKRuleEngine in evaluateSurveyResponse :: bk rule engine not prepared yet. bkJsEngine :" + jsEngine + ", jsEnginePrepared : " + jsEnginePrepared);
			return null;
		}
	}

	/**
	 * Calls straight through without the checks the other script calls apply, so init must have
	 * run first.
	 */
	public String processInbox(String messagesJson, String aggMapJson) {
		return jsEngine.processInbox(messagesJson, aggMapJson);
	}

	public void sendAppSessionEvent(int eventSubType) {
		String key = null;
		// Any subtype other than app launch is sent as AppInstall.
		if (eventSubType == BKProperties.BKEventSubType.BK_EVENT_APP_LAUNCH.getValue()) {
			key = "AppLaunch";
		} else {
			key = "AppInstall";
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", BKProperties.BKEventType.BK_EVENT_SESSION.getValue());
			jsonObject.put("subtype", "Sessions");
			// Here params is a plain string, while attribution sends an object.
			jsonObject.put("params", key);
			processEvent(jsonObject.toString());
		} catch (Exception ex) {

		}
	}

	public void sendPageView(String screenName, long timeSpent) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", BKProperties.BKEventType.BK_EVENT_PAGEVIEW.getValue());
			jsonObject.put("subtype", "PageViews");
			jsonObject.put("timer", timeSpent);
			jsonObject.put("params", screenName);
			processEvent(jsonObject.toString());
		} catch (Exception ex) {

		}
	}

	public void sendAttribution(HashMap<String, Object> custom) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", BKProperties.BKEventType.BK_EVENT_SESSION.getValue());
			jsonObject.put("subtype", "Attribution");
			// Attribution events always carry a timer of 0.
			jsonObject.put("timer", 0);
			JSONObject jo = new JSONObject();
			// A null map sends an empty params object; any exception while building drops the
			// event silently.
			if (custom != null) {
				Iterator<String> keys = custom.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					jo.put(key, custom.get(key));
				}
			}
			jsonObject.put("params", jo);
			processEvent(jsonObject.toString());
		} catch (Exception ex) {

		}
	}

}
