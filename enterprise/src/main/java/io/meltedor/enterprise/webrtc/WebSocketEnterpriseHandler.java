/*
 * Signaling for one client's websocket session. processPublishCommand checks and reserves a stream
 * id in the DataStore, builds a listener and an encoder adaptor with the enabled codecs, and files
 * both under the session id; releasePublisher undoes that for one publisher. Every outgoing
 * message is built by message, or by error for failures, and goes through sendMessage, which
 * serializes writes on each Session. The three maps are concurrent; the removal methods that take
 * a session id can reach entries of any session the handler holds.
 */
package io.meltedor.enterprise.webrtc;

import io.meltedor.AppSettings;
import io.meltedor.ApplicationAdaptor;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.settings.ServerSettings;
import io.meltedor.webrtc.PublishParameters;
import io.meltedor.webrtc.VideoCodec;

import jakarta.websocket.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * The signaling side of one client's websocket session: it starts the session's publishers and
 * sends the client its messages, each a JSON object with a "command" field (failures are
 * "error" commands with a "reason"). AppSettings, the ApplicationAdaptor, the DataStore and the
 * ServerSettings are beans of the application's context.
 */
@SuppressWarnings("unchecked")
public class WebSocketEnterpriseHandler {

	private static final Logger logger = LoggerFactory.getLogger(WebSocketEnterpriseHandler.class);
	/** The audio codec the engine takes */
	private static final String AUDIO_CODEC = "opus";

	protected Session session;
	protected String sessionId;
	private final AppSettings appSettings;
	private final ApplicationAdaptor applicationAdaptor;
	private final DataStore dataStore;
	private final ServerSettings serverSettings;
	/** By session id: the info listeners of the session's publishers, by stream id */
	private final Map<String, Map<String, WebRTCStreamInfoListener>> webRTCClientsMap = new ConcurrentHashMap<>();
	/** By session id: the session's publishers */
	private final Map<String, List<WebRTCEncoderAdaptor>> sessionAdaptorList = new ConcurrentHashMap<>();
	/** Publishers whose streams are about to stop, by stream id */
	private final Map<String, WebRTCEncoderAdaptor> publishersToBeStopped = new ConcurrentHashMap<>();

	/**
	 * @param session the client's websocket session; null where there is none (WHIP)
	 */
	public WebSocketEnterpriseHandler(ApplicationContext applicationContext, Session session) {
		this.session = session;
		// The id is read once here; the map registrations below are keyed by this value.
		this.sessionId = session != null ? session.getId() : null;
		// The four beans are looked up once, at construction, and kept for the handler's life.
		this.appSettings = applicationContext.getBean(AppSettings.class);
		this.applicationAdaptor = applicationContext.getBean(ApplicationAdaptor.class);
		this.dataStore = applicationContext.getBean(DataStore.class);
		this.serverSettings = applicationContext.getBean(ServerSettings.class);
	}

	/**
	 * Creates the stream's publisher, its encoder adaptor and info listener, and registers them
	 * for the session.
	 * @return the encoder adaptor; null, after an error message, when the stream id is missing or
	 * that stream is already being published
	 */
	public WebRTCEncoderAdaptor processPublishCommand(PublishParameters publishParams) {
		String streamId = publishParams.getStreamId();
		// isBlank rejects null, empty and whitespace-only ids; the error echoes the id exactly as
		// given, so it may carry a null streamId.
		if (StringUtils.isBlank(streamId)) {
			sendError("noStreamId", streamId, publishParams.getSubscriberId());
			return null;
		}
		// Any stored StreamInfo for the id counts as in use, so a second publish of the same id is
		// refused until the list is cleared, as releasePublisher does.
		if (!dataStore.getStreamInfoList(streamId).isEmpty()) {
			logger.warn("Stream:{} is already being published", streamId);
			sendError("streamIdInUse", streamId, publishParams.getSubscriberId());
			return null;
		}
		// Saving here is what makes a later publish of this id fail the check above.
		dataStore.saveStreamInfo(new StreamInfo(streamId, publishParams.getMainTrackId()));

		WebRTCPublishStreamInfoListener listener = new WebRTCPublishStreamInfoListener(dataStore, this, publishParams.getMainTrackId(), serverSettings);
		listener.setSubscriberId(publishParams.getSubscriberId());
		// Video codecs are listed in the order H264, VP8, H265, each only if enabled, and opus is
		// always appended last: with only H264 and VP8 enabled the list is [H264, VP8, opus]. With
		// no video codec enabled it holds opus alone.
		List<String> codecs = new ArrayList<>();
		if (appSettings.isH264Enabled()) {
			codecs.add(VideoCodec.H264.name());
		}
		if (appSettings.isVp8Enabled()) {
			codecs.add(VideoCodec.VP8.name());
		}
		if (appSettings.isH265Enabled()) {
			codecs.add(VideoCodec.H265.name());
		}
		codecs.add(AUDIO_CODEC);
		WebRTCEncoderAdaptor encoderAdaptor = new WebRTCEncoderAdaptor(streamId, listener, serverSettings.getHostAddress(), codecs);

		// Registration happens only after the adaptor is built, so each early return above leaves
		// both maps untouched. The per-session map and list are created on the first publish of
		// the session.
		webRTCClientsMap.computeIfAbsent(sessionId, id -> new ConcurrentHashMap<>()).put(streamId, listener);
		// A copy-on-write list lets the session's publishers be iterated while others are added or
		// removed.
		sessionAdaptorList.computeIfAbsent(sessionId, id -> new CopyOnWriteArrayList<>()).add(encoderAdaptor);
		return encoderAdaptor;
	}

