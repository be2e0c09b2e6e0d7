package io.meltedor.datastore.db.types;

/**
 * A stream being published on this server, and the main track (room) it is a subtrack of.
 */
public class StreamInfo {

	private final String streamId;
	/** null when the stream joins no main track */
	private final String mainTrackId;

	public StreamInfo(String streamId, String mainTrackId) {
		this.streamId = streamId;
		this.mainTrackId = mainTrackId;
	}

	public String getStreamId() {
		return streamId;
	}

	public String getMainTrackId() {
		return mainTrackId;
	}
}
