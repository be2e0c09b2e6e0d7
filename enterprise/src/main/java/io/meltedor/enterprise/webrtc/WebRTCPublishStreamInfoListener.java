/*
 * Reacts to lifecycle events of one WebRTC publisher. On start it begins the publish in the
 * application adaptor, tells the client, registers the subscriber with a connected event and, when
 * there is a main track, fires a subtrack-added webhook. On stop it closes the broadcast, drops
 * the publisher from the handler's lists, tells the client, clears stream info, records a
 * disconnected event and fires a subtrack-left webhook. Errors go both to the client and to the
 * adaptor, ICE candidates are relayed with TCP addresses rewritten, and ICE gathering completion
 * goes to an optional WHIP handler.
 */
package io.meltedor.enterprise.webrtc;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.ConnectionEvent;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.settings.ServerSettings;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.IceCandidate;

public class WebRTCPublishStreamInfoListener extends WebRTCStreamInfoListener {

	private Logger logger = LoggerFactory.getLogger(WebRTCPublishStreamInfoListener.class);
	/**
	 * Fixed at construction. The webhooks and the started message use this field, while the
	 * callbacks' mainTrackId argument appears only in logs.
	 */
	private String mainTrackId;
	/**
	 * Stays null until setHttpSignalingHandler is called; while null, iceGatheringCompleted does
	 * nothing.
	 */
	private WhipSignalingHandler httpSignalingHandler;

	public WebRTCPublishStreamInfoListener(DataStore dataStore, WebSocketEnterpriseHandler websocketHandler,
			String mainTrackId, ServerSettings serverSettings)
	{
		this.dataStore = dataStore;
		this.setWebsocketHandler(websocketHandler);
		this.mainTrackId = mainTrackId;
		this.serverSettings = serverSettings;
	}

	/**
	 * Queues the publisher with its encoder adaptor; streamingStopped removes the entry again by
	 * stream id.
	 */
	@Override	
	public void streamingBeingStop(String streamId, WebRTCEncoderAdaptor encoderAdaptor) {	
		//add streamId to the list of publishers to be stopped
		getWebsocketHandler().addPublisherToBeStopped(streamId, encoderAdaptor);
	}

	/**
	 * subtrackIdList must hold at least one id. Its first entry is the stream id, and an empty
	 * list throws IndexOutOfBoundsException before any cleanup.
	 */
	@Override
	public void streamingStopped(String mainTrackId, List<String> subtrackIdList) 
	{
		//for WebRTC Publish
		//stream Id might be subtrackId in some cases
		//here we assume that if there is any publish stop, stream stops
		String streamId = subtrackIdList.get(0);
		// Read up front and used to drop this publisher from the session adaptor list once the
		// broadcast is closed.
		String sessionId = getWebsocketHandler().getSessionId();
		logger.info("streaming stopped for streamId:{} and it's mainTrackId:{}", streamId, mainTrackId);

		//call closeBroadcast function from adaptor
		getWebsocketHandler().getApplicationAdaptor().closeBroadcast(streamId, subscriberId, null);

		getWebsocketHandler().removePublisherFromSessionAdaptorList(sessionId);

		getWebsocketHandler().removePublisherToBeStopped(streamId);

		getWebsocketHandler().sendPublishFinishedMessage(streamId, getWebsocketHandler().getSession(), subscriberId);

		dataStore.clearStreamInfoList(streamId);
		
		// Only null is excluded here, while start requires a non-blank id; the data store's result
		// is not checked.
		if (subscriberId != null) {
			//add disconnected_event for the publisher in the session
			ConnectionEvent event = new ConnectionEvent();
			event.setEventType("disconnected");
			event.setTimestamp(System.currentTimeMillis());
			event.setInstanceIP(serverSettings.getHostAddress());
			event.setType("publish");
			event.setEventProtocol("webrtc");
			dataStore.addSubscriberConnectionEvent(streamId, subscriberId, event);	
		}

		// No webhook is sent when this listener was built without a main track id.
		if (StringUtils.isNotBlank(this.mainTrackId)) {
			getWebsocketHandler().getApplicationAdaptor().sendWebHook(streamId, this.mainTrackId, "subtrackLeftTheMainTrack", null, null, null, null, null, subscriberId, null);
		}
	}

