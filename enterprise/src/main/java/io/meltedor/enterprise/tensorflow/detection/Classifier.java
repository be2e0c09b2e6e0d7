package io.meltedor.enterprise.tensorflow.detection;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Finds objects in an image.
 */
public interface Classifier {

	List<Recognition> recognizeImage(BufferedImage image);

	/**
	 * One object found in an image: its class id, label, confidence and box in pixels.
	 */
	public static class Recognition {
		private final String id;
		private final String title;
		private final Float confidence;
		private final Rectangle2D location;

		public Recognition(String id, String title, Float confidence, Rectangle2D location) {
			this.id = id;
			this.title = title;
			this.confidence = confidence;
			this.location = location;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Float getConfidence() {
			return confidence;
		}

		public Rectangle2D getLocation() {
			return location;
		}
	}
}
