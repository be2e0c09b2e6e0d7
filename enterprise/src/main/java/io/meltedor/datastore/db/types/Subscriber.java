/*
 * A mutable record of one player or publisher of a stream. DataStore stores it, and
 * ApplicationAdaptor.registerSubscriberToNode and DataStore's connection-event and bitrate methods
 * update it in place. The subscriber id is the DataStore map key, so changing it after storing
 * leaves the entry under the old key.
 */
package io.meltedor.datastore.db.types;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player or publisher of a stream, known by its subscriber id.
 */
public class Subscriber {

	private String subscriberId;
	private String subscriberName;
	private boolean connected;
	/**
	 * getConnectionEvents returns this live list and DataStore appends to it directly;
	 * copy-on-write lets readers iterate a snapshot while another thread adds.
	 */
	private final List<ConnectionEvent> connectionEvents = new CopyOnWriteArrayList<>();
	/** Average bitrates sent to the subscriber, bit/s */
	private long avgVideoBitrate;
	private long avgAudioBitrate;

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public void setSubscriberName(String subscriberName) {
		this.subscriberName = subscriberName;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public List<ConnectionEvent> getConnectionEvents() {
		return connectionEvents;
	}

	public long getAvgVideoBitrate() {
		return avgVideoBitrate;
	}

	public void setAvgVideoBitrate(long avgVideoBitrate) {
		this.avgVideoBitrate = avgVideoBitrate;
	}

	public long getAvgAudioBitrate() {
		return avgAudioBitrate;
	}

	public void setAvgAudioBitrate(long avgAudioBitrate) {
		this.avgAudioBitrate = avgAudioBitrate;
	}
}
