package io.meltedor.datastore.db;

import io.meltedor.datastore.db.types.TensorFlowObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the server's records in memory.
 */
public class DataStore {

	/** Detection records by id: when each was saved and the objects found */
	private final Map<String, Detection> detections = new ConcurrentHashMap<>();

	public record Detection(long timeMillis, List<TensorFlowObject> objects) {
	}

	public void saveDetection(String id, long timeMillis, List<TensorFlowObject> detectedObjects) {
		detections.put(id, new Detection(timeMillis, detectedObjects));
	}

	public Detection getDetection(String id) {
		return detections.get(id);
	}
}
