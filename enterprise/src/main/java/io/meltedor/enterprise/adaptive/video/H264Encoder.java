/*
 * Encodes video to H.264, choosing between a GPU encoder and a software encoder and, when
 * possible, scaling frames on the GPU through an FFmpeg filter graph. prepareCodecLocal stops the
 * encoder, frees the old codec, computes the output size, builds the GPU scale filter if allowed
 * and then calls findEncoder. findEncoder tries the hardware encoder on a GPU picked round-robin
 * through a static index shared by all instances, then falls back to software unless settings
 * demand GPU only. writeFrameInternal, under the shared lock, rebuilds the scaler on size changes,
 * scales, sends the frame and collects packets. Hardware device and frame contexts are
 * reference-counted buffers released on restart and in writeTrailer.
 */
package io.meltedor.enterprise.adaptive.video;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avfilter.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import io.meltedor.AppSettings;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.muxer.Muxer;
import io.meltedor.statistic.GPUUtils;
import io.meltedor.webrtc.VideoCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avfilter.AVFilterContext;
import org.bytedeco.ffmpeg.avfilter.AVFilterGraph;
import org.bytedeco.ffmpeg.avfilter.AVFilterInOut;
import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVHWFramesContext;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;

public class H264Encoder extends VideoEncoder {

	public static final String SW_ENCODER_NAME = "libx264";
	public static final String HW_QSV_ENCODER_NAME = "h264_qsv";
	public static final String SW_LIBOPENH264_NAME = "libopenh264";
	public static final String HW_MACOS_ENCODER_NAME = "h264_videotoolbox";
	public static final String HW_NVIDIA_ENCODER_NAME = "h264_nvenc";
	private String encoderName;
	protected int osType;
	/**
	 * Set as the error when a real (non-null) frame produced no packet.
	 */
	private static final String ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY = "ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY";
	/**
	 * nanoTime taken on entry to writeFrameInternal; the time up to the send is added to
	 * totalProcessingTime.
	 */
	private long entranceTime;
	/**
	 * Shared by all instances: the last index handed out by getNextGPUIndex, -1 before the first
	 * call; also the GPU id fallback passed to testEncoder.
	 */
	private static int gpuIndexStatic = -1;
	/**
	 * Read once from GPUUtils in the constructor; zero turns off GPU selection, GPU scaling and
	 * the "gpu" encoder option.
	 */
	private int gpuDeviceCount;
	/**
	 * GPU that findEncoder found available for this encoder, -1 when it checked none.
	 */
	private int availableGPUIndex = -1;
	/**
	 * Created by createHardwareDevice; the old one is unreferenced before a new one is made, and
	 * again in writeTrailer.
	 */
	private AVBufferRef hardwareDeviceContext;
	private AVBufferRef hardwareFramesContextReference;
	public static final String USE_ONLY_GPU = "only_gpu";
	public static final String USE_GPU_AND_CPU = "gpu_and_cpu";
	/**
	 * Guards the read-increment-write of gpuIndexStatic so concurrent encoders get distinct turns.
	 */
	private static final Object gpuIndexLock = new Object();
	private BytePointer inLabelPointer;
	private BytePointer outLabelPointer;
	private AVFilterContext bufferSource;
	private AVFilterContext bufferSink;
	private AVFilterGraph filterGraph;
	/**
	 * True only when initHWScaleFilter succeeded; findEncoder clears it when the hardware encoder
	 * cannot open, sending frames back through the base class scaling.
	 */
	private boolean hwScaleActive = false;
	/**
	 * Input pixel format taken from codec parameters; used as the buffer source format and as
	 * sw_format of the hardware frame pool. It stays 0 until codec parameters are given.
	 */
	private int softwarePixelFormat = 0;
	/**
	 * One reused output frame for the filter graph; its buffer is released after each send and
	 * refilled on the next scale.
	 */
	private AVFrame scaledFrame;
	private int pixelFormat;
	/**
	 * Size the GPU scaler was built for; each incoming frame is compared to it.
	 */
	private int initialWidth;
	private int initialHeight;
	private AVRational initialTimeBase = new AVRational();

	/**
	 * Shared by all instances; each initHWScaleFilter call adds its two label pointers here.
	 */
	private static List<BytePointer> labels = Collections.synchronizedList(new ArrayList<>());
	/**
	 * 1/1, set in the static block; used as pixel_aspect in the buffer source args and stamped on
	 * frames before filtering.
	 */
	private static final AVRational ASPECT_RATIO_ONE = new AVRational();
	
	public H264Encoder(int resolutionHeight, int bitrate, int osType, String streamId) {
		super(resolutionHeight, bitrate, streamId);
		this.osType = osType;
		setGpuDeviceCount(GPUUtils.getInstance().getDeviceCount());

		// Allocated up front so the GPU scale path has an output frame before any filter reset.
		scaledFrame = avutil.av_frame_alloc();
	}

	static {
		ASPECT_RATIO_ONE.num(1);
		ASPECT_RATIO_ONE.den(1);
	}

