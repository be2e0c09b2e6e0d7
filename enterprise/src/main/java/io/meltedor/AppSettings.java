/*
 * Holds one application's encoder, transcoding and webhook settings as plain getter and setter
 * pairs, with no checks and no derived values. Of the code here, ApplicationAdaptor.sendWebHook
 * reads listenerHookURL, and VideoEncoder reads encoderParameters and
 * forceAspectRatioInTranscoding. VideoEncoder starts with a fresh instance, so until that instance
 * is replaced, the field initializers are the values it sees. Setters store whatever they get,
 * null included, so each reader has to handle null or blank values itself.
 */
package io.meltedor;

/**
 * Settings of one application, a plain bean the server fills from its configuration.
 */
public class AppSettings {

	/** Encoder to use, e.g. libx264; empty picks the default */
	private String encoderName;
	/**
	 * Kept as a String, so any text is accepted here; parsing and range checks fall to whoever
	 * reads it.
	 */
	private String constantRateFactor = "23";
	/**
	 * These generic fields and their h265 counterparts below have no initializer, so they stay
	 * null until set, and readers must treat null as unset.
	 */
	private String encoderPreset;
	private String encoderProfile;
	private String encoderLevel;
	private String encoderRc;
	private String encoderSpecific;
	/** Extra options by encoder name, e.g. "libvpx:lag-in-frames=0,cpu-used=8;libx264:nal-hrd=cbr" */
	private String encoderParameters;
	/** only_gpu or gpu_and_cpu */
	private String encoderSelectionPreference = "gpu_and_cpu";
	/**
	 * The thread count defaults to 1, and VP8 keeps its own separate count below.
	 */
	private int encoderThreadCount = 1;
	private int encoderThreadType = 0;
	/**
	 * Stored apart from the generic fields above, so setting one group leaves the other unchanged.
	 */
	private String h265EncoderPreset;
	private String h265EncoderProfile;
	private String h265EncoderLevel;
	private String h265EncoderRc;
	private String h265EncoderSpecific;
	private String vp8EncoderDeadline = "realtime";
	private int vp8EncoderSpeed = 4;
	private int vp8EncoderThreadCount = 1;
	/**
	 * When true, VideoEncoder.getVideoCodecContext does not copy the input's sample aspect ratio
	 * onto the codec context.
	 */
	private boolean forceAspectRatioInTranscoding = false;
	private boolean hwScalingEnabled = true;
	/**
	 * Of the three codec switches, only h264 starts enabled; nothing here stops all three from
	 * being false.
	 */
	private boolean h264Enabled = true;
	private boolean vp8Enabled = false;
	private boolean h265Enabled = false;
	/** URL the stream events are posted to; empty sends none */
	private String listenerHookURL;

	public String getEncoderName() {
		return encoderName;
	}

	public void setEncoderName(String encoderName) {
		this.encoderName = encoderName;
	}

	public String getConstantRateFactor() {
		return constantRateFactor;
	}

	public void setConstantRateFactor(String constantRateFactor) {
		this.constantRateFactor = constantRateFactor;
	}

	public String getEncoderPreset() {
		return encoderPreset;
	}

	public void setEncoderPreset(String encoderPreset) {
		this.encoderPreset = encoderPreset;
	}

	public String getEncoderProfile() {
		return encoderProfile;
	}

	public void setEncoderProfile(String encoderProfile) {
		this.encoderProfile = encoderProfile;
	}

	public String getEncoderLevel() {
		return encoderLevel;
	}

	public void setEncoderLevel(String encoderLevel) {
		this.encoderLevel = encoderLevel;
	}

	public String getEncoderRc() {
		return encoderRc;
	}

	public void setEncoderRc(String encoderRc) {
		this.encoderRc = encoderRc;
	}

	public String getEncoderSpecific() {
		return encoderSpecific;
	}

	public void setEncoderSpecific(String encoderSpecific) {
		this.encoderSpecific = encoderSpecific;
	}

	public String getEncoderParameters() {
		return encoderParameters;
	}

	/**
	 * Stored raw and parsed on every read by VideoEncoder.fillEncoderSpecificParameters, which
	 * splits on ';', then ':', then ',' and '='. For example, "libx264:nal-hrd=cbr" gives key
	 * nal-hrd and value cbr to libx264. Entries without a name before ':' or a key before '=' are
	 * skipped there rather than rejected here.
	 */
	public void setEncoderParameters(String encoderParameters) {
		this.encoderParameters = encoderParameters;
	}

