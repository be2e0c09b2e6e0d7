/*
 * Detects objects in still images of one stream and saves a capture only when the set of detected
 * object names changes. process hands each encoded image to a Vert.x worker running
 * processInternal. That method classifies the image and compares the names with the last saved
 * list. On a change it replaces that list, writes a boxed copy to a preview file and stores the
 * detection. The Muxer packet and IO hooks are stubs, so no media is muxed.
 */
package io.meltedor.enterprise.tensorflow.detection;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.TensorFlowObject;
import io.meltedor.enterprise.tensorflow.IDeepLearningProcessor;
import io.meltedor.muxer.Muxer;
import io.vertx.core.Vertx;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TensorFlowDetector extends Muxer implements IDeepLearningProcessor {

	private String modelDir;
	private Classifier classifier;
	/**
	 * Objects of the last saved capture; replaced by a new list rather than edited, and handed out
	 * as-is by getObjects.
	 */
	List<TensorFlowObject> tensorFlowObjects;
	private String streamId;
	/**
	 * Counts saved captures only, so record ids run streamId_0, streamId_1 and so on, with no gaps
	 * for unchanged frames.
	 */
	private long captureCount = 0;
	/**
	 * May be null, in which case detections are kept only as image files.
	 */
	private DataStore dataStore;
	
	private static Logger logger = LoggerFactory.getLogger(TensorFlowDetector.class);

	public TensorFlowDetector(Vertx vertx, DataStore dataStore, String modelDir) throws IOException {
		super(vertx);
		this.modelDir = modelDir;
		classifier = TFObjectDetector.create(modelDir);
		tensorFlowObjects = new ArrayList<>();
		this.dataStore = dataStore;
	}

	@Override
	public void init(IScope scope, String name, int resolution, String subFolder, int bitrate) {
		super.init(scope, name, resolution, subFolder, bitrate);
		// The stream name becomes the prefix of every record id and preview file name.
		this.streamId = name;
	}
	
	/**
	 * Only scope, name and extension reach getPreviewFile; subFolder is not used.
	 */
	public File getResourceFile(IScope scope, String name, String extension, String subFolder) {
		return getPreviewFile(scope, name, extension);
	}
	
	@Override
	public void process(final  byte[] data) throws IOException {
		// Detection runs on a Vert.x worker thread with a null result handler, so process returns
		// at once and nothing reports completion back to the caller.
		vertx.executeBlocking(promise -> {
			processInternal(data);
			promise.complete();
		}, null);
	}

	public void processInternal(final  byte[] data){
		try {
			long startTime = System.currentTimeMillis();

			List<TensorFlowObject> newDetectedObjects = new ArrayList<>();
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));

			List<Classifier.Recognition> recognitionList = classifier.recognizeImage(image);
			// Built before the comparison so the preview file and the stored detection share one
			// id; captureCount moves on only after a save.
			String recordId = streamId + "_" + captureCount;

			for (Classifier.Recognition recognition : recognitionList) {

				TensorFlowObject tfObject = new TensorFlowObject(recognition.getTitle(), recognition.getConfidence(), recordId);
				tfObject.setMinX(recognition.getLocation().getMinX());
				tfObject.setMinY(recognition.getLocation().getMinY());
				tfObject.setMaxX(recognition.getLocation().getMaxX());
				tfObject.setMaxY(recognition.getLocation().getMaxY());
				newDetectedObjects.add(tfObject);

				logger.info("Recognized object -> ID: {} - Title: {} - Score: {}", recognition.getId(), recognition.getTitle(), recognition.getConfidence());
			}

			logger.info("Processing time: {} ms. Number of found objects {}", (System.currentTimeMillis() - startTime), newDetectedObjects.size());

			// With no recognitions the previous list stays, so an empty frame neither clears the
			// objects nor makes a capture.
			if (recognitionList.size() > 0) {
				boolean detectedDifferentObjects = false;

				// Only names are compared; positions and scores are ignored. Counts must match,
				// and each new name must appear somewhere in the previous list. So [car, person]
				// after [person, car] is the same and [person, bus] differs. Duplicates are not
				// counted, so [person, person] after [person, car] is also the same.
				if (newDetectedObjects.size() == tensorFlowObjects.size()) {
					for (int i = 0; i < newDetectedObjects.size(); i++) {
						boolean foundMatch = false;
						for (int j = 0; j < tensorFlowObjects.size(); j++) {
							logger.info("current object: {} previous object: {}", newDetectedObjects.get(i).getObjectName(), tensorFlowObjects.get(j).getObjectName());
							if (newDetectedObjects.get(i).getObjectName().equals(tensorFlowObjects.get(j).getObjectName())) {
								foundMatch = true;
								break;
							}
						}
						if (!foundMatch) {
							detectedDifferentObjects = true;
							break;
						}
					}
				}
				else {
					detectedDifferentObjects = true;
				}

				if (detectedDifferentObjects) {
					tensorFlowObjects = newDetectedObjects;
					// This is the same BufferedImage that was classified; saveAnnotatedImage draws
					// the boxes onto it in place.
					File outputFile = getPreviewFile(scope, recordId, ".jpeg");
					logger.info("outputting to {}", outputFile.getAbsolutePath());
					saveAnnotatedImage(image, recognitionList, outputFile);
					if (dataStore != null) {
						dataStore.saveDetection(recordId, System.currentTimeMillis(), tensorFlowObjects);
					}
					captureCount++;
				}
				else {
					logger.info("detection is the same as previous one");
				}
			}
			
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the input image, annotated by the recognitions.
	 *
	 * @param image
	 *            Input image as a {@link BufferedImage}.
	 *
	 * @throws IOException
	 *             If the image cannot be written to <code>outputImageFile</code>.
	 */
	private void saveAnnotatedImage(BufferedImage image, List<Classifier.Recognition> recognitions, File outputImageFile)
			throws IOException {
		// Create an in-memory graphics object
		Graphics2D g2D = image.createGraphics();
		g2D.setColor(Color.RED);
		// Line width is 0.5 percent of the image width in whole pixels: 1280 wide gives 6, and
		// anything under 200 wide gives 0, the thinnest line Java2D draws.
		g2D.setStroke(new BasicStroke((image.getWidth() * 5) / 1000));
		// Draw bounding boxes.
		for (Classifier.Recognition recognition : recognitions) {
			// The corner is truncated to int while width and height are rounded by adding 0.5
			// first, so a box 40.6 wide becomes 41.
			Rectangle rectangle = new Rectangle((int) recognition.getLocation().getMinX(),
					(int) recognition.getLocation().getMinY(), (int) (recognition.getLocation().getWidth() + 0.5),
					(int) (recognition.getLocation().getHeight() + 0.5));
			g2D.draw(rectangle);
		}
		// Write to disk
		ImageIO.write(image, "jpeg", outputImageFile);
	}
	
	@Override
	public TensorFlowObject getLatestRecognizedObject() {
		// First object of the last saved capture, or null before any capture.
		if (!tensorFlowObjects.isEmpty()) 
			return tensorFlowObjects.get(0);
		return null;
	}

	@Override
	public List<TensorFlowObject> getObjects() {
		return tensorFlowObjects;
	}

	/**
	 * Declines every stream by returning false; frames reach this class only as encoded images
	 * through process.
	 */
	public synchronized boolean addStream(AVCodecParameters codecParameters, AVRational timebase, int streamIndex) {
        return false;
    }
	
	@Override
    public synchronized boolean addStream(AVCodec codec, AVCodecContext codecContext, int streamIndex) {
        return false;
    }
	

	@Override
	public synchronized boolean prepareIO() {
		return false;
	}
	
	@Override
	public synchronized void writeTrailer() {
	}
	
	public synchronized void writePacket(AVPacket avpacket, AVStream inStream) {
	}
	
	@Override
	public synchronized void writePacket(AVPacket pkt, AVCodecContext codecContext) {
	}
	
	@Override
	public boolean isCodecSupported(int codecId) {
		return true;
	}

    public AVFormatContext getOutputFormatContext() {
        return null;
    }

}
