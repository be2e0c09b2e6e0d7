package io.meltedor.enterprise.adaptive;

import io.meltedor.enterprise.webrtc.WebRTCStreamInfoListener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * A publisher's WebRTC session: its peer connection, and the listener its events go to.
 */
public class WebRTCEncoderAdaptor implements PeerConnection.Observer {

	private static final Logger logger = LoggerFactory.getLogger(WebRTCEncoderAdaptor.class);

	private final String streamId;
	private final WebRTCStreamInfoListener infoListener;
	private final PeerConnection peerConnection;

	/**
	 * @param hostAddress address the peer connection gathers its candidate at
	 * @param codecs names of the codecs the answer may take
	 */
	public WebRTCEncoderAdaptor(String streamId, WebRTCStreamInfoListener infoListener, String hostAddress, List<String> codecs) {
		this.streamId = streamId;
		this.infoListener = infoListener;
		this.peerConnection = new PeerConnection(hostAddress, codecs, this);
	}

	public WebRTCStreamInfoListener getInfoListener() {
		return infoListener;
	}

	/**
	 * Hands the client's offer to the peer connection, then makes the answer and sets it; the
	 * answer goes to the listener once its candidates are gathered. A refused offer releases
	 * the stream's publisher before the failure is reported.
	 */
	public void setRemoteDescription(SessionDescription sdp) {
		try {
			peerConnection.setRemoteDescription(sdp);
		}
		catch (IllegalArgumentException e) {
			logger.warn("Remote description of stream:{} could not be set: {}", streamId, e.getMessage());
			infoListener.getWebsocketHandler().releasePublisher(streamId, this);
			infoListener.remoteDescriptionFailure(streamId);
			return;
		}
		peerConnection.setLocalDescription(peerConnection.createAnswer());
	}

	@Override
	public void onIceGatheringComplete() {
		SessionDescription localDescription = peerConnection.getLocalDescription();
		infoListener.localDescriptionSet(localDescription.description, localDescription.type.name().toLowerCase(), streamId, null, null);
		infoListener.iceGatheringCompleted(localDescription.description);
	}
}
