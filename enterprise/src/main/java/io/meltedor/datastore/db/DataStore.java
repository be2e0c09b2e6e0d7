package io.meltedor.datastore.db;

import io.meltedor.datastore.db.types.ConnectionEvent;
import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.datastore.db.types.Subscriber;
import io.meltedor.datastore.db.types.TensorFlowObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's records, kept in memory: WebRTC viewer counts, subscribers with their
 * connection events and bitrates, the info of the streams being published, and the detections.
 */
public class DataStore {

	private final Map<String, Integer> webRTCViewerCounts = new ConcurrentHashMap<>();
	/** Subscribers by stream id, then by subscriber id */
	private final Map<String, Map<String, Subscriber>> subscribers = new ConcurrentHashMap<>();
	private final Map<String, List<StreamInfo>> streamInfos = new ConcurrentHashMap<>();
	/** Detection records by id: when each was saved and the objects found */
	private final Map<String, Detection> detections = new ConcurrentHashMap<>();

	public record Detection(long timeMillis, List<TensorFlowObject> objects) {
	}

	/**
	 * Adds one viewer, or takes one back; the count does not go below zero.
	 */
	public void updateWebRTCViewerCount(String streamId, boolean increment) {
		webRTCViewerCounts.compute(streamId, (id, count) -> Math.max(0, (count == null ? 0 : count) + (increment ? 1 : -1)));
	}

	public int getWebRTCViewerCount(String streamId) {
		return webRTCViewerCounts.getOrDefault(streamId, 0);
	}

	/**
	 * Adds the subscriber, or writes back its record
	 */
	public void addSubscriber(String streamId, Subscriber subscriber) {
		subscribers.computeIfAbsent(streamId, id -> new ConcurrentHashMap<>()).put(subscriber.getSubscriberId(), subscriber);
	}

	/**
	 * @return the subscriber, or null when none of that id is registered for the stream
	 */
	public Subscriber getSubscriber(String streamId, String subscriberId) {
		Map<String, Subscriber> streamSubscribers = subscribers.get(streamId);
		return streamSubscribers != null && subscriberId != null ? streamSubscribers.get(subscriberId) : null;
	}

	/**
	 * @return false when the subscriber is not registered, so the event has no one to go to
	 */
	public boolean addSubscriberConnectionEvent(String streamId, String subscriberId, ConnectionEvent event) {
		Subscriber subscriber = getSubscriber(streamId, subscriberId);
		if (subscriber == null) {
			return false;
		}
		subscriber.getConnectionEvents().add(event);
		return true;
	}

	/**
	 * Stores the subscriber's average bitrates, bit/s
	 */
	public void updateSubscriberBitrateEvent(String streamId, String subscriberId, long avgVideoBitrate, long avgAudioBitrate) {
		Subscriber subscriber = getSubscriber(streamId, subscriberId);
		if (subscriber != null) {
			subscriber.setAvgVideoBitrate(avgVideoBitrate);
			subscriber.setAvgAudioBitrate(avgAudioBitrate);
		}
	}

	public void saveStreamInfo(StreamInfo streamInfo) {
		streamInfos.computeIfAbsent(streamInfo.getStreamId(), id -> new CopyOnWriteArrayList<>()).add(streamInfo);
	}

	public List<StreamInfo> getStreamInfoList(String streamId) {
		return streamInfos.getOrDefault(streamId, List.of());
	}

	public void clearStreamInfoList(String streamId) {
		streamInfos.remove(streamId);
	}

	/**
	 * @return the info of the streams published as subtracks of the main track
	 */
	public List<StreamInfo> getSubtrackInfoList(String mainTrackId) {
		List<StreamInfo> subtracks = new ArrayList<>();
		streamInfos.values().forEach(list -> list.stream().filter(info -> Objects.equals(mainTrackId, info.getMainTrackId())).forEach(subtracks::add));
		return subtracks;
	}

	public void saveDetection(String id, long timeMillis, List<TensorFlowObject> detectedObjects) {
		detections.put(id, new Detection(timeMillis, detectedObjects));
	}

	public Detection getDetection(String id) {
		return detections.get(id);
	}
}