	/**
	 * Takes back what processPublishCommand registered, for a publisher whose stream never started
	 */
	public void releasePublisher(String streamId, WebRTCEncoderAdaptor encoderAdaptor) {
		// Clearing the stored info lets the id pass processPublishCommand's in-use check again.
		// Both lookups use this handler's own session id.
		dataStore.clearStreamInfoList(streamId);
		removeWebRTCClientFromSessionMap(sessionId, streamId);
		List<WebRTCEncoderAdaptor> adaptors = sessionAdaptorList.get(sessionId);
		if (adaptors != null) {
			// Removal goes by equals; an adaptor that isn't in the list leaves it unchanged.
			adaptors.remove(encoderAdaptor);
		}
	}

	/**
	 * Sends the ids of the streams published as subtracks of the room (main track)
	 */
	public void processGetRoomInfoCommand(String streamId, String roomId) {
		JSONArray streams = new JSONArray();
		// Each subtrack info of the room adds its stream id; a room without subtracks gives an
		// empty array.
		dataStore.getSubtrackInfoList(roomId).forEach(info -> streams.add(info.getStreamId()));
		// The streamId field carries the caller's stream, while the room id goes under its own
		// "room" key.
		JSONObject json = message("roomInformation", streamId, null);
		json.put("room", roomId);
		json.put("streams", streams);
		sendMessage(json, session);
	}

	public void removeWebRTCClientFromSessionMap(String sessionId, String streamId) {
		// An unknown session or stream is a no-op. The per-session map stays in place even once it
		// is empty.
		Map<String, WebRTCStreamInfoListener> clients = webRTCClientsMap.get(sessionId);
		if (clients != null) {
			clients.remove(streamId);
		}
	}

	public void removePublisherFromSessionAdaptorList(String sessionId) {
		// Drops the session's whole adaptor list at once, unlike releasePublisher, which removes a
		// single adaptor.
		sessionAdaptorList.remove(sessionId);
	}

	public void addPublisherToBeStopped(String streamId, WebRTCEncoderAdaptor encoderAdaptor) {
		// A second adaptor stored under the same stream id replaces the first.
		publishersToBeStopped.put(streamId, encoderAdaptor);
	}

	public void removePublisherToBeStopped(String streamId) {
		publishersToBeStopped.remove(streamId);
	}

	public void sendPlayStartedMessage(String streamId, Session session, String subscriberId) {
		sendMessage(message("playStarted", streamId, subscriberId), session);
	}

	public void sendPlayFinishedMessage(String streamId, Session session, String subscriberId) {
		sendMessage(message("playFinished", streamId, subscriberId), session);
	}

	public void sendPublishStartedMessage(String streamId, Session session, String mainTrackId, String subscriberId) {
		JSONObject json = message("publishStarted", streamId, subscriberId);
		json.put("mainTrackId", mainTrackId);
		sendMessage(json, session);
	}

	public void sendPublishFinishedMessage(String streamId, Session session, String subscriberId) {
		sendMessage(message("publishFinished", streamId, subscriberId), session);
	}

	/**
	 * Tells the client that its request is accepted and it may start
	 */
	public void sendStartMessage(String streamId, Session session, String subscriberId) {
		sendMessage(message("start", streamId, subscriberId), session);
	}

	public void sendTakeCandidateMessage(int sdpMLineIndex, String sdpMid, String sdp, String streamId, Session session, String linkedSessionForSignaling, String subscriberId) {
		JSONObject json = message("takeCandidate", streamId, subscriberId);
		// The m-line index is sent under "label", the mid under "id" and the candidate line under
		// "candidate".
		json.put("label", sdpMLineIndex);
		json.put("id", sdpMid);
		json.put("candidate", sdp);
		json.put("linkedSession", linkedSessionForSignaling);
		sendMessage(json, session);
	}

