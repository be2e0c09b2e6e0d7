/*
 * A plain mutable record of one player analytics event: event name, application, stream id,
 * protocol and subscriber id. Each is a String set through its setter with no checks, so any of
 * them may be null until set.
 */
package io.meltedor.analytic.model;

/**
 * An analytics event of a player.
 */
public class PlayEvent {

	private String event;
	private String app;
	private String streamId;
	private String protocol;
	private String subscriberId;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}
}
