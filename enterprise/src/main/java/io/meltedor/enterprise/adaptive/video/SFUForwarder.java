/*
 * Stands in the encoder pipeline without encoding anything, so incoming video is passed to muxers
 * with its own codec parameters. prepareCodecLocal stores the stream's size, time base and
 * parameters, adds a video stream to each attached muxer, tells the listener it is ready and marks
 * itself running. addMuxer uses the same stored values for muxers added after that. The codec id
 * must be set through setVideoCodec or setCodecId before preparation, because it is handed to
 * every muxer.
 */
package io.meltedor.enterprise.adaptive.video;

import io.meltedor.enterprise.adaptive.IEncoderListener;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.muxer.Muxer;
import io.meltedor.webrtc.VideoCodec;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;

public class SFUForwarder extends VideoEncoder {
	
	private IEncoderListener encoderListener;
	/**
	 * Stays -1 until setVideoCodec or setCodecId assigns it.
	 */
	int codecId = -1;
	private VideoCodec videoCodec;
	
	public SFUForwarder(int resolutionHeight, int bitrate, IEncoderListener encoderListener, String streamId) {
		super(resolutionHeight, bitrate, streamId);
		this.encoderListener = encoderListener;
	}


	@Override
	protected void prepareCodecLocal(int width, int height, AVRational videoCodecTimebase, AVRational sampleAspectRatio, int gopSize, int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception {

		this.streamIndex = streamIndex;
		
		this.resolutionWidth = width;
		this.resolutionHeight = height;
		this.videoCodecTimebase = videoCodecTimebase;
		this.isAVC = isAVC;
		this.codecpar = codecpar;

		for (Muxer muxer: muxerList) {
			muxer.addVideoStream(resolutionWidth, resolutionHeight, videoCodecTimebase, codecId, streamIndex, isAVC, codecpar);
		}
		
		if(encoderListener != null) {
			encoderListener.encoderIsReady();
		}

		// Running is set only after every stored field is filled, because addMuxer reads those
		// fields whenever running is true.
		running.set(true);
	}

	@Override
	public void addMuxer(Muxer muxer) {
		synchronized (lock) {
			// Before preparation the stream values are not known, so a video stream is added to a
			// new muxer only once running.
			if (running.get() ) {
				muxer.addVideoStream(resolutionWidth, resolutionHeight, videoCodecTimebase, codecId, streamIndex, isAVC, codecpar);

			}
			super.addMuxer(muxer);
		}
	}
	
	@Override
	public boolean writeFrameInternal(AVFrame frame, int streamIndex, long captureTimeMS) throws Exception {
		// No frame is encoded: the call only counts it and returns false.
		encodedPacketCount++;
		return false;
	}

	@Override
	public String getCodecName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public int getCodecId() {
		return codecId;
	}

	public void setCodecId(int codecId) {
		this.codecId = codecId;
	}

	@Override
	public VideoCodec getCodec() {
		return videoCodec;
	}
	
	public void setVideoCodec(VideoCodec codec) {
		
		this.videoCodec = codec;
		
		// For an unsupported codec the codec is still stored but codecId keeps its earlier value,
		// -1 if it was never set.
		if(codec == VideoCodec.H264) {
			codecId = avcodec.AV_CODEC_ID_H264;
		}
		else if(codec == VideoCodec.VP8) {
			codecId = avcodec.AV_CODEC_ID_VP8;
		}
		else if(codec == VideoCodec.H265) {
			codecId = avcodec.AV_CODEC_ID_HEVC;
		}
		else {
			logger.error("Unsupported codec({}) is set", codec);
		}
		
	}
}