	public void sendSDPConfiguration(String description, String type, String streamId, Session session, Map<String, String> midSidMap, String linkedSessionForSignaling, String subscriberId) {
		JSONObject json = message("takeConfiguration", streamId, subscriberId);
		json.put("sdp", description);
		json.put("type", type);
		// A null map is sent as JSON null; otherwise it is wrapped as a nested object of mid to
		// sid.
		json.put("midSidMap", midSidMap != null ? new JSONObject(midSidMap) : null);
		json.put("linkedSession", linkedSessionForSignaling);
		sendMessage(json, session);
	}

	public void sendLocalDescriptionSetFailure(Session session, String streamId, String subscriberId) {
		sendMessage(error("localDescriptionNotSet", streamId, subscriberId), session);
	}

	public void sendRemoteDescriptionSetFailure(Session session, String streamId, String subscriberId) {
		sendMessage(error("remoteDescriptionNotSet", streamId, subscriberId), session);
	}

	public void sendServerWillCloseMessage(Session session) {
		sendMessage(message("serverWillClose", null, null), session);
	}

	/**
	 * Unlike the methods that take a session, this one sends on the handler's own session.
	 */
	public void sendBitrateMeasurement(String streamId, int targetBitrate, int videoBitrate, int audioBitrate, String subscriberId) {
		JSONObject json = message("bitrateMeasurement", streamId, subscriberId);
		json.put("targetBitrate", targetBitrate);
		json.put("videoBitrate", videoBitrate);
		json.put("audioBitrate", audioBitrate);
		sendMessage(json, session);
	}

	public void sendDebugInfo(String debugInfo, String subscriberId) {
		JSONObject json = message("debugInfo", null, subscriberId);
		json.put("info", debugInfo);
		sendMessage(json, session);
	}

	public void sendSubtrackAdded(String mainTrackId, String trackId) {
		JSONObject json = message("subtrackAdded", mainTrackId, null);
		json.put("trackId", trackId);
		sendMessage(json, session);
	}

	public void sendSubtrackRemoved(String mainTrackId, String trackId) {
		JSONObject json = message("subtrackRemoved", mainTrackId, null);
		json.put("trackId", trackId);
		sendMessage(json, session);
	}

	public void sendEncoderNotOpenedError(String streamId, String subscriberId) {
		sendError("encoderNotOpened", streamId, subscriberId);
	}

	public void sendEncoderBlockedError(String streamId, String subscriberId) {
		sendError("encoderBlocked", streamId, subscriberId);
	}

	public void sendPublishTimeoutError(String streamId, String subscriberId) {
		sendError("publishTimeout", streamId, subscriberId);
	}

	public void sendNoPacketReceivedTimeoutError(String streamId, String subscriberId) {
		sendError("noPacketReceivedTimeout", streamId, subscriberId);
	}

	public void sendStreamingSessionRestoredNotification(String streamId, String subscriberId) {
		sendMessage(message("sessionRestored", streamId, subscriberId), session);
	}

	/**
	 * Locking on the Session keeps two threads from interleaving sendText on the same basic
	 * remote. An I/O failure or a closed session (IllegalStateException) is only logged with the
	 * command name, so callers are not told that a message was lost.
	 */
	public void sendMessage(JSONObject json, Session session) {
		synchronized (session) {
			try {
				session.getBasicRemote().sendText(json.toJSONString());
			}
			catch (IOException | IllegalStateException e) {
				logger.warn("Message {} could not be sent on session:{}: {}", json.get("command"), session.getId(), e.getMessage());
			}
		}
	}

	/**
	 * All three keys are always put, so an absent id is serialized as JSON null rather than left
	 * out: sendServerWillCloseMessage sends streamId and subscriberId both as null.
	 */
	private JSONObject message(String command, String streamId, String subscriberId) {
		JSONObject json = new JSONObject();
		json.put("command", command);
		json.put("streamId", streamId);
		json.put("subscriberId", subscriberId);
		return json;
	}

	private JSONObject error(String reason, String streamId, String subscriberId) {
		// Every failure uses the command "error" and tells itself apart only by its "reason".
		JSONObject json = message("error", streamId, subscriberId);
		json.put("reason", reason);
		return json;
	}

	/**
	 * Always sends on the handler's own session, never on one passed in.
	 */
	private void sendError(String reason, String streamId, String subscriberId) {
		sendMessage(error(reason, streamId, subscriberId), session);
	}

	public Session getSession() {
		return session;
	}

	public String getSessionId() {
		return sessionId;
	}

	public AppSettings getAppSettings() {
		return appSettings;
	}

	public ApplicationAdaptor getApplicationAdaptor() {
		return applicationAdaptor;
	}
}
