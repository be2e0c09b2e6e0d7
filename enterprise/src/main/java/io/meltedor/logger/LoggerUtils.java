/*
 * Writes each play event as one JSON line to the "analytics" logger, carrying the event's fields
 * and a timestamp.
 */
package io.meltedor.logger;

import io.meltedor.analytic.model.PlayEvent;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerUtils {

	/** The analytics log: one JSON object a line */
	private static final Logger analyticsLogger = LoggerFactory.getLogger("analytics");

	private LoggerUtils() {
	}

	@SuppressWarnings("unchecked")
	public static void logAnalyticsFromServer(PlayEvent event) {
		JSONObject json = new JSONObject();
		json.put("event", event.getEvent());
		json.put("app", event.getApp());
		json.put("streamId", event.getStreamId());
		json.put("protocol", event.getProtocol());
		json.put("subscriberId", event.getSubscriberId());
		// The time is stamped in milliseconds when the line is logged, not taken from the event.
		json.put("timeMs", System.currentTimeMillis());
		analyticsLogger.info(json.toJSONString());
	}
}
