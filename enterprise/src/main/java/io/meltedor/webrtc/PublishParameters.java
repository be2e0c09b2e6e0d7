package io.meltedor.webrtc;

/**
 * What a client asks for when it publishes a stream.
 */
public class PublishParameters {

	private String streamId;
	/** The main track (room) the stream joins as a subtrack; null for none */
	private String mainTrackId;
	private String subscriberId;
	private boolean enableVideo = true;

	public PublishParameters(String streamId) {
		this.streamId = streamId;
	}

	public String getStreamId() {
		return streamId;
	}

	public String getMainTrackId() {
		return mainTrackId;
	}

	public void setMainTrackId(String mainTrackId) {
		this.mainTrackId = mainTrackId;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public boolean isEnableVideo() {
		return enableVideo;
	}

	public void setEnableVideo(boolean enableVideo) {
		this.enableVideo = enableVideo;
	}
}