	@Override
	public void streamingStarted(String mainTrackId, List<String> subtrackIdList) {
		// As in streamingStopped, the first subtrack id is the published stream, so the list must
		// not be empty.
		String streamId = subtrackIdList.get(0);
		logger.info("publish streaming started for streamId:{} and mainTrackId:{}", streamId, mainTrackId);
		getWebsocketHandler().getApplicationAdaptor().startPublish(streamId, System.currentTimeMillis(), "WebRTC", subscriberId, null);

		getWebsocketHandler().sendPublishStartedMessage(streamId, getWebsocketHandler().getSession(), this.mainTrackId, subscriberId);

		//add subscriber to the node if it's not added
		if (StringUtils.isNotBlank(subscriberId)) {
			getWebsocketHandler().getApplicationAdaptor().registerSubscriberToNode(streamId, subscriberId, subscriberName); 

			//add connected_event for new publisher in the session
			ConnectionEvent event = new ConnectionEvent();
			event.setEventType("connected");
			event.setTimestamp(System.currentTimeMillis());
			event.setInstanceIP(serverSettings.getHostAddress());
			event.setType("publish");
			event.setEventProtocol("webrtc");
			dataStore.addSubscriberConnectionEvent(streamId, subscriberId, event);	
		}
		logger.info("Sending publish started for {}", streamId);
		if (StringUtils.isNotBlank(this.mainTrackId)) {
			getWebsocketHandler().getApplicationAdaptor().sendWebHook(streamId, this.mainTrackId, "subtrackAddedInTheMainTrack", null, null, null, null, null, subscriberId, null);
		}
	}

	@Override
	public void requestAccepted(String streamId) {
		getWebsocketHandler().sendStartMessage(streamId, getWebsocketHandler().getSession(), subscriberId);
	}

	@Override
	public void encoderNotOpenedError(String streamId) {
		logger.error("Encoder not opened error for stream:{}", streamId);
		getWebsocketHandler().sendEncoderNotOpenedError(streamId, subscriberId);
		getWebsocketHandler().getApplicationAdaptor().incrementEncoderNotOpenedError(streamId);
	}

	@Override
	public void iceCandidateReceived(IceCandidate candidate, String streamId, String linkedSessionForSignaling) 
	{
		// The test is a plain substring match on the whole candidate line. For a match, every
		// occurrence of the local host address is replaced with the configured host address.
		String sdp = candidate.sdp;

		//in tcp candidates, replace the local address with the server's host address
		if (sdp.contains("tcp")) 
		{
			sdp = sdp.replace(ServerSettings.getLocalHostAddress(), serverSettings.getHostAddress());
		}

		getWebsocketHandler().sendTakeCandidateMessage(candidate.sdpMLineIndex, candidate.sdpMid, sdp, streamId, getWebsocketHandler().getSession(), linkedSessionForSignaling,  subscriberId);		
	}

	@Override
	public void iceGatheringCompleted(String description) 
	{
		if (httpSignalingHandler != null) {
			httpSignalingHandler.onIceGatheringCompleted(description);
		}
	}

	@Override
	public void encoderBlockedError(String streamId, boolean blocked) {
		logger.error("Encoder blocked error for stream:{} and blocked status:{}", streamId, blocked);
		getWebsocketHandler().sendEncoderBlockedError(streamId, subscriberId);
		getWebsocketHandler().getApplicationAdaptor().encoderBlocked(streamId, blocked);
	}

	@Override
	public void publishTimeoutError(String streamId) 
	{
		logger.error("Publish timeout error for stream:{}", streamId);
		getWebsocketHandler().sendPublishTimeoutError(streamId, subscriberId);
		getWebsocketHandler().getApplicationAdaptor().publishTimeoutError(streamId, subscriberId);
	}

	@Override
	public void errorOccured(String streamId, ErrorCode errorCode) {
		logger.error("Error occured for stream id: {} with error code: {}", streamId, errorCode.name());
		// Any error code reaches the client as a no-packet-received timeout message, while the
		// adaptor gets the actual code.
		getWebsocketHandler().sendNoPacketReceivedTimeoutError(streamId, subscriberId);
		getWebsocketHandler().getApplicationAdaptor().errorOccured(streamId, subscriberId, errorCode);
	}

	public void setHttpSignalingHandler(WhipSignalingHandler httpSignalingHandler) {
		this.httpSignalingHandler = httpSignalingHandler;
	}

}
