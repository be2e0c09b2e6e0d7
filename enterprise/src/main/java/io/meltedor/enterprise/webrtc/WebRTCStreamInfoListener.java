/*
 * Base listener that a WebRTC encoder adaptor reports stream events to. Subclasses handle the
 * abstract lifecycle and error callbacks. The concrete methods forward ICE candidates, SDP
 * results, description failures, close notices and session-restored notices through the websocket
 * handler, and each of these sends the subscriber id along. The handler must be set with
 * setWebsocketHandler before any forwarding method runs, or those calls throw
 * NullPointerException. This class reads dataStore and serverSettings but never assigns them.
 */
package io.meltedor.enterprise.webrtc;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.settings.ServerSettings;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.IceCandidate;

public abstract class WebRTCStreamInfoListener {
	public enum ErrorCode {
		NO_PACKET_RECEIVED_FOR_TIMEOUT_DURATION
	}
	private static final Logger logger = LoggerFactory.getLogger(WebRTCStreamInfoListener.class);
	private WebSocketEnterpriseHandler websocketHandler;
	protected static final String EVENT_PROTOCOL_WEBRTC = "webrtc";

	/**
	 * Null when no subscriber is set; avgBitrateMeasurement then skips the datastore write, while
	 * websocket messages pass the null on unchanged.
	 */
	protected String subscriberId;
	protected String subscriberName;
	protected DataStore dataStore;
	protected ServerSettings serverSettings;

	public abstract void requestAccepted(String streamId);
	public abstract void streamingStarted(String streamId, List<String> subtrackIdList);
	public abstract void streamingBeingStop(String streamId, WebRTCEncoderAdaptor webRTCEncoderAdaptor);
	public abstract void streamingStopped(String streamId, List<String> subtrackIdList);
	public abstract void iceGatheringCompleted(String description);


	public void iceCandidateReceived(IceCandidate candidate, String streamId, String linkedSessionForSignaling) {
		String sdp = candidate.sdp;
		// Only candidate strings containing "tcp" are rewritten, with every occurrence of the
		// local host address replaced by the configured host address; other candidates are sent
		// unchanged.
		if (sdp != null && sdp.contains("tcp")) {
			sdp = sdp.replace(ServerSettings.getLocalHostAddress(), serverSettings.getHostAddress());
		}
		// Sends the line index, mid and possibly rewritten candidate on the handler's current
		// session, with the linked signaling session and subscriber id.
		getWebsocketHandler().sendTakeCandidateMessage(candidate.sdpMLineIndex, candidate.sdpMid, sdp, streamId, getWebsocketHandler().getSession(), linkedSessionForSignaling, subscriberId);
	}


	public void localDescriptionSet(String description, String type, String streamId, Map<String, String> midSidMap, String linkedSessionForSignaling)
	{
		getWebsocketHandler().sendSDPConfiguration(description, type, streamId, getWebsocketHandler().getSession(), midSidMap, linkedSessionForSignaling, subscriberId);
	}


	public void localDescriptionFailure(String streamId) {
		getWebsocketHandler().sendLocalDescriptionSetFailure(getWebsocketHandler().getSession(), streamId, subscriberId);
	}

	public WebSocketEnterpriseHandler getWebsocketHandler() {
		return websocketHandler;
	}

	public void setWebsocketHandler(WebSocketEnterpriseHandler websocketHandler) {
		this.websocketHandler = websocketHandler;
	}

	public void serverWillClose() {

		// Reads the field directly rather than through the getter, so a subclass overriding
		// getWebsocketHandler does not affect this call.
		websocketHandler.sendServerWillCloseMessage(websocketHandler.getSession());
	}

	public abstract void encoderNotOpenedError(String streamId);

	@Deprecated(forRemoval=true, since="2.14.0")
	public abstract void encoderBlockedError(String streamId, boolean isTracksStuck);

	public abstract void publishTimeoutError(String streamId);
	
	public void errorOccured(String streamId, ErrorCode errorCode) {
		// The default implementation only logs and sends nothing to the client.
		logger.error("Error occured for stream id: {} with error code: {}", streamId, errorCode.name());
	}

	public void remoteDescriptionFailure(String streamId) {
		getWebsocketHandler().sendRemoteDescriptionSetFailure(getWebsocketHandler().getSession(), streamId, subscriberId);
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void avgBitrateMeasurement(String streamId, BigInteger totalVideoBytesSentPerSecond,BigInteger totalAudioBytesSentPerSecond) {
		if(subscriberId != null){
			// Bytes per second become bits per second by multiplying by 8, so 125000 bytes/s is
			// stored as 1000000. longValue keeps only the low 64 bits of larger values.
			dataStore.updateSubscriberBitrateEvent(streamId,subscriberId,totalVideoBytesSentPerSecond.longValue()*8,totalAudioBytesSentPerSecond.longValue()*8);
		}
	}


	public void streamingSessionRestored(String streamId) {
		// The stream is removed from the handler's publishers-to-be-stopped before the restored
		// notification is sent.
		getWebsocketHandler().removePublisherToBeStopped(streamId);
		getWebsocketHandler().sendStreamingSessionRestoredNotification(streamId, subscriberId);
		
	}

}
