/*
 * Tests TensorFlowDetector end to end with a tiny exported SavedModel whose detections depend only
 * on how bright the frame is. The build step points red5.root at a temporary directory, exports
 * the model there and writes its labels. Each test feeds solid-gray JPEGs through process() and
 * polls a fresh DataStore until the saved detection appears. It then checks the stored objects,
 * the detector's own state and the preview files written under webapps/live/previews.
 */
package io.meltedor.enterprise.tensorflow.detection;

import static org.junit.jupiter.api.Assertions.*;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.TensorFlowObject;
import io.vertx.core.Vertx;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.scope.Scope;
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.SessionFunction;
import org.tensorflow.Signature;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.op.core.Stack;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TUint8;

class TensorFlowDetectorTest {

	/**
	 * The same temporary directory holds the model, its labels and the previews for all tests,
	 * because the field is static and filled once.
	 */
	@TempDir
	static Path root;
	static String modelDir;
	static Vertx vertx;

	/**
	 * A detection model whose scores come from the image's mean brightness m: "person" (class 1,
	 * box at the top left) scores m, "car" (class 2) scores 1 - m; mid gray finds nothing.
	 */
	@BeforeAll
	static void buildModel() throws Exception {
		// Setting red5.root before any detector is created makes the preview paths resolve under
		// the temporary directory.
		System.setProperty("red5.root", root.toString());
		vertx = Vertx.vertx();
		modelDir = root.resolve("model").toString();
		try (Graph g = new Graph(); Session s = new Session(g)) {
			Ops tf = Ops.create(g);
			// The model takes a single image of any height and width with three channels, which is
			// what the detector feeds in.
			Placeholder<TUint8> image = tf.placeholder(TUint8.class, Placeholder.shape(Shape.of(1, -1, -1, 3)));
			// Averaging over axes 1, 2 and 3 leaves shape [1], and dividing by 255 gives m in [0,
			// 1]. For example, gray 230 gives m ≈ 0.90.
			Operand<TFloat32> m = tf.math.div(tf.math.mean(tf.dtypes.cast(image, TFloat32.class), tf.constant(new int[] {1, 2, 3})), tf.constant(255f));
			// Stacking on axis 1 gives scores of shape [1, 2], ordered as [person, car]. For gray
			// 230 these are ≈ [0.90, 0.10], and for gray 20 they are ≈ [0.08, 0.92].
			Operand<TFloat32> scores = tf.stack(List.of(m, tf.math.sub(tf.constant(new float[] {1}), m)), Stack.axis(1L));
			Signature sig = Signature.builder().input("input_tensor", image)
					.output("detection_boxes", tf.constant(new float[][][] {{{0.1f, 0.1f, 0.5f, 0.5f}, {0.5f, 0.5f, 0.9f, 0.9f}}}))
					.output("detection_scores", scores)
					.output("detection_classes", tf.constant(new float[][] {{1, 2}}))
					.output("num_detections", tf.constant(new float[] {2})).build();
			// The signature is exported as a session function so that SavedModelBundle can load it
			// back with these input and output names.
			SavedModelBundle.exporter(modelDir).withFunction(SessionFunction.create(sig, s)).export();
		}
		// Line index matches class id, so the first line fills index 0 and classes 1 and 2 read
		// "person" and "car".
		Files.writeString(Path.of(modelDir, "labels.txt"), "???\nperson\ncar\n");
	}

	@AfterAll
	static void close() {
		vertx.close();
	}

	/**
	 * Draws a 200×100 frame of one gray level and encodes it as JPEG, the format process() is
	 * given.
	 */
	static byte[] jpeg(int gray) throws Exception {
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_3BYTE_BGR);
		var g = image.createGraphics();
		g.setColor(new Color(gray, gray, gray));
		g.fillRect(0, 0, 200, 100);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", out);
		return out.toByteArray();
	}

	/**
	 * Polls up to 300 times at 50 ms, about 15 s, and then fails with "timed out" if the condition
	 * still does not hold.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean(), "timed out");
	}

	static List<String> names(List<TensorFlowObject> objects) {
		return objects.stream().map(TensorFlowObject::getObjectName).toList();
	}

	/**
	 * Builds a detector on the shared model directory. Its application scope is named "live",
	 * which is where the previews path webapps/live gets its name.
	 */
	static TensorFlowDetector detector(DataStore store, String streamId) throws Exception {
		TensorFlowDetector detector = new TensorFlowDetector(vertx, store, modelDir);
		detector.init(new Scope(null, ScopeType.APPLICATION, "live", false), streamId, 0, null, 0);
		return detector;
	}

	@Test
	void savesBoxedPreviewAndRecordOfNewObjects() throws Exception {
		DataStore store = new DataStore();
		TensorFlowDetector detector = detector(store, "cam");
		detector.process(jpeg(230));
		// The saved record's id is the stream id followed by the index of the save, so the first
		// one is "cam_0".
		await(() -> store.getDetection("cam_0") != null);

		assertEquals(List.of("person"), names(store.getDetection("cam_0").objects()));
		assertEquals(List.of("person"), names(detector.getObjects()));
		assertEquals("person", detector.getLatestRecognizedObject().getObjectName());
		BufferedImage preview = ImageIO.read(new File(root.toFile(), "webapps/live/previews/cam_0.jpeg"));
		// the box's top edge runs at y = 10 from x = 20 to 100, red on light gray
		Color edge = new Color(preview.getRGB(60, 10));
		Color inside = new Color(preview.getRGB(60, 30));
		assertTrue(edge.getRed() > 2 * edge.getGreen(), edge.toString());
		// Inside the box the frame keeps its light gray, so green stays above 200.
		assertTrue(inside.getGreen() > 200, inside.toString());
	}

	@Test
	void sameOrNoObjectsAreNotSaved() throws Exception {
		DataStore store = new DataStore();
		TensorFlowDetector detector = detector(store, "door");
		// person, nothing, person again (brighter), then car: only the first and the last are new
		for (int gray : new int[] {220, 128, 250, 20}) {
			detector.process(jpeg(gray));
		}
		// "door_1" is the second save, not the second frame. The car arrives in the fourth frame,
		// yet it is only the second distinct set of objects.
		await(() -> store.getDetection("door_1") != null);

		assertEquals(List.of("car"), names(store.getDetection("door_1").objects()));
		assertEquals(List.of("car"), names(detector.getObjects()));
		// Exactly two previews were written for this stream, one per saved detection. The names
		// are sorted because File.list gives no order.
		String[] previews = new File(root.toFile(), "webapps/live/previews").list((d, n) -> n.startsWith("door"));
		Arrays.sort(previews);
		assertArrayEquals(new String[] {"door_0.jpeg", "door_1.jpeg"}, previews);
	}
}
