/*
 * Tracks one WebRTC viewer's session. On start it tells the client and the application adaptor,
 * raises the stream's viewer count, registers the subscriber and logs a connected event. On stop
 * it reverses these and marks the stored subscriber as disconnected. The streamingStarted flag
 * pairs each count increment with one decrement: a stop with no prior start leaves the count and
 * events alone but still cleans up the session and notifies the client. Publish-side callbacks are
 * no-ops, and the remaining methods relay bitrate, room, debug and subtrack messages through the
 * websocket handler.
 */
package io.meltedor.enterprise.webrtc;

import io.meltedor.analytic.model.PlayEvent;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.ConnectionEvent;
import io.meltedor.datastore.db.types.Subscriber;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.logger.LoggerUtils;
import io.meltedor.settings.ServerSettings;
import io.meltedor.webrtc.datachannel.IDataChannelMessageSender;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebRTCPlayStreamInfoListener extends WebRTCStreamInfoListener
{

	private static Logger logger = LoggerFactory.getLogger(WebRTCPlayStreamInfoListener.class);
	/**
	 * Set by streamingStarted and cleared by streamingStopped, so a repeated stop cannot lower the
	 * viewer count twice.
	 */
	private boolean streamingStarted = false;
	/**
	 * Message sender for datachannel
	 */
	private IDataChannelMessageSender dataChannelMessageSender;
	/**
	 * Passed unchanged to the adaptor's player start and stop notifications.
	 */
	private String viewerInfo;

	public WebRTCPlayStreamInfoListener(DataStore dataStore, WebSocketEnterpriseHandler websocketHandler, 
			ServerSettings serverSettings, String subscriberId, String subscriberName, 
			IDataChannelMessageSender source, String viewerInfo) 
	{
		this.dataStore = dataStore;
		this.setWebsocketHandler(websocketHandler);
		this.subscriberId = subscriberId;
		this.subscriberName = subscriberName;
		this.serverSettings = serverSettings;
		this.dataChannelMessageSender = source;
		this.viewerInfo = viewerInfo;
	}

	@Override
	public void streamingStarted(String streamId, List<String> subtrackIdList) {
		getWebsocketHandler().sendPlayStartedMessage(streamId, getWebsocketHandler().getSession(), subscriberId);

		getWebsocketHandler().getApplicationAdaptor().notifyPlayerStarted(streamId, subtrackIdList, subscriberId, subscriberName, dataChannelMessageSender, viewerInfo);

		streamingStarted = true;

		dataStore.updateWebRTCViewerCount(streamId, true);
		// A blank or null subscriber id skips node registration and the connected event, though
		// the viewer count above has already been raised.
		if (StringUtils.isNotBlank(subscriberId)) {

			//add subscriber to the node if it's not added
			getWebsocketHandler().getApplicationAdaptor().registerSubscriberToNode(streamId, subscriberId, subscriberName); 

			//add connected_event for new player in the session
			ConnectionEvent event = new ConnectionEvent();
			event.setEventType("connected");
			event.setTimestamp(System.currentTimeMillis());
			event.setInstanceIP(serverSettings.getHostAddress());
			event.setType("play");
			event.setEventProtocol("webrtc");
			// The event is logged only when the data store reports that it was added.
			if (dataStore.addSubscriberConnectionEvent(streamId, subscriberId, event)) {
				logger.info("CONNECTED_EVENT for streamId:{}, subscriber:{}", streamId, subscriberId);
			}
		}

		PlayEvent playStartedEvent = new PlayEvent();
		playStartedEvent.setEvent("playStarted");
		playStartedEvent.setStreamId(streamId);
		playStartedEvent.setProtocol("WebRTC");
		playStartedEvent.setSubscriberId(subscriberId);
		playStartedEvent.setApp(getWebsocketHandler().getApplicationAdaptor().getScope().getName());
		LoggerUtils.logAnalyticsFromServer(playStartedEvent);

		logger.info("A new viewer started streaming of {} subscriberId:{} and subtrackId:{}", streamId, subscriberId, subtrackIdList);

	}

	@Override
	public void streamingBeingStop(String streamId, WebRTCEncoderAdaptor encoderAdaptor) {
		// it's only for publish side
	}

	@Override
	public void streamingStopped(String mainTrackId, List<String> subtrackIdList) {
		// Without a prior start, the count decrement and disconnected event are skipped. The
		// session cleanup, finished message and adaptor notification below still run.
		if (streamingStarted) 
		{
			dataStore.updateWebRTCViewerCount(mainTrackId, false);
			// Unlike the start path, only null is excluded here, so a blank id still records a
			// disconnected event.
			if (subscriberId != null) {
				//add disconnected_event for the player in the session
				ConnectionEvent event = new ConnectionEvent();
				event.setEventType("disconnected");
				event.setTimestamp(System.currentTimeMillis());
				event.setInstanceIP(serverSettings.getHostAddress());
				event.setType("play");
				event.setEventProtocol("webrtc");
				if (dataStore.addSubscriberConnectionEvent(mainTrackId, subscriberId, event)) {
					logger.info("DISCONNECTED_EVENT for streamId:{}, subscriber:{}", mainTrackId, subscriberId);
				}
			}

			streamingStarted = false;
		}

		// The current websocket session's id is the key, together with the main track id.
		getWebsocketHandler().removeWebRTCClientFromSessionMap(getWebsocketHandler().getSession().getId(), mainTrackId);
		getWebsocketHandler().sendPlayFinishedMessage(mainTrackId, getWebsocketHandler().getSession(), subscriberId);

		getWebsocketHandler().getApplicationAdaptor().notifyPlayerStopped(mainTrackId, subtrackIdList, subscriberId, subscriberName, dataChannelMessageSender, viewerInfo);

		// An existing record is written back with connected set to false; when the lookup returns
		// null, nothing is stored.
		Subscriber subscriber = dataStore.getSubscriber(mainTrackId, subscriberId);
		if (subscriber != null) {
			// make viewer disconnected in datastore
			subscriber.setConnected(false);
			//update if it's registered
			dataStore.addSubscriber(mainTrackId, subscriber);
		}

		PlayEvent playEndedEvent = new PlayEvent();
		playEndedEvent.setEvent("playEnded");
		playEndedEvent.setStreamId(mainTrackId);
		playEndedEvent.setProtocol("WebRTC");
		playEndedEvent.setSubscriberId(subscriberId);
		playEndedEvent.setApp(getWebsocketHandler().getApplicationAdaptor().getScope().getName());
		LoggerUtils.logAnalyticsFromServer(playEndedEvent);

		logger.info("A viewer stopped streaming for {} subscriberId:{}", mainTrackId, subscriberId);
	}

	@Override
	public void iceGatheringCompleted(String description) 
	{
		//no-op
	}

	@Override
	public void requestAccepted(String streamId) {
		//no-op
	}

	@Override
	public void encoderNotOpenedError(String streamId) {
		//no-op
	}

	@Override
	public void encoderBlockedError(String streamId, boolean blocked) {
		//no-op
	}

	@Override
	public void publishTimeoutError(String streamId) {
		//no-op
	}

	/**
	 * Forwards the measured bitrates to the client, tagged with this viewer's subscriber id.
	 */
	public void birateMeasurement(String streamId, int targetBitrate, int videoBitrate, int audioBitrate) {
		getWebsocketHandler().sendBitrateMeasurement(streamId, targetBitrate, videoBitrate, audioBitrate, subscriberId);
	}

	public void sendRoomInfo(String roomId) 
	{
		//the room id is used as the stream id here
		getWebsocketHandler().processGetRoomInfoCommand(roomId, roomId);
	}

	/**
	 * Relays debug info to the client
	 */
	public void sendDebugInfo(String debugInfo) {
		getWebsocketHandler().sendDebugInfo(debugInfo, subscriberId);
	}
	
	public void sendSubtrackAdded(String mainTrackId, String trackId) {
		getWebsocketHandler().sendSubtrackAdded(mainTrackId, trackId);
	}

	public void sendSubtrackRemoved(String mainTrackId, String trackId) {
		getWebsocketHandler().sendSubtrackRemoved(mainTrackId, trackId);
	}

	/**
	 * Hands a data message for a virtual stream to the adaptor's cluster handling; no subscriber
	 * id is attached.
	 */
	public void playerMessageReceivedForVirtualStream(String streamId, byte[] data, boolean binary) {
		getWebsocketHandler().getApplicationAdaptor().notifyClusterPlayerMessageReceivedForVirtualStream(streamId, data, binary);
	}
}
