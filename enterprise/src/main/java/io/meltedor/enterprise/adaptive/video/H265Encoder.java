/*
 * Builds and opens FFmpeg HEVC encoders on top of the H.264 encoder base, using libx265 for
 * software and hevc_nvenc for NVIDIA hardware. getOptions turns application settings into a map of
 * private codec options, filling in defaults where a setting is missing. testEncoder sets up the
 * codec context, applies bitrate, threading and compliance, writes every option into the codec's
 * private data, sets the hvc1 tag and global headers, then opens the encoder. The remaining
 * methods report H.265 and these encoder names to the base class.
 */
package io.meltedor.enterprise.adaptive.video;

import io.meltedor.webrtc.VideoCodec;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;

public class H265Encoder extends H264Encoder{

	public static final String SW_HEVC_ENCODER_NAME = "libx265";
	public static final String HW_MACOS_ENCODER_NAME = "h265_videotoolbox";
	public static final String HW_NVIDIA_HEVC_ENCODER_NAME = "hevc_nvenc";
	public static final String ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY = "ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY";

	public H265Encoder(int resolutionHeight, int bitrate, int osType, String streamId) {
		super(resolutionHeight, bitrate, osType, streamId);
	}

	/**
	 * Only libx265 and hevc_nvenc get built-in options: a null or empty setting falls back to a
	 * default, and level is added only when configured. Any other name gets only what
	 * fillEncoderSpecificParameters adds.
	 */
	public Map<String,String> getOptions(String name, int gopSize, int gpuIndex) {
		Map<String, String> options = new HashMap<>();
		if (name.equals(SW_HEVC_ENCODER_NAME)) {
			options.put("crf", appSettings.getConstantRateFactor());
			if (appSettings.getH265EncoderProfile() != null && !appSettings.getH265EncoderProfile().isEmpty()) {
				options.put("profile", appSettings.getH265EncoderProfile());
			}
			else {
				options.put("profile", "main");
			}
			if (appSettings.getH265EncoderPreset() != null && !appSettings.getH265EncoderPreset().isEmpty()) {
				options.put("preset", appSettings.getH265EncoderPreset());
			}
			else {
				options.put("preset", "veryfast");
			}

			if(appSettings.getH265EncoderLevel() != null  && !appSettings.getH265EncoderLevel().isEmpty()) {
				options.put("level", appSettings.getH265EncoderLevel());
			}
			String encoderSpecific = "";
			if (appSettings.getH265EncoderSpecific() != null && !appSettings.getH265EncoderSpecific().isEmpty()) {
				encoderSpecific = appSettings.getH265EncoderSpecific();
			}

			// Both keyframe bounds equal gopSize, so keyframes come at a fixed interval, and the
			// specific settings follow the last colon; for example, gopSize 60 with "bframes=0"
			// gives "keyint=60:min-keyint=60:bframes=0".
			options.put("x265-params", "keyint=" + gopSize + ":min-keyint=" + gopSize + ":" + encoderSpecific);
			options.put("tune", "zerolatency");
		}  
		else if (name.equals(HW_NVIDIA_HEVC_ENCODER_NAME)) {

			if (appSettings.getH265EncoderPreset() != null && !appSettings.getH265EncoderPreset().isEmpty()) {
				options.put("preset", appSettings.getH265EncoderPreset());
			}
			else {
				options.put("preset", "ll");
			}

			if (appSettings.getH265EncoderProfile() != null && !appSettings.getH265EncoderProfile().isEmpty()) {
				options.put("profile", appSettings.getH265EncoderProfile());
			}
			else {
				options.put("profile", "main");
			}

			if (appSettings.getH265EncoderRc() != null && !appSettings.getH265EncoderRc().isEmpty()) {
				options.put("rc", appSettings.getH265EncoderRc());
			}
			else {
				options.put("rc", "cbr");
			}

			if(appSettings.getH265EncoderLevel() != null  && !appSettings.getH265EncoderLevel().isEmpty()) {
				options.put("level", appSettings.getH265EncoderLevel());
			}
			options.put("cbr", "true");

			// The GPU index is passed only when at least one GPU device is found and hardware
			// scaling is turned off.
			if (getGpuDeviceCount() > 0 && !appSettings.isHwScalingEnabled()) {
				options.put("gpu", "" + gpuIndex);
			}
		}

		// Runs after either branch and also for any other encoder name.
		fillEncoderSpecificParameters(name,options);
		return options;
	}

	@Override
	public boolean testEncoder(String name, int width, int height, AVRational timeBase, AVRational sampleAspectRatio, int gopSize, int bitrate, int gpuIndex) {

		// If the codec context cannot be set up, nothing else is configured and the encoder is not
		// opened.
		boolean result = getVideoCodecContext(name, width, height, timeBase, sampleAspectRatio, gopSize);
		if (!result) {
			logger.warn("video codec context cannot be initialized for stream Id:{} width:{} height:{}", streamId, width, height);
			return false;
		}
		//use the main profile when no profile is configured
		if(StringUtils.isBlank(appSettings.getH265EncoderProfile())) {
			// A configured profile is not set here; it reaches the encoder as the "profile" entry
			// from getOptions.
			videoCodecContext.profile(avcodec.AV_PROFILE_HEVC_MAIN);
		}
		AVDictionary dict = new AVDictionary(null);

		Map<String,String>options =getOptions(name, gopSize, gpuIndex);

		// For libx265 the maximum rate and the VBV buffer both equal the target, so a 2,000,000
		// bps bitrate gives a 2,000,000-bit buffer, about one second of video.
		if (name.equals(SW_HEVC_ENCODER_NAME)) {
			videoCodecContext.rc_max_rate(bitrate);
			videoCodecContext.rc_buffer_size(bitrate);
		}
		videoCodecContext.thread_count(appSettings.getEncoderThreadCount());
		videoCodecContext.thread_type(appSettings.getEncoderThreadType());

		videoCodecContext.bit_rate(bitrate);

		videoCodecContext.strict_std_compliance(avcodec.FF_COMPLIANCE_NORMAL);

		if (options != null) {
			for (Map.Entry<String, String> entry : options.entrySet()) {
				// Options go into the codec's private data before the encoder is opened, because
				// openEncoder is called only after this loop.
				avutil.av_opt_set(videoCodecContext.priv_data(), entry.getKey(), entry.getValue(), 0);
			}
		}

		videoCodecContext.codec_tag(getTag("hvc1"));
		// The global header flag keeps parameter sets in the codec extradata, where container
		// muxers read them when writing stream headers.
		videoCodecContext.flags(videoCodecContext.flags()| avcodec.AV_CODEC_FLAG_GLOBAL_HEADER);

		// The dictionary is still empty here, so every setting reaches the encoder through the
		// context fields and private options set above.
		return openEncoder(dict);
		
	}

	@Override
	public VideoCodec getCodec() {
		return VideoCodec.H265;
	}

	@Override
	public String getSoftwareCodecName() {
		return SW_HEVC_ENCODER_NAME;
	}

	@Override
	public String getHardwareCodecName() {
		// Hardware encoding always picks the NVIDIA encoder, even though a macOS encoder name is
		// also defined.
		return HW_NVIDIA_HEVC_ENCODER_NAME;
	}

}
