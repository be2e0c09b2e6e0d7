/*
 * Encodes decoded frames to VP8 with libvpx and writes the packets to muxers. prepareCodecLocal
 * stops and frees any earlier encoder, works out the output width from the target height, opens
 * the encoder through testEncoder, allocates the frame and packet, attaches muxers and marks
 * itself running. writeFrameInternal then scales each frame, sends it to the encoder and writes
 * any packet that comes back, while addMuxer attaches muxers added later. The running flag
 * connects these steps: frames are dropped while it is false, and addMuxer adds a stream only
 * while it is true.
 */
package io.meltedor.enterprise.adaptive.video;

import io.meltedor.AppSettings;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.muxer.Muxer;
import io.meltedor.webrtc.VideoCodec;

import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;

public class VP8Encoder extends VideoEncoder{


	public static final String SW_ENCODER_NAME = "libvpx";
	private static final String ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY = "ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY";

	public VP8Encoder(int resolutionHeight, int bitrate, int osType, String streamId) {
		super(resolutionHeight, bitrate, streamId);
	}

	@Override
	protected void prepareCodecLocal(int width, int height, AVRational videoCodecTimebase, AVRational sampleAspectRatio, int gopSize, int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception {
		// Remembers the earlier state before the reset so add2Muxers can tell a first preparation
		// from a repeat one.
		boolean isAlreadyRunning = running.get();

		// Cleared before resources are freed, so writeFrameInternal returns early instead of using
		// a freed context.
		running.set(false);
		super.freeEncoderRelatedResources();

		this.streamIndex = streamIndex;

		if(appSettings.isForceAspectRatioInTranscoding()) {
			calculateAspectRatioResolution(width, height);
		}
		else {
			// Integer division drops the fraction: a 1366x768 source with target height 480 gives
			// 853, which is then raised to 854.
			resolutionWidth = (width*resolutionHeight)/height;
			// Width must be a multiple of 2
			if (resolutionWidth%2 == 1) {
				//if video width is odd, make it even
				resolutionWidth++;
			}
			// Uses the rounded width, so the example above gives 854/480, about 1.779.
			ratio = resolutionWidth/(double)resolutionHeight;
		}
		// With a null time base the encoder is not opened and running stays false, so every later
		// frame is dropped with a warning.
		if (videoCodecTimebase != null)
		{
			logger.info("finding encoder for stream:{} width/height:{}/{} timebase:{}/{} sampleAspectRatio:{}/{} gopSize:{} bitrate:{}",
					streamId,
					width,
					height,
					videoCodecTimebase.num(), videoCodecTimebase.den(),
					sampleAspectRatio != null ? sampleAspectRatio.num() : null, 
					sampleAspectRatio != null ? sampleAspectRatio.den() : null,
					gopSize,
					getBitrate());

			// Copies numerator and denominator into a new struct, so the stored time base does not
			// share the caller's object.
			this.videoCodecTimebase = new AVRational(); 
			this.videoCodecTimebase.num(videoCodecTimebase.num());
			this.videoCodecTimebase.den(videoCodecTimebase.den());
			boolean result = testEncoder(SW_ENCODER_NAME, resolutionWidth, resolutionHeight, videoCodecTimebase, sampleAspectRatio, gopSize, getBitrate());

			if (!result) {
				throw new IllegalArgumentException("Could not open video encoder for ");
			}

			logger.info("encoder name: {} for stream:{}", codec.name().getString(), streamId);
			
			prepareFrame();
			
			// A new packet is allocated on each preparation; writeFrameInternal reuses it for
			// every frame.
			avpacket = new AVPacket();
			
			add2Muxers(streamIndex, isAlreadyRunning);
			
			running.set(true);
		}
		else {
			logger.warn("Video codec time base is null and it's not opening the encoder for stream:{}", streamId);
		}

	}
	@Override
	public void addMuxer(Muxer muxer) {
		synchronized (lock) {
			if (running.get() ) {
				// Later muxers get a stream built from the open codec and context, using the
				// stream index stored during preparation.
				muxer.addStream(codec, videoCodecContext, streamIndex);
			}
			super.addMuxer(muxer);
		}
	}
	@Override
	public boolean writeFrameInternal(AVFrame frame, int streamIndex, long captureTimestampMS) throws Exception {

		long entranceTime = System.nanoTime();
		boolean result = false;
		if (!running.get()) {
			logger.warn("Encoder is not running right now for stream index {} for stream:{}", streamIndex, streamId);
			return result;
		}
		reinitializeCodecIfRequires(frame);
		//This function may return the same frame or a newly allocated scaled frame
		AVFrame tmpFrame = scaleVideoIfRequired(frame);
		initPacket();

		int ret = sendPacket2Encoder(streamIndex, tmpFrame);
		// Adds the wall-clock milliseconds from frame capture until the frame is sent, while
		// totalProcessingTime adds nanoseconds spent inside this method.
		totalVideoEncoderTime += (System.currentTimeMillis() - captureTimestampMS);

		totalProcessingTime += System.nanoTime() - entranceTime;

		// A negative send result skips receiving, so the result stays false.
		if (ret >= 0) {
			result = receiveAndWritePacket(streamIndex);
		}
		if (!result) {
			logger.warn("There is no video output at this time for stream index {} for stream:{}", streamIndex, streamId);

			//only report an error if a real frame was sent
			if (frame != null) {
				setError(ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY);
			}
		}
		// Unreferences the shared packet on every call, so its buffers are released before the
		// next initPacket.
		avcodec.av_packet_unref(avpacket);

		// Counts every call that reaches the encoder, whether or not a packet came out.
		encodedPacketCount++;
		return result;
	}

	public boolean testEncoder(String name, int width, int height, AVRational timeBase, AVRational sampleAspectRatio, int gopSize, int bitrate) {

		// The pixel format is fixed to YUV420P for this encoder.
		boolean result = getVideoCodecContext(name, width, height, timeBase, sampleAspectRatio, gopSize, avutil.AV_PIX_FMT_YUV420P);
		if (!result) {
			logger.warn("video codec context cannot be initialized for stream Id:{} width:{} height:{}", streamId, width, height);
			return false;
		}
		AVDictionary dict = new AVDictionary(null);

		avutil.av_opt_set(videoCodecContext.priv_data(), "crf", appSettings.getConstantRateFactor(), 0);
		if (name.equals(SW_ENCODER_NAME)) {
			// The peak rate and buffer are twice the target; for example, 1,000,000 bps gives a
			// 2,000,000 bps maximum and a 2,000,000-bit buffer.
			int targetMaxRate = bitrate*2;
			videoCodecContext.rc_max_rate(targetMaxRate);
			videoCodecContext.rc_buffer_size(targetMaxRate);
		}

		videoCodecContext.bit_rate(bitrate);
		videoCodecContext.thread_count(appSettings.getVp8EncoderThreadCount());
		avutil.av_opt_set(videoCodecContext.priv_data(), "deadline", appSettings.getVp8EncoderDeadline(), 0);
		// The numeric speed setting is turned into a string because av_opt_set takes string
		// values.
		avutil.av_opt_set(videoCodecContext.priv_data(), "speed", appSettings.getVp8EncoderSpeed() + "", 0);

		Map<String, String> options = getOptions(name);
		// These options are set after crf, deadline and speed, so an entry with one of those keys
		// replaces the value set above.
		for (Map.Entry<String, String> entry : options.entrySet()) {
			avutil.av_opt_set(videoCodecContext.priv_data(), entry.getKey(), entry.getValue(), 0);
		}

		return openEncoder(dict);

	}

	/**
	 * Holds only what fillEncoderSpecificParameters puts in, so it may be empty.
	 */
	public Map<String, String> getOptions(String name) {
		Map<String, String> options = new HashMap<>();

		fillEncoderSpecificParameters(name, options);

		return options;
	}
	@Override
	public String getCodecName() {
		return codecName;
	}

	/**
	 * Replaces the settings that later preparation and option building read.
	 */
	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}


	@Override
	public VideoCodec getCodec() {
		return VideoCodec.VP8;
	}

	@Override
	public int getCodecId() {
		return avcodec.AV_CODEC_ID_VP8;
	}
}