	public String getEncoderSelectionPreference() {
		return encoderSelectionPreference;
	}

	/**
	 * Not checked against the two values named in the field comment; any string is stored.
	 */
	public void setEncoderSelectionPreference(String encoderSelectionPreference) {
		this.encoderSelectionPreference = encoderSelectionPreference;
	}

	public int getEncoderThreadCount() {
		return encoderThreadCount;
	}

	public void setEncoderThreadCount(int encoderThreadCount) {
		this.encoderThreadCount = encoderThreadCount;
	}

	public int getEncoderThreadType() {
		return encoderThreadType;
	}

	public void setEncoderThreadType(int encoderThreadType) {
		this.encoderThreadType = encoderThreadType;
	}

	public String getH265EncoderPreset() {
		return h265EncoderPreset;
	}

	public void setH265EncoderPreset(String h265EncoderPreset) {
		this.h265EncoderPreset = h265EncoderPreset;
	}

	public String getH265EncoderProfile() {
		return h265EncoderProfile;
	}

	public void setH265EncoderProfile(String h265EncoderProfile) {
		this.h265EncoderProfile = h265EncoderProfile;
	}

	public String getH265EncoderLevel() {
		return h265EncoderLevel;
	}

	public void setH265EncoderLevel(String h265EncoderLevel) {
		this.h265EncoderLevel = h265EncoderLevel;
	}

	public String getH265EncoderRc() {
		return h265EncoderRc;
	}

	public void setH265EncoderRc(String h265EncoderRc) {
		this.h265EncoderRc = h265EncoderRc;
	}

	public String getH265EncoderSpecific() {
		return h265EncoderSpecific;
	}

	public void setH265EncoderSpecific(String h265EncoderSpecific) {
		this.h265EncoderSpecific = h265EncoderSpecific;
	}

	public String getVp8EncoderDeadline() {
		return vp8EncoderDeadline;
	}

	public void setVp8EncoderDeadline(String vp8EncoderDeadline) {
		this.vp8EncoderDeadline = vp8EncoderDeadline;
	}

	public int getVp8EncoderSpeed() {
		return vp8EncoderSpeed;
	}

	public void setVp8EncoderSpeed(int vp8EncoderSpeed) {
		this.vp8EncoderSpeed = vp8EncoderSpeed;
	}

	public int getVp8EncoderThreadCount() {
		return vp8EncoderThreadCount;
	}

	public void setVp8EncoderThreadCount(int vp8EncoderThreadCount) {
		this.vp8EncoderThreadCount = vp8EncoderThreadCount;
	}

	public boolean isForceAspectRatioInTranscoding() {
		return forceAspectRatioInTranscoding;
	}

	public void setForceAspectRatioInTranscoding(boolean forceAspectRatioInTranscoding) {
		this.forceAspectRatioInTranscoding = forceAspectRatioInTranscoding;
	}

	public boolean isHwScalingEnabled() {
		return hwScalingEnabled;
	}

	public void setHwScalingEnabled(boolean hwScalingEnabled) {
		this.hwScalingEnabled = hwScalingEnabled;
	}

	public boolean isH264Enabled() {
		return h264Enabled;
	}

	public void setH264Enabled(boolean h264Enabled) {
		this.h264Enabled = h264Enabled;
	}

	public boolean isVp8Enabled() {
		return vp8Enabled;
	}

	public void setVp8Enabled(boolean vp8Enabled) {
		this.vp8Enabled = vp8Enabled;
	}

	public boolean isH265Enabled() {
		return h265Enabled;
	}

	public void setH265Enabled(boolean h265Enabled) {
		this.h265Enabled = h265Enabled;
	}

	public String getListenerHookURL() {
		return listenerHookURL;
	}

	/**
	 * sendWebHook reads this on every call, so a change applies to the next event. A null or blank
	 * value stops all sending, and a value URI.create cannot parse makes sendWebHook throw back to
	 * its caller.
	 */
	public void setListenerHookURL(String listenerHookURL) {
		this.listenerHookURL = listenerHookURL;
	}
}
