/*
 * Live rules, survey rules and the journey filter of the SDK. BkJsEngine binds engineLogger and
 * engineListener before evaluating this file; JourneyFilterEngine loads it without them.
 *
 * Formats (all parts of the inbox reply):
 *   aggregates: [{"id":"a1","type":1,"subtype":"Sessions","params":"AppLaunch","op":"count"}]
 *     An event matches when its type, subtype and params equal the given ones (each optional).
 *     "count" adds 1, "sum" adds the event's timer.
 *   aggValues:  [{"id":"a1","value":2}]  the server's values; the map saved on the device wins.
 *   liveRules:  [{"ruleId":"r1","type":5,"subtype":"PageViews","params":"Home",
 *                 "conditions":[{"agg":"a1","op":">=","value":3}],
 *                 "action":{"push":{...},"title":"...","timer":30,"page":"Home"},"repeat":false}]
 *     An event that matches the rule while every condition holds on the aggregates calls
 *     engineListener.onActionReceived(ruleId, subtype, push JSON, title, timer, page), absent
 *     values as "undefined". A rule fires once per load unless "repeat" is true.
 *   notifications[i].filter: {"Platform":"Android","PushToken":"exist","appVersion":["1.0"]}
 *     keeps the notification only when every key matches the device details.
 *   journeys:   [{"id":"j1","steps":["msgId1","msgId2"]}]
 *   survey rules: [{"questionId":"q1","optionId":"o2","next":"q4"}]; a response
 *     {"questionId":"q1","optionIds":["o2"]} gives "q4", or "" to go on in order.
 */
var $BK$ = {
    rules: [],
    fired: {},
    aggDefs: [],
    map: {},
    surveyRules: [],

    log: function (msg) {
        if (typeof engineLogger !== 'undefined') {
            engineLogger.log(String(msg));
        }
    },

    matches: function (def, event) {
        if (def.type !== undefined && Number(def.type) !== Number(event.type)) {
            return false;
        }
        if (def.subtype !== undefined && def.subtype !== event.subtype) {
            return false;
        }
        if (def.params === undefined || def.params === null) {
            return true;
        }
        var a = typeof def.params === 'string' ? def.params : JSON.stringify(def.params);
        var b = typeof event.params === 'string' ? event.params : JSON.stringify(event.params);
        return a === b;
    },

    holds: function (conditions, map) {
        conditions = conditions || [];
        for (var i = 0; i < conditions.length; i++) {
            var c = conditions[i];
            var v = Number(map[c.agg] || 0);
            var w = Number(c.value);
            var ok = c.op === '>' ? v > w : c.op === '<' ? v < w : c.op === '<=' ? v <= w
                : c.op === '==' ? v === w : c.op === '!=' ? v !== w : v >= w;
            if (!ok) {
                return false;
            }
        }
        return true;
    },

    text: function (value) {
        return value === undefined || value === null ? 'undefined' : String(value);
    },

    loadRules: function (rulesText) {
        $BK$.rules = JSON.parse(rulesText) || [];
        $BK$.fired = {};
        $BK$.log('rules loaded: ' + $BK$.rules.length);
    },

    setSurveyRules: function (rulesText) {
        $BK$.surveyRules = JSON.parse(rulesText) || [];
    },

    evaluateSurveyResponse: function (responseText) {
        var response = JSON.parse(responseText) || {};
        var chosen = response.optionIds || [];
        for (var i = 0; i < $BK$.surveyRules.length; i++) {
            var r = $BK$.surveyRules[i];
            if (r.questionId === response.questionId
                    && (r.optionId === undefined || chosen.indexOf(r.optionId) >= 0)) {
                return String(r.next);
            }
        }
        return '';
    },

    Journey: {
        journeys: [],
        msgIds: [],

        v: function () {
            return '1.0';
        },

        filter: function (notifications, device) {
            var kept = [];
            for (var i = 0; i < notifications.length; i++) {
                var f = notifications[i].filter;
                var ok = true;
                for (var key in f || {}) {
                    var want = f[key] instanceof Array ? f[key] : [f[key]];
                    var have = device ? String(device[key]) : undefined;
                    if (want.indexOf(have) < 0) {
                        ok = false;
                    }
                }
                if (ok) {
                    kept.push(notifications[i]);
                }
            }
            return JSON.stringify(kept);
        },

        update: function (inboxText) {
            var inbox = JSON.parse(inboxText) || {};
            $BK$.Journey.journeys = inbox.journeys || [];
            $BK$.Journey.msgIds = [];
            var n = inbox.notifications || [];
            for (var i = 0; i < n.length; i++) {
                $BK$.Journey.msgIds.push(String(n[i].msgId));
            }
        },

        // The first step of each journey whose message is in the inbox: {"j1":"msgId1"}
        process: function (appId) {
            var next = {};
            var j = $BK$.Journey.journeys;
            for (var i = 0; i < j.length; i++) {
                var steps = j[i].steps || [];
                for (var s = 0; s < steps.length; s++) {
                    if ($BK$.Journey.msgIds.indexOf(String(steps[s])) >= 0) {
                        next[j[i].id] = String(steps[s]);
                        break;
                    }
                }
            }
            $BK$.log('journeys of ' + appId + ': ' + JSON.stringify(next));
            return JSON.stringify(next);
        }
    }
};

