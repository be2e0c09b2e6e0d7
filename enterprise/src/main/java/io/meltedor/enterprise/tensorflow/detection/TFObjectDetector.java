/*
 * Runs a TensorFlow object-detection model over a BufferedImage and returns the detections that
 * score above a fixed confidence, each as a Recognition with a box in pixels. create reads the
 * label list and loads the model's serving_default function once, and both are only read
 * afterwards. recognizeImage packs the image into an RGB byte tensor, calls that function and
 * turns each detection row of its outputs into a Recognition.
 */
package io.meltedor.enterprise.tensorflow.detection;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tensorflow.Result;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.SessionFunction;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TUint8;

/**
 * Object detector on a TensorFlow SavedModel (tag "serve") with the object-detection serving
 * signature: a uint8 image [1, h, w, 3] in; detection_boxes (normalized [ymin, xmin, ymax, xmax]),
 * detection_scores, detection_classes and num_detections out. The labels are read from
 * labels.txt in the model folder, one per line; line n (from 0) names class n.
 */
public class TFObjectDetector implements Classifier {

	/**
	 * The threshold is strict: a detection scoring exactly 0.6 is dropped, because the test below
	 * is score <= MIN_CONFIDENCE.
	 */
	static final float MIN_CONFIDENCE = 0.6f;

	private final SessionFunction detect;
	private final List<String> labels;

	private TFObjectDetector(SessionFunction detect, List<String> labels) {
		this.detect = detect;
		this.labels = labels;
	}

	public static Classifier create(String modelDir) throws IOException {
		// Every line becomes one entry, so a blank line still takes a class index. The labels are
		// read before the model loads, so a missing labels.txt throws before any load.
		List<String> labels = Files.readAllLines(Path.of(modelDir, "labels.txt"), StandardCharsets.UTF_8);
		SavedModelBundle model = SavedModelBundle.load(modelDir, SavedModelBundle.DEFAULT_TAG);
		// Only the serving_default function is kept from the bundle; every call of recognizeImage
		// goes through it.
		return new TFObjectDetector(model.function("serving_default"), labels);
	}

	@Override
	public List<Recognition> recognizeImage(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Three bytes per pixel in row-major order match the [1, height, width, 3] shape below; a
		// 640x480 image gives 921600 bytes.
		byte[] rgb = new byte[width * height * 3];
		for (int y = 0, i = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// getRGB returns packed ARGB in sRGB whatever the image type. The byte casts keep
				// the low 8 bits, so red comes from bits 16-23, green from 8-15, blue from 0-7,
				// and alpha is discarded.
				int pixel = image.getRGB(x, y);
				rgb[i++] = (byte) (pixel >> 16);
				rgb[i++] = (byte) (pixel >> 8);
				rgb[i++] = (byte) pixel;
			}
		}
		// The image is fed under the first input name of the signature.
		String input = detect.signature().inputNames().iterator().next();
		List<Recognition> recognitions = new ArrayList<>();
		// The flags make the buffer read-only and ask for no copy of rgb. Both the input tensor
		// and the result are closed by this try, so output tensors may only be read inside the
		// block.
		try (TUint8 tensor = TUint8.tensorOf(Shape.of(1, height, width, 3), DataBuffers.of(rgb, true, false));
				Result result = detect.call(Map.of(input, tensor))) {
			TFloat32 boxes = (TFloat32) result.get("detection_boxes").get();
			TFloat32 scores = (TFloat32) result.get("detection_scores").get();
			TFloat32 classes = (TFloat32) result.get("detection_classes").get();
			// num_detections arrives as a float and is truncated, so 7.0 means 7 rows are read.
			int count = (int) ((TFloat32) result.get("num_detections").get()).getFloat(0);
			for (int i = 0; i < count; i++) {
				float score = scores.getFloat(0, i);
				if (score <= MIN_CONFIDENCE) {
					continue;
				}
				int classId = (int) classes.getFloat(0, i);
				// Normalized coordinates are scaled by the image size: a ymin of 0.25 on a
				// 480-high image gives minY 120.
				float minY = boxes.getFloat(0, i, 0) * height;
				float minX = boxes.getFloat(0, i, 1) * width;
				float maxY = boxes.getFloat(0, i, 2) * height;
				float maxX = boxes.getFloat(0, i, 3) * width;
				// A class id past the end of the label list falls back to its number as the title
				// instead of throwing.
				String title = classId < labels.size() ? labels.get(classId) : String.valueOf(classId);
				// Rectangle2D.Float takes x, y, width and height, so the corners are converted:
				// minX 100 and maxX 300 give a width of 200.
				recognitions.add(new Recognition(String.valueOf(classId), title, score,
						new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY)));
			}
		}
		return recognitions;
	}
}
