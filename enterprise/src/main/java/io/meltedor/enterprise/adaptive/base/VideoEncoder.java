package io.meltedor.enterprise.adaptive.base;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

import io.meltedor.AppSettings;
import io.meltedor.muxer.Muxer;
import io.meltedor.webrtc.VideoCodec;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.DoublePointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes the decoded frames of one stream at one resolution and hands the packets to its
 * muxers. The server calls prepareCodec with the input stream's parameters, then writeFrame for
 * each frame, then writeTrailer.
 */
public abstract class VideoEncoder {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected int resolutionWidth;
	protected int resolutionHeight;
	protected int streamIndex;
	protected AVRational videoCodecTimebase;
	protected AVRational sampleAspectRatio;
	protected int gopSize;
	protected boolean isAVC;
	protected AVCodecParameters codecpar;
	/** width / height of the encoded picture */
	protected double ratio;
	protected List<Muxer> muxerList = new CopyOnWriteArrayList<>();
	protected final Object lock = new Object();
	protected AtomicBoolean running = new AtomicBoolean(false);
	protected long encodedPacketCount;
	protected AVCodec codec;
	protected String codecName;
	protected AVCodecContext videoCodecContext;
	protected AVPacket avpacket;
	protected AppSettings appSettings = new AppSettings();
	/** milliseconds from capture to encoding, summed over frames */
	protected long totalVideoEncoderTime;
	/** nanoseconds spent in writeFrameInternal, summed over frames */
	protected long totalProcessingTime;
	protected String streamId;

	private final int bitrate;
	/** size of the input frames the codec was prepared for */
	private int inputWidth;
	private int inputHeight;
	private SwsContext swsContext;
	/** frame the input is scaled into, in the encoder's size and pixel format */
	private AVFrame scaledTargetFrame;
	private String error;

	protected VideoEncoder(int resolutionHeight, int bitrate, String streamId) {
		this.resolutionHeight = resolutionHeight;
		this.bitrate = bitrate;
		this.streamId = streamId;
	}

