package io.meltedor.datastore.db.types;

/**
 * An object found in a frame: its label, confidence, the id of the detection record it belongs
 * to, and its box in pixels.
 */
public class TensorFlowObject {

	private final String objectName;
	private final float probability;
	private final String recordId;
	private double minX;
	private double minY;
	private double maxX;
	private double maxY;

	public TensorFlowObject(String objectName, float probability, String recordId) {
		this.objectName = objectName;
		this.probability = probability;
		this.recordId = recordId;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setMinX(double minX) {
		this.minX = minX;
	}

	public void setMinY(double minY) {
		this.minY = minY;
	}

	public void setMaxX(double maxX) {
		this.maxX = maxX;
	}

	public void setMaxY(double maxY) {
		this.maxY = maxY;
	}
}