function prepareAggregateMap(aggValues, aggDefs, localMap) {
    $BK$.aggDefs = aggDefs || [];
    $BK$.map = {};
    var i;
    aggValues = aggValues || [];
    for (i = 0; i < aggValues.length; i++) {
        $BK$.map[aggValues[i].id] = Number(aggValues[i].value) || 0;
    }
    if (localMap instanceof Array) {
        for (i = 0; i < localMap.length; i++) {
            $BK$.map[localMap[i].id] = Number(localMap[i].value) || 0;
        }
    } else {
        for (var key in localMap || {}) {
            $BK$.map[key] = Number(localMap[key]) || 0;
        }
    }
}

function processEvent(eventText) {
    var event = JSON.parse(eventText);
    var changed = false;
    var i;
    for (i = 0; i < $BK$.aggDefs.length; i++) {
        var def = $BK$.aggDefs[i];
        if ($BK$.matches(def, event)) {
            var add = def.op === 'sum' ? Number(event.timer) || 0 : 1;
            $BK$.map[def.id] = (Number($BK$.map[def.id]) || 0) + add;
            changed = true;
        }
    }
    if (changed && typeof engineListener !== 'undefined') {
        engineListener.onAggregatesUpdate(JSON.stringify($BK$.map));
    }
    for (i = 0; i < $BK$.rules.length; i++) {
        var rule = $BK$.rules[i];
        if ((rule.repeat || !$BK$.fired[rule.ruleId]) && $BK$.matches(rule, event)
                && $BK$.holds(rule.conditions, $BK$.map)) {
            $BK$.fired[rule.ruleId] = true;
            var action = rule.action || {};
            $BK$.log('rule ' + rule.ruleId + ' fired');
            if (typeof engineListener !== 'undefined') {
                engineListener.onActionReceived($BK$.text(rule.ruleId), $BK$.text(event.subtype),
                    action.push ? JSON.stringify(action.push) : 'undefined', $BK$.text(action.title),
                    $BK$.text(action.timer), $BK$.text(action.page));
            }
        }
    }
}

// Keeps the messages whose "conditions" hold on the given aggregate map.
function processInbox(messagesText, mapText) {
    var messages = JSON.parse(messagesText) || [];
    var map = JSON.parse(mapText) || $BK$.map;
    var kept = [];
    for (var i = 0; i < messages.length; i++) {
        if ($BK$.holds(messages[i].conditions, map)) {
            kept.push(messages[i]);
        }
    }
    return JSON.stringify(kept);
}