	/**
	 * Opens the encoder for input frames of the given size and time base, and adds its stream to
	 * the muxers. Frame timestamps are taken in the time base given here.
	 */
	public void prepareCodec(int width, int height, AVRational timebase, AVRational sampleAspectRatio, int gopSize,
			int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception {
		inputWidth = width;
		inputHeight = height;
		this.sampleAspectRatio = sampleAspectRatio;
		this.gopSize = gopSize;
		this.isAVC = isAVC;
		this.codecpar = codecpar;
		prepareCodecLocal(width, height, timebase, sampleAspectRatio, gopSize, streamIndex, isAVC, codecpar);
	}

	/**
	 * Encodes one frame; a null frame drains the encoder. Returns true when packets were written.
	 */
	public boolean writeFrame(AVFrame frame, int streamIndex, long captureTimeMs) throws Exception {
		return writeFrameInternal(frame, streamIndex, captureTimeMs);
	}

	protected abstract void prepareCodecLocal(int width, int height, AVRational videoCodecTimebase, AVRational sampleAspectRatio,
			int gopSize, int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception;

	protected abstract boolean writeFrameInternal(AVFrame frame, int streamIndex, long captureTimeMs) throws Exception;

	public abstract VideoCodec getCodec();

	public abstract int getCodecId();

	public abstract String getCodecName();

	public int getBitrate() {
		return bitrate;
	}

	protected void freeEncoderRelatedResources() {
		if (videoCodecContext != null) {
			avcodec_free_context(videoCodecContext);
			videoCodecContext = null;
		}
		if (swsContext != null) {
			sws_freeContext(swsContext);
			swsContext = null;
		}
		if (scaledTargetFrame != null) {
			av_frame_free(scaledTargetFrame);
			scaledTargetFrame = null;
		}
		if (avpacket != null) {
			av_packet_unref(avpacket);
			avpacket = null;
		}
	}

	/**
	 * Width from the display aspect ratio (sample aspect ratio counted, unknown taken as 1:1), so
	 * the encoded picture has square pixels; rounded up to even.
	 */
	protected void calculateAspectRatioResolution(int width, int height) {
		long sarNum = 1;
		long sarDen = 1;
		if (sampleAspectRatio != null && sampleAspectRatio.num() > 0 && sampleAspectRatio.den() > 0) {
			sarNum = sampleAspectRatio.num();
			sarDen = sampleAspectRatio.den();
		}
		resolutionWidth = (int) (resolutionHeight * width * sarNum / (height * sarDen));
		if (resolutionWidth % 2 == 1) {
			resolutionWidth++;
		}
		ratio = (double) resolutionWidth / resolutionHeight;
	}

	/**
	 * Allocates the frame that scaleVideoIfRequired fills, in the encoder's size and pixel format.
	 */
	protected void prepareFrame() {
		scaledTargetFrame = av_frame_alloc();
		scaledTargetFrame.width(resolutionWidth);
		scaledTargetFrame.height(resolutionHeight);
		scaledTargetFrame.format(getTargetPixelFormat());
		int ret = av_frame_get_buffer(scaledTargetFrame, 0);
		if (ret < 0) {
			logger.error("Frame buffer cannot be allocated for stream:{} error:{}", streamId, getErrorDefinition(ret));
		}
	}

	/**
	 * Adds the encoder's stream to every muxer. On a restart the muxers that have not written
	 * their header yet take the new parameters; the others keep the stream they have and write
	 * the new parameter sets in-band.
	 */
	protected void add2Muxers(int streamIndex, boolean restart) {
		logger.info("Adding video stream {} to {} muxers for stream:{} restart:{}", streamIndex, muxerList.size(), streamId, restart);
		for (Muxer muxer : muxerList) {
			muxer.addStream(codec, videoCodecContext, streamIndex);
		}
	}

	public void addMuxer(Muxer muxer) {
		muxerList.add(muxer);
	}

	/**
	 * Reopens the codec when a frame comes in a size other than the one it was prepared for.
	 */
	protected void reinitializeCodecIfRequires(AVFrame frame) throws Exception {
		if (frame != null && (frame.width() != inputWidth || frame.height() != inputHeight)) {
			logger.info("Input size changed from {}x{} to {}x{}, reinitializing the codec for stream:{}",
					inputWidth, inputHeight, frame.width(), frame.height(), streamId);
			prepareCodec(frame.width(), frame.height(), videoCodecTimebase, sampleAspectRatio, gopSize, streamIndex, isAVC, codecpar);
		}
	}

	/**
	 * Returns the frame as it is when it has the encoder's size and pixel format, otherwise a
	 * scaled copy with the same timestamp. A null frame stays null.
	 */
	protected AVFrame scaleVideoIfRequired(AVFrame frame) {
		int targetFormat = getTargetPixelFormat();
		if (frame == null || (frame.width() == resolutionWidth && frame.height() == resolutionHeight && frame.format() == targetFormat)) {
			return frame;
		}
		swsContext = sws_getCachedContext(swsContext, frame.width(), frame.height(), frame.format(),
				resolutionWidth, resolutionHeight, targetFormat, SWS_BICUBIC, null, null, (DoublePointer) null);
		// the encoder may still hold a reference to the last picture
		av_frame_make_writable(scaledTargetFrame);
		sws_scale(swsContext, frame.data(), frame.linesize(), 0, frame.height(), scaledTargetFrame.data(), scaledTargetFrame.linesize());
		scaledTargetFrame.pts(frame.pts());
		return scaledTargetFrame;
	}

	protected void initPacket() {
		av_packet_unref(avpacket);
	}

	protected int sendPacket2Encoder(int streamIndex, AVFrame frame) {
		int ret = avcodec_send_frame(videoCodecContext, frame);
		if (ret < 0) {
			logger.error("Cannot encode video frame for stream index {} error is {} for stream:{}", streamIndex, getErrorDefinition(ret), streamId);
		}
		return ret;
	}

	/**
	 * Takes every packet the encoder has ready and writes it to each muxer. Returns true when
	 * there was one at least.
	 */
	protected boolean receiveAndWritePacket(int streamIndex) {
		boolean written = false;
		while (avcodec_receive_packet(videoCodecContext, avpacket) >= 0) {
			avpacket.stream_index(streamIndex);
			for (Muxer muxer : muxerList) {
				muxer.writePacket(avpacket, videoCodecContext);
			}
			av_packet_unref(avpacket);
			written = true;
		}
		return written;
	}

	protected void setError(String error) {
		if (!error.equals(this.error)) {
			logger.warn("Encoder error {} for stream:{}", error, streamId);
		}
		this.error = error;
	}

	/**
	 * Allocates the codec context of the named encoder. Returns false when there is no such
	 * encoder.
	 */
	protected boolean getVideoCodecContext(String name, int width, int height, AVRational timebase, AVRational sampleAspectRatio,
			int gopSize, int pixelFormat) {
		if (videoCodecContext != null) {
			avcodec_free_context(videoCodecContext);
			videoCodecContext = null;
		}
		codec = avcodec_find_encoder_by_name(name);
		if (codec == null) {
			logger.warn("Encoder {} is not found for stream:{}", name, streamId);
			return false;
		}
		codecName = name;
		videoCodecContext = avcodec_alloc_context3(codec);
		videoCodecContext.width(width);
		videoCodecContext.height(height);
		videoCodecContext.time_base(timebase);
		// the forced aspect ratio gives square pixels
		if (sampleAspectRatio != null && !appSettings.isForceAspectRatioInTranscoding()) {
			videoCodecContext.sample_aspect_ratio(sampleAspectRatio);
		}
		videoCodecContext.gop_size(gopSize);
		videoCodecContext.pix_fmt(pixelFormat);
		return true;
	}

	protected boolean openEncoder(AVDictionary dict) {
		int ret = avcodec_open2(videoCodecContext, codec, dict);
		av_dict_free(dict);
		if (ret < 0) {
			logger.warn("Encoder {} cannot be opened for stream:{} error:{}", codecName, streamId, getErrorDefinition(ret));
			avcodec_free_context(videoCodecContext);
			videoCodecContext = null;
			return false;
		}
		return true;
	}

	/**
	 * Puts the options that AppSettings' encoderParameters gives for the named encoder, e.g.
	 * "libvpx:lag-in-frames=0,cpu-used=8;libx264:nal-hrd=cbr", replacing entries with the same key.
	 */
	public void fillEncoderSpecificParameters(String name, Map<String, String> options) {
		String parameters = appSettings.getEncoderParameters();
		if (parameters == null) {
			return;
		}
		for (String encoderEntry : parameters.split(";")) {
			int colon = encoderEntry.indexOf(':');
			if (colon > 0 && encoderEntry.substring(0, colon).trim().equals(name)) {
				for (String option : encoderEntry.substring(colon + 1).split(",")) {
					int eq = option.indexOf('=');
					if (eq > 0) {
						options.put(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
					}
				}
			}
		}
	}

	public int getTargetPixelFormat() {
		return AV_PIX_FMT_YUV420P;
	}

	/**
	 * Drains the encoder into the muxers, writes their trailers and frees the encoder.
	 */
	public void writeTrailer() {
		synchronized (lock) {
			// only an encoder that was prepared has packets to drain
			if (running.getAndSet(false) && videoCodecContext != null && avcodec_send_frame(videoCodecContext, null) >= 0) {
				receiveAndWritePacket(streamIndex);
			}
			for (Muxer muxer : muxerList) {
				muxer.writeTrailer();
			}
			freeEncoderRelatedResources();
		}
	}

	public static String getErrorDefinition(int errorCode) {
		byte[] data = new byte[128];
		av_strerror(errorCode, data, data.length);
		int length = 0;
		while (length < data.length && data[length] != 0) {
			length++;
		}
		return new String(data, 0, length);
	}

	/**
	 * The FourCC of a four-character tag, as MKTAG makes it.
	 */
	public static int getTag(String tag) {
		return tag.charAt(0) | (tag.charAt(1) << 8) | (tag.charAt(2) << 16) | (tag.charAt(3) << 24);
	}
}
