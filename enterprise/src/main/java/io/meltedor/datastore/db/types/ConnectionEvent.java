package io.meltedor.datastore.db.types;

/**
 * A subscriber's connect or disconnect, as the server saw it.
 */
public class ConnectionEvent {

	/** connected or disconnected */
	private String eventType;
	private long timestamp;
	/** Address of the server instance that saw it */
	private String instanceIP;
	/** play or publish */
	private String type;
	private String eventProtocol;

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getInstanceIP() {
		return instanceIP;
	}

	public void setInstanceIP(String instanceIP) {
		this.instanceIP = instanceIP;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setEventProtocol(String eventProtocol) {
		this.eventProtocol = eventProtocol;
	}
}