	@Override
	protected synchronized void prepareCodecLocal(int width, int height, AVRational ffmpegVideoTimeBase, AVRational sampleAspectRatio, 
			int gopsizeToBeUsed, int streamIndexParam, boolean isAvcCodecId, AVCodecParameters codecParams) throws Exception {

		// Stopping first blocks writeFrameInternal while the codec is rebuilt; the earlier state
		// tells add2Muxers whether this is a restart.
		boolean restartEncoders = running.get();
		running.set(false);
		//release encoders
		super.freeEncoderRelatedResources();

		streamIndex = streamIndexParam;
		this.sampleAspectRatio = sampleAspectRatio;

		//keep a private copy of the time base
		videoCodecTimebase = new AVRational();

		videoCodecTimebase.num(ffmpegVideoTimeBase.num());
		videoCodecTimebase.den(ffmpegVideoTimeBase.den());

		gopSize = gopsizeToBeUsed;

		// Kept so resetHardwareScalerIfRequires can detect input size changes; the time base copy
		// is reused when the scaler is rebuilt.
		initialWidth = width;
		initialHeight = height;

		initialTimeBase.num(ffmpegVideoTimeBase.num());
		initialTimeBase.den(ffmpegVideoTimeBase.den());

		if (appSettings.isForceAspectRatioInTranscoding()) {
			calculateAspectRatioResolution(width, height);
		}
		else {
			// Width follows the input aspect with integer division, then is rounded up to even.
			// Example: height 240 and input 854x480 gives 240*854/480 = 427, odd, so 428; ratio
			// 428/240 ≈ 1.78.
			resolutionWidth = (resolutionHeight * width) / height;
			if ((resolutionWidth % 2) == 1) {
				resolutionWidth++;
			}
			ratio = (double) resolutionWidth / resolutionHeight;
		}

		logger.info("incoming width x height: {}x{}, aspect ratio:{} video codec timebase:{}/{} sample aspect ratio {}/{}",
				width, height, ratio, ffmpegVideoTimeBase.num(), ffmpegVideoTimeBase.den(), sampleAspectRatio.num(), sampleAspectRatio.den());

		// Without parameters the format from an earlier call, or 0, is kept.
		if (codecParams != null) {
			softwarePixelFormat = codecParams.format();
		}

		// Must run before findEncoder: getVideoCodecContext reads hwScaleActive to choose CUDA
		// frames and takes its frame pool from this filter's sink.
		if(getGpuDeviceCount() > 0 && appSettings.isHwScalingEnabled()) {		
			hwScaleActive = initHWScaleFilter(width, height, softwarePixelFormat, ffmpegVideoTimeBase);
		}

		// The time base is passed as the frameRate argument.
		boolean result = findEncoder(resolutionWidth, resolutionHeight, ffmpegVideoTimeBase, sampleAspectRatio, gopSize, getBitrate());
				
		if (!result) {

			throw new IllegalArgumentException("Could not open video encoder for ");
		}

		prepareFrame();

		avpacket = new AVPacket();	

		// Muxers get the stream only after the codec opened, since addStream needs the codec
		// context.
		add2Muxers(streamIndexParam, restartEncoders);

		// Set only after every step succeeded; an exception above leaves the encoder stopped.
		running.set(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean writeFrameInternal(AVFrame frame, int streamIndex, long captureTimeStampMs) throws Exception{	

		// The same lock guards addMuxer, scaling, filter resets and resource freeing, so the codec
		// and filter cannot change mid-frame.
		synchronized (lock) 
		{
			entranceTime = System.nanoTime();

			if (!running.get()) {
				logger.warn("Encoder is not running right now for stream index {} for stream:{}", streamIndex, streamId);
				return false;
			}			

			// Runs before scaling so the filter graph matches this frame's size.
			resetHardwareScalerIfRequires(frame);

			//control if codec context is initialized
			reinitializeCodecIfRequires(frame);			

			// With GPU scaling this returns the shared scaledFrame, in GPU memory.
			AVFrame tmpFrame = scaleVideoIfRequired(frame);
			//initialize avpacket
			initPacket();
			boolean result = false;
			int ret = sendPacket2Encoder(streamIndex, tmpFrame);	

			// Adds milliseconds from capture to now, while totalProcessingTime adds nanoseconds
			// spent in this call.
			totalVideoEncoderTime += (System.currentTimeMillis() - captureTimeStampMs);
			totalProcessingTime += System.nanoTime() - entranceTime;

			// A negative send result, including a dropped QSV upload, skips receiving.
			if(ret >= 0) 
			{				
				result = receiveAndWritePacket(streamIndex);
			}

			if(!result) {
				logger.info("There is no video output at this time for stream index {} for stream:{}.", streamIndex, streamId);

				if (SW_LIBOPENH264_NAME.equals(encoderName)) {
					logger.info("Encoder may be dropping to control the bitrate for streamIndex:{} streamId:{}. You can either increase bitrate or you can change rate control to quality (settings.encoding.rc=quality) for openh264 ", streamIndex, streamId);
				}

				// A null frame produces no error when nothing comes out.
				if (frame != null) 
				{
					setError(ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY);
				}
			}

			// Releases packet data so the same packet can be reused on the next call.
			avcodec.av_packet_unref(avpacket);

			// Counts every call past the running check, with or without output.
			encodedPacketCount++;
			return result;
		}
	}

	public void resetHardwareScalerIfRequires(AVFrame frame) {
		//control the incoming frame parameters whether it is same with initial frame parameters
		//if not, reinit scaler

		if(hwScaleActive && frame != null && (initialWidth != frame.width() || initialHeight != frame.height())) {
			// Example: built for 1280x720, frame arrives at 1920x1080, so the filter is rebuilt
			// for the new input; the output size stays resolutionWidth x resolutionHeight.
			// Updating the stored size stops further rebuilds at that size.
			resetFilterParams(frame.width(),  frame.height());
			initialWidth = frame.width();
			initialHeight = frame.height();
		}
	}

	/**
	 * Percentage reported by GPUUtils for that device index.
	 */
	public int getEncoderUtilization(int index) {
		return GPUUtils.getInstance().getEncoderUtilization(index);
	}

	/**
	 * Tries each GPU at most once, in round-robin order starting after the index last used by any
	 * encoder, and takes the first GPU whose encoder utilization is below 80%. Returns -1 when
	 * there are no devices or all are at 80% or above. findEncoder opens the encoder and its
	 * hardware device on the returned index.
	 */
	public int getNextAvailableGPU() {
		int i;
		int encoderUtilization = 0;
		boolean gpuAvailable = false;
		int gpuLocalIndex = 0;
		// Each pass advances the shared index. Example: 2 devices, index 0: tries GPU 1, then GPU
		// 0. If both are at 80% or above, -1 is returned and the index has moved a full cycle,
		// back to 0.
		for(i = 0; i < getGpuDeviceCount(); i++) {
			gpuLocalIndex = getNextGPUIndex();
			encoderUtilization = getEncoderUtilization(gpuLocalIndex);
			if(encoderUtilization < 80) {
				gpuAvailable = true;
				logger.info("GPU:{} is available with {}% utilization. It is tried to open encoder on this GPU for stream:{}", gpuLocalIndex, encoderUtilization, streamId);
				break;
			}
			else {
				logger.info("GPU:{} is busy with {}% utilization. It is not tried to open encoder on this GPU for stream:{}", gpuLocalIndex, encoderUtilization, streamId);
			}
		}

		if(gpuAvailable) {
			return gpuLocalIndex;
		}
		else {
			return -1;
		}
	}

	public boolean findEncoder(int width, int height, AVRational frameRate, AVRational sampleAspectRatio, int gopSize, int bitrate) {
		// Cleared so nothing from an earlier call leaks into this choice.
		encoderName = null;		
		availableGPUIndex = -1;
		logger.info("finding encoder for stream:{} width/height:{}/{} timebase:{}/{} sampleAspectRatio:{}/{} gopSize:{} bitrate:{}", streamId, width, height, frameRate != null ? frameRate.num() : null, frameRate != null ? frameRate.den() : null, sampleAspectRatio != null  ? sampleAspectRatio.num() : null, sampleAspectRatio != null ? sampleAspectRatio.den() : null, gopSize, bitrate);

		// A configured encoder name skips GPU selection, leaving availableGPUIndex at -1.
		if(appSettings.getEncoderName() != null && !appSettings.getEncoderName().isEmpty()) {
			encoderName = appSettings.getEncoderName();			
		}

		// GPU search runs only for osType 1 or 2 with at least one device and no configured name.
		if(encoderName == null && getGpuDeviceCount() > 0 && (osType == 1 || osType == 2)) {//first try nvidia

			availableGPUIndex = getNextAvailableGPU();
			if(availableGPUIndex != -1) {
				encoderName = getHardwareCodecName();
			}
			else {
				logger.info("All GPU are busy to open encoder for stream:{} ", streamId);
			}
		} else if (osType == 0) {
			//no hardware encoder is selected for this os type
		}

		boolean result = false;
		if(encoderName != null) {
			// Without a found GPU, the shared round-robin index is passed instead.
			result = testEncoder(encoderName, width, height, frameRate, sampleAspectRatio, gopSize, bitrate, availableGPUIndex != -1 ? availableGPUIndex : gpuIndexStatic);
		}
		
			
		// Also reached when a configured encoder fails to open.
		if(!result) {
			hwScaleActive = false; //if GPU was not able to open, try with CPU. But in this case, set hwScaleActive false
			if(!USE_ONLY_GPU.equals(appSettings.getEncoderSelectionPreference())) {
				result = testEncoder(getSoftwareCodecName(), width, height, frameRate, sampleAspectRatio, gopSize, bitrate, gpuIndexStatic);	
				// encoderName becomes the software name whether or not this attempt opened.
				encoderName = getSoftwareCodecName();
			}
			else {
				logger.info("Software encoder is not being tried to open because setting is only use GPU for stream:{} ", streamId);
			}
		}
		if(result) {
			logger.info("encoder name: {} for stream:{}", getOpenedCodecName(), streamId);
		}
		return result;
	}

	public String getOpenedCodecName() {
		// Reads the codec set while opening; meaningful only after a successful open.
		return codec.name().getString();
	}

	@Override
	public void addMuxer(Muxer muxer) 
	{
		synchronized (lock) 
		{
			if (running.get()) 
			{
				//if it's not running, it will be added when it's going to be restarted
				muxer.addStream(codec, videoCodecContext, this.streamIndex);
			}

			// The base class list is updated whether or not the stream was added now.
			super.addMuxer(muxer);		
		}
	}

	public boolean testEncoder(String encoderName, int width, int height, AVRational frameRate, AVRational sampleAspectRatio, int gopSize, int bitrate, int gpuIndex) {
		boolean result = getVideoCodecContext(encoderName, width, height, frameRate, sampleAspectRatio, gopSize);
		if(!result) {
			logger.warn("video codec context cannot be initialized for stream Id:{} width:{} height:{}", streamId, width, height);
			return false;
		}
		// Baseline is set on the context; getOptions also sets a "profile" private option, which
		// may differ.
		videoCodecContext.profile(AV_PROFILE_H264_BASELINE);

		// Empty dictionary; encoder options are applied through priv_data instead.
		AVDictionary dict = new AVDictionary(null);
		Map<String, String> options = getOptions(encoderName, gpuIndex);

		if (encoderName.equals(SW_ENCODER_NAME)) {
			// For libx264 the VBV buffer equals the bitrate: 2,000,000 bps gives a 2,000,000-bit
			// buffer, about one second.
			videoCodecContext.rc_max_rate(bitrate);
			videoCodecContext.rc_buffer_size(bitrate);
		}

		videoCodecContext.thread_count(appSettings.getEncoderThreadCount());
		videoCodecContext.thread_type(appSettings.getEncoderThreadType());
		videoCodecContext.bit_rate(bitrate);		
		videoCodecContext.strict_std_compliance(FF_COMPLIANCE_NORMAL);

		if (options != null) {
			for (Map.Entry<String, String> entry : options.entrySet()) {
				// The return value is not checked, so an option the chosen encoder does not
				// support does not stop the open.
				av_opt_set(videoCodecContext.priv_data(), entry.getKey(), entry.getValue(), 0);
			}
		}

		// Puts the parameter sets in the codec extradata so muxers can write them into stream
		// headers.
		videoCodecContext.flags(videoCodecContext.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
		return openEncoder(dict);
	}

	public int getNextGPUIndex() {
		synchronized (gpuIndexLock) {
			// Example with 3 devices: -1 → 0, 1, 2, 0. A device count of 0 would divide by zero,
			// so callers only call this when devices exist.
			gpuIndexStatic = (gpuIndexStatic + 1) % getGpuDeviceCount();
			return gpuIndexStatic;
		}
	}

	@Override
	public String getCodecName() {
		return codecName;
	}

	public int getGpuDeviceCount() {
		return gpuDeviceCount;
	}

	public void setGpuDeviceCount(int gpuDeviceCount) {
		this.gpuDeviceCount = gpuDeviceCount;
	}

	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}

	public Map<String, String> getOptions(String encoderName, int gpuId) {
		Map<String, String> options = new HashMap<>();
		// Baseline unless the openh264 branch returns main; a configured profile overrides both.
		String defaultProfile = "baseline";
		if (encoderName.equals(SW_ENCODER_NAME)) {
			addLibx264Parameters(options);
		}

		else if(encoderName.equals(HW_NVIDIA_ENCODER_NAME)) {
			addNvidiaEncoderParameters(options, gpuId);
		}

		else if (SW_LIBOPENH264_NAME.equals(encoderName)){
			defaultProfile = addOpenH264Parameters(options);
		} 
		else if (HW_QSV_ENCODER_NAME.equals(encoderName)) 
		{
			if (appSettings.getEncoderPreset() != null && !appSettings.getEncoderPreset().isEmpty()) 
			{
				options.put("preset", appSettings.getEncoderPreset());
			}
			else 
			{
				options.put("preset", "medium");
			}
		}
		
		if(appSettings.getEncoderProfile() != null && !appSettings.getEncoderProfile().isEmpty()) 
		{				
			options.put("profile", appSettings.getEncoderProfile());
		}
		else 
		{
			logger.info("setting default profile to {}", defaultProfile);
			options.put("profile", defaultProfile);
		}
		
		// Runs after every default is placed.
		fillEncoderSpecificParameters(encoderName, options);

		return options;
	}

	/**
	 * Add options for open h264 encoder for given options map
	 * 
	 * @param options
	 * @return default profile for the encoder
	 */
	private String addOpenH264Parameters(Map<String, String> options) {
		String defaultProfile = "main";
		String rateControlMode = "quality";

		if (appSettings.getEncoderRc() != null && !appSettings.getEncoderRc().isEmpty()) {
			rateControlMode = appSettings.getEncoderRc();
		}
		
		if (videoCodecContext != null) {
			// Context exists here because testEncoder builds it before calling getOptions.
			videoCodecContext.slices(1);
		}
		options.put("max_nal_size", "1500");
		options.put("rc_mode", rateControlMode);
		if (rateControlMode.equals("bitrate")) {
			// Frame skipping in bitrate mode is why writeFrameInternal logs a hint about openh264
			// dropping frames.
			options.put("allow_skip_frames", "true");
		}
		return defaultProfile;
	}

	/**
	 * Add parameters for NVIDIA encoder for given map
	 * 
	 * @param options
	 */
	private void addNvidiaEncoderParameters(Map<String, String> options, int gpuId) {
		if(appSettings.getEncoderPreset() != null && !appSettings.getEncoderPreset().isEmpty()) {
			options.put("preset", appSettings.getEncoderPreset());
		}
		else {
			options.put("preset", "ll");
		}

		if(appSettings.getEncoderRc() != null && !appSettings.getEncoderRc().isEmpty()) {
			options.put("rc", appSettings.getEncoderRc());
		}
		else {
			options.put("rc", "cbr");
		}

		if(appSettings.getEncoderLevel() != null && !appSettings.getEncoderLevel().isEmpty()) {			
			options.put("level", appSettings.getEncoderLevel());
		}

		// Always added, even when another rc mode is configured.
		options.put("cbr", "true");

		if (getGpuDeviceCount() > 0 && !appSettings.isHwScalingEnabled()) {
			// The device id is passed only when the hardware scaling setting is off. Example:
			// gpuId 1 → "gpu"="1".
			options.put("gpu", "" + gpuId);
		}
	}

	/**
	 * Add parameters for libx264 encoder for given map
	 * 
	 * @param options
	 */
	private void addLibx264Parameters(Map<String, String> options) {
		// crf comes from settings as is; tune=zerolatency is always added last.
		options.put("crf", appSettings.getConstantRateFactor());
		if(appSettings.getEncoderPreset() != null && !appSettings.getEncoderPreset().isEmpty()) {
			options.put("preset", appSettings.getEncoderPreset());
		}
		else {
			options.put("preset", "faster");
		}
		if(appSettings.getEncoderLevel() != null && !appSettings.getEncoderLevel().isEmpty()) {
			options.put("level", appSettings.getEncoderLevel());
		}
		if (appSettings.getEncoderSpecific() != null && !appSettings.getEncoderSpecific().isEmpty()) 
		{
			options.put("x264-params", appSettings.getEncoderSpecific());
		}
		options.put("tune","zerolatency");
	}

	public static int getGpuIndex() {
		return gpuIndexStatic;
	}

	public static void setGPUIndex(int index) {
		// Moves where round-robin starts: after setting 2 with 4 devices, the next getNextGPUIndex
		// returns 3.
		gpuIndexStatic = index;
	}

	@Override
	public VideoCodec getCodec() {
		return VideoCodec.H264;
	}

	public String getSoftwareCodecName() {
		// The fallback is openh264, not libx264.
		return SW_LIBOPENH264_NAME;
	}

	/**
	 * The hardware encoder findEncoder tries on its own is NVENC.
	 */
	public String getHardwareCodecName() {
		return HW_NVIDIA_ENCODER_NAME;
	}

	
	@Override
	public int getTargetPixelFormat() {
		// NV12 is reported as the target format when codecName is the QSV encoder.
		if (HW_QSV_ENCODER_NAME.equals(codecName)) {
			return AV_PIX_FMT_NV12;
		}
		else {
			return super.getTargetPixelFormat();
		}
	}

	public boolean getVideoCodecContext(String name, int width, int height, AVRational frameRate, AVRational sampleAspectRatio, int gopSize) {

		// Also read by initHardwareFrameContext as the hardware frame format; every other encoder
		// keeps YUV420P.
		pixelFormat = AV_PIX_FMT_YUV420P;

		if(HW_QSV_ENCODER_NAME.equals(name)) {
			pixelFormat = AV_PIX_FMT_QSV;
		}
		
		else if(hwScaleActive && getHardwareCodecName().equals(name)) {
			pixelFormat = AV_PIX_FMT_CUDA;
		}
		
		// Opens the codec context with the chosen pixel format, then attaches hardware frames: QSV
		// always does, and NVENC only while GPU scaling is active. True only if both steps
		// succeed.
		boolean result = getVideoCodecContext(name, width, height, frameRate, sampleAspectRatio, gopSize, pixelFormat);  
		boolean result2 = true;
		
		if(result && HW_QSV_ENCODER_NAME.equals(name)) {
			result2 = initializeHardware(width, height, AV_HWDEVICE_TYPE_QSV);
		}
		else if(result && hwScaleActive && getHardwareCodecName().equals(name)) {
			result2 = initializeHardware(width, height, AV_HWDEVICE_TYPE_CUDA);
		}
		return result2 && result;
	}

	public boolean initializeHardware(int width, int height, int deviceType) {
		boolean result = false;
		// Returns false without touching the codec when no device can be created.
		if(createHardwareDevice(deviceType)) {
			
			if(hwScaleActive) {
				// The codec gets its own reference to the filter sink's CUDA frame pool, so scaled
				// frames are already in the memory it expects.
				videoCodecContext.hw_frames_ctx(av_buffer_ref(getFilterHWFramesContext()));
				result = true;
			}
			else {
				hardwareFramesContextReference = allocateHwFrameContext(hardwareDeviceContext);
				// A dedicated pool is set up when not using the filter.
				result = initHardwareFrameContext(hardwareFramesContextReference, width, height);
				if (result) {
					videoCodecContext.hw_frames_ctx(av_buffer_ref(hardwareFramesContextReference));
				}
				// Drops this method's reference; the codec keeps its own, taken just above.
				av_buffer_unref(hardwareFramesContextReference);
	
			}
		}
		return result;
	}

	public AVBufferRef allocateHwFrameContext(AVBufferRef hardwareDeviceContext) {
		return av_hwframe_ctx_alloc(hardwareDeviceContext);
	}

	public AVBufferRef getFilterHWFramesContext() {
		return av_buffersink_get_hw_frames_ctx(bufferSink);
	}

	public boolean createHardwareDevice(int deviceType) {
		// a restarted codec creates its device anew
		if (hardwareDeviceContext != null) {
			av_buffer_unref(hardwareDeviceContext);
		}
		hardwareDeviceContext = new AVBufferRef();
		String device;
		if (gpuDeviceCount > 0) {
			// The GPU findEncoder found available; without a check, the next one in turn.
			device = String.valueOf(availableGPUIndex != -1 ? availableGPUIndex : getNextGPUIndex());
		} else {
			device = "auto";
		}
		
		// Example: availableGPUIndex 1 opens device "1"; without GPUs, "auto".
		int result = avHwDeviceCtxCreate(hardwareDeviceContext, deviceType, device);
		
		if (result < 0) {
			logger.error("Failed to create a hardware device({}). Error code: {}", deviceType, getErrorDefinition(result));
			// Nulling lets writeTrailer and the next creation skip the unreference.
			hardwareDeviceContext = null;
			return false;
		}
		return true;
	}

	public int avHwDeviceCtxCreate(AVBufferRef hardwareDeviceContext, int deviceType, String device) {
		return av_hwdevice_ctx_create(hardwareDeviceContext, deviceType, device, null, 0);
	}

	public boolean initHardwareFrameContext(AVBufferRef hardwareFramesContextReference, int width,
			int height) {
		// Views the buffer's data as the frames context; all fields must be set before
		// av_hwframe_ctx_init.
		AVHWFramesContext framesContext = new AVHWFramesContext(hardwareFramesContextReference.data());
		framesContext.format(pixelFormat);
		framesContext.sw_format(softwarePixelFormat);
		framesContext.width(width);
		framesContext.height(height);
		// 32 surfaces are allocated when the pool is initialized.
		framesContext.initial_pool_size(32);
		int err = avHWFrameCtxInit(hardwareFramesContextReference);
		if (err < 0) 
		{
			logger.error("Failed to initialize HW frame context Error code: {}", getErrorDefinition(err));
			return false;
		}
		return true;
	}

	public int avHWFrameCtxInit(AVBufferRef hardwareFramesContextReference) {
		return av_hwframe_ctx_init(hardwareFramesContextReference);
	}

	@Override
	public void writeTrailer() {
		super.writeTrailer();

		// Released after the base trailer, once the codec no longer needs the device.
		if (hardwareDeviceContext != null) {
			av_buffer_unref(hardwareDeviceContext);
			hardwareDeviceContext = null;
		}
	}

	@Override
	public int sendPacket2Encoder(int streamIndex, AVFrame tmpFrame) {
		
		AVFrame gpuMemFrame = null;

		if (HW_QSV_ENCODER_NAME.equals(codecName) && tmpFrame != null)
		{		
			gpuMemFrame = getHardwareFrame(tmpFrame);
			if (gpuMemFrame == null) {
				// the frame is dropped: sending null would start draining the encoder
				return AVERROR_EXTERNAL;
			}
			tmpFrame = gpuMemFrame;
		}

		// A null frame is passed through as is, which starts draining the encoder.
		int ret = avCodecSendFrame(tmpFrame);	

		if(ret < 0) 
		{	
			logger.error("Cannot encode video frame for stream index {} error is {} for stream:{}", streamIndex, getErrorDefinition(ret), streamId);

		}	

		// The encoder holds its own reference to the sent frame, so the uploaded copy can be freed
		// now.
		freeFrame(gpuMemFrame);

		if(hwScaleActive) {
			// Releases scaledFrame's GPU buffer so the next av_buffersink_get_frame can fill it
			// again.
			av_frame_unref(tmpFrame);
		}

		return ret;
	}

	public int avCodecSendFrame(AVFrame frame) {
		return avcodec_send_frame(videoCodecContext, frame);
	}

	public void freeFrame(AVFrame gpuMemFrame) {
		if(gpuMemFrame != null) {
			av_frame_free(gpuMemFrame);			
		}
	}

	public AVFrame getHardwareFrame(AVFrame tmpFrame) {
		AVFrame gpuMemFrame = av_frame_alloc();
		// Takes a surface from the codec's hardware frames pool.
		int err = avHWFrameGetBuffer(gpuMemFrame);				
		if (err < 0) 
		{
			logger.info("Cannot get av_hwframe_get_buffer. Error is {} for stream:{} ", getErrorDefinition(err), streamId);
			freeFrame(gpuMemFrame);
			return null;
		}
				
		err = avHwFrameTransferData(gpuMemFrame, tmpFrame);
		if (err < 0) 
		{				
			logger.info("Error while transferring frame data to surface Error code: {} ", getErrorDefinition(err));
			freeFrame(gpuMemFrame);
			return null;
		}
		// The transfer copies pixel data only, so the timestamp is set by hand.
		gpuMemFrame.pts(tmpFrame.pts());
		return gpuMemFrame;
	}

	public int avHWFrameGetBuffer(AVFrame tmpGpuFrame) {
		return av_hwframe_get_buffer(videoCodecContext.hw_frames_ctx(), tmpGpuFrame, 0);
	}

	public int avHwFrameTransferData(AVFrame tmpGpuFrame, AVFrame tmpFrame) {
		return av_hwframe_transfer_data(tmpGpuFrame, tmpFrame, 0);
	}

	public void resetFilterParams(int width, int height) {
		
		synchronized (lock) {
			// Labels are kept here; initHWScaleFilter makes new ones anyway.
			freeFilterResources(false);
			initHWScaleFilter(width, height, softwarePixelFormat, initialTimeBase);
			// freeFilterResources freed scaledFrame, so a new one is needed before the next scale.
			if (scaledFrame == null) {
				scaledFrame = av_frame_alloc();
			}
		}
	}

	public synchronized boolean initHWScaleFilter(int width, int height, int inputPixelFormat, AVRational timeBase) {
		/*
		 * Builds a filter graph that uploads the decoded frames to GPU memory with hwupload_cuda
		 * and scales them there with the scale_npp filter.
		 */
		bufferSource = new AVFilterContext();
		// New contexts and labels on every call; the old graph, if any, is freed before allocating
		// a new one.
		bufferSink = new AVFilterContext();
		inLabelPointer = new BytePointer("in");
		outLabelPointer = new BytePointer("out");


		if (filterGraph != null) {
			avfilter_graph_free(filterGraph);
		}
		filterGraph = avfilter_graph_alloc();
		labels.add(inLabelPointer);
		labels.add(outLabelPointer);
		// Example:
		// "video_size=1280x720:pix_fmt=<softwarePixelFormat>:time_base=1/90000:pixel_aspect=1/1".
		String args = "video_size=" + width + "x" + height +
				":pix_fmt="+inputPixelFormat+":time_base="
						+timeBase.num()+"/"+timeBase.den()+":pixel_aspect="+ASPECT_RATIO_ONE.num()+"/"+ASPECT_RATIO_ONE.den();
		// pix_fmt is given as the numeric format value, not a name.
		logger.info("HW Scale filter buffer args:{}", args);
		if(avfilter_graph_create_filter(bufferSource, avfilter_get_by_name("buffer"), "in",args, null, filterGraph)<0)
		{
			logger.error("Source filter cannot be created");
			return false;
		}
		if(avfilter_graph_create_filter(bufferSink, avfilter_get_by_name("buffersink"), "out", null,null, filterGraph)<0)
		{
			logger.error("Sink filter filter cannot be created");
			return false;
		}
		// The "out" entry points at the sink and the "in" entry at the source, matching the labels
		// in the filter text.
		AVFilterInOut filterSink = avfilter_inout_alloc();
		filterSink.name(outLabelPointer);
		filterSink.filter_ctx(bufferSink);
		filterSink.pad_idx(0);
		filterSink.next(null);

		AVFilterInOut filterSource = avfilter_inout_alloc();
		filterSource.name(inLabelPointer);
		filterSource.filter_ctx(bufferSource);
		filterSource.pad_idx(0);
		filterSource.next(null);
		// Example: 640x360 output gives "[in]hwupload_cuda,scale_npp=640:360[out]".
		String filterText = "[in]" + "hwupload_cuda," + "scale_npp="

				+ resolutionWidth + ":"

				+ resolutionHeight

				+ "[out]";

		logger.info("Scale filter text:{}", filterText);

		return createAndConfigFilterGraph(filterSink, filterSource, filterText);
	}

	public boolean createAndConfigFilterGraph(AVFilterInOut filterSink,
			AVFilterInOut filterSource, String filterText) {
		// The filter text's labels are linked to the source and sink given in the in/out entries.
		if(avfilter_graph_parse(filterGraph, filterText, filterSink, filterSource, null)<0)
		{

			logger.error("Avfilter graph cannot be parsed for stream:{}", streamId);
			return false;
		}
		// Configuring negotiates formats and creates the sink's CUDA frames context that
		// getFilterHWFramesContext later reads.
		int ret = avfilter_graph_config(filterGraph, null);
		if (ret < 0) {
			logger.error("Avfilter graph cannot be configured for stream:{}", streamId);
			return false;
		}
		return true;
	}

	@Override
	public AVFrame scaleVideoIfRequired(AVFrame frame) {

		if(hwScaleActive && frame != null && !frame.isNull()) {		
			
			synchronized (lock) {
				// Set on the caller's frame before cloning so the clone matches the pixel_aspect
				// the source was built with.
				setSampleAspectRatio(frame);

				// The clone gives the buffer source its own reference, leaving the caller's frame
				// usable.
				AVFrame tempFrame = getCloneFrame(frame);

				int ret = addFrame2BufferSrc(tempFrame);

				av_frame_free(tempFrame);
				if (ret < 0) {
					logger.warn("Frame could not be added to buffer source and its not touched for stream:{}", streamId);
				}

				// The scaled result is written into the shared scaledFrame.
				getScaledFrameFromBufferSink(scaledFrame);
			}
			return scaledFrame;
		}
		else {
			// Null or empty frames and CPU scaling go to the base class.
			return super.scaleVideoIfRequired(frame);
		}
	}

	public void setSampleAspectRatio(AVFrame frame) {
		frame.sample_aspect_ratio(ASPECT_RATIO_ONE);
	}

	public AVFrame getCloneFrame(AVFrame frame) {
		return av_frame_clone(frame);
	}

	public int addFrame2BufferSrc(AVFrame tempFrame) {
		if (tempFrame != null && !tempFrame.isNull()) {
			return av_buffersrc_add_frame(bufferSource, tempFrame);
		} else {
			logger.warn("Frame is not and cannot be added to buffer source for stream:{}", streamId);
			// -1 is treated as a failure by scaleVideoIfRequired, which only logs it.
			return -1;
		}
	}

	public void getScaledFrameFromBufferSink(AVFrame resultFrame) {
		av_buffersink_get_frame(bufferSink, resultFrame);
	}

	@Override
	protected void freeEncoderRelatedResources () {

		// prepareCodecLocal calls the base version directly, so a restart keeps scaledFrame and
		// lets initHWScaleFilter replace the graph; this override frees both.
		super.freeEncoderRelatedResources();
		
		if (filterGraph != null) {
			synchronized (lock) 
			{
				freeFilterResources(false);
			}

		}
		else {
			synchronized (lock) {
				// Without a graph, scaledFrame is the only filter-related allocation left.
				if (scaledFrame != null) {
					av_frame_free(scaledFrame);
					scaledFrame = null;
				}	
			}
		}
	}

	public void freeFilterResources(boolean freeLabels) {
		// scaledFrame is freed first because it may hold a buffer from the graph's frame pool.
		if (scaledFrame != null) {
			av_frame_free(scaledFrame);
			scaledFrame = null;
		}
		if(filterGraph != null) {
			avfilter_graph_free(filterGraph);
			filterGraph = null;
		}
		if (bufferSource != null) {
			bufferSource.deallocate();
			bufferSource = null;
		}
		if (bufferSink != null) {
			bufferSink.deallocate();
			bufferSink = null;
		}

		// Only freed when asked; calls in this class pass false, keeping the pointers.
		if (freeLabels) {
			if (inLabelPointer != null) {
				inLabelPointer.deallocate();
				inLabelPointer = null;
			}

			if (outLabelPointer != null) {
				outLabelPointer.deallocate();
				outLabelPointer = null;
			}
		}
	}

	public boolean isHwScaleActive() {
		return hwScaleActive;
	}


	/**
	 * Lets tests force the GPU scale branch without building a real filter.
	 */
	public void setHwScaleActiveForTest(boolean hwScaleActive) {
		this.hwScaleActive = hwScaleActive;
	}

	public int getInitialHeight() {
		return initialHeight;
	}

	public int getInitialWidth() {
		return initialWidth;
	}

	public static String getDefaultSoftEncoder() {
		// Same name getSoftwareCodecName returns, available without an instance.
		return SW_LIBOPENH264_NAME;
	}

	@Override
	public int getCodecId() {
		return AV_CODEC_ID_H264;
	}

	public AVFrame getScaledFrame() {
		// Returns the reused frame; its content changes on every scaled write.
		return scaledFrame;		
	}

}
