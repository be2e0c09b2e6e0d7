/*
 * Exercises the play and publish stream info listeners against a fresh SignalingFixture per test.
 * For each event it checks three outputs: the JSON commands sent on the websocket double, the
 * subscriber records and viewer counts in the DataStore, and the webhooks sent to the loopback
 * receiver. player(...) builds a play listener for a named subscriber with "Ann" and "chrome" as
 * fixed arguments. eventTypes(...) reads back the subscriber's stored connection event types in
 * order.
 */
package io.meltedor.enterprise.webrtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.meltedor.datastore.db.types.ConnectionEvent;
import io.meltedor.datastore.db.types.Subscriber;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.enterprise.webrtc.WebRTCStreamInfoListener.ErrorCode;
import io.meltedor.settings.ServerSettings;
import io.meltedor.webrtc.PublishParameters;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.webrtc.IceCandidate;

class WebRTCStreamInfoListenerTest {

	private SignalingFixture f;
	private WebSocketEnterpriseHandler handler;

	@BeforeEach
	void setUp() throws Exception {
		f = new SignalingFixture();
		handler = f.handler();
	}

	@AfterEach
	void tearDown() {
		f.close();
	}

	private WebRTCPlayStreamInfoListener player(String subscriberId) {
		return new WebRTCPlayStreamInfoListener(f.dataStore, handler, f.serverSettings, subscriberId, "Ann", null, "chrome");
	}

	private List<String> eventTypes(String streamId, String subscriberId) {
		// Assumes the subscriber record exists; a missing one would throw here.
		return f.dataStore.getSubscriber(streamId, subscriberId).getConnectionEvents().stream().map(ConnectionEvent::getEventType).toList();
	}

	@Test
	void playStartAndStop() throws Exception {
		// A second viewer starts first, so the count of 2 shows that a start adds to the count
		// rather than setting it.
		WebRTCPlayStreamInfoListener other = player("sub0");
		other.streamingStarted("stream1", List.of());
		WebRTCPlayStreamInfoListener listener = player("sub1");
		// Captures what the start logs, so the structured "playStarted" line can be checked.
		String log = SignalingFixture.stderrOf(() -> listener.streamingStarted("stream1", List.of()));

		assertEquals("sub1", f.sent("playStarted").get("subscriberId"));
		assertEquals(2, f.dataStore.getWebRTCViewerCount("stream1"));
		assertTrue(f.dataStore.getSubscriber("stream1", "sub1").isConnected());
		assertEquals(List.of("connected"), eventTypes("stream1", "sub1"));
		// The connection event records the server's host address from ServerSettings.
		assertEquals(f.serverSettings.getHostAddress(), f.dataStore.getSubscriber("stream1", "sub1").getConnectionEvents().get(0).getInstanceIP());
		assertTrue(log.contains("\"event\":\"playStarted\"") && log.contains("\"app\":\"live\""), log);
		assertEquals("chrome", f.hook("playStarted", "stream1").get("viewerInfo"));

		// Stopping twice lowers the count only once, from 2 to 1, and adds a single "disconnected"
		// event.
		log = SignalingFixture.stderrOf(() -> {
			listener.streamingStopped("stream1", List.of());
			listener.streamingStopped("stream1", List.of());
		});
		assertEquals(1, f.dataStore.getWebRTCViewerCount("stream1"));
		assertEquals(List.of("connected", "disconnected"), eventTypes("stream1", "sub1"));
		assertFalse(f.dataStore.getSubscriber("stream1", "sub1").isConnected());
		assertEquals("stream1", f.sent("playFinished").get("streamId"));
		assertTrue(log.contains("\"event\":\"playEnded\""), log);
		f.hook("playStopped", "stream1");

		// A new listener for the same subscriber id marks the existing record connected again.
		player("sub1").streamingStarted("stream1", List.of());
		assertTrue(f.dataStore.getSubscriber("stream1", "sub1").isConnected());
	}

	@Test
	void playRelays() {
		WebRTCPlayStreamInfoListener listener = player("sub1");
		listener.birateMeasurement("stream1", 900, 700, 64);
		listener.sendDebugInfo("rtt=20");
		listener.sendSubtrackAdded("room1", "track1");
		listener.sendSubtrackRemoved("room1", "track2");

		JSONObject bitrate = f.sent("bitrateMeasurement");
		// json-simple parses whole numbers as Long, hence 900L and not 900.
		assertEquals(List.of(900L, 700L, 64L, "sub1"), List.of(bitrate.get("targetBitrate"), bitrate.get("videoBitrate"), bitrate.get("audioBitrate"), bitrate.get("subscriberId")));
		assertEquals("rtt=20", f.sent("debugInfo").get("info"));
		assertEquals(List.of("room1", "track1"), List.of(f.sent("subtrackAdded").get("streamId"), f.sent("subtrackAdded").get("trackId")));
		assertEquals("track2", f.sent("subtrackRemoved").get("trackId"));
	}

	@Test
	void publishStartAndStop() throws Exception {
		PublishParameters params = new PublishParameters("stream1");
		params.setMainTrackId("room1");
		params.setSubscriberId("pub1");
		// The publish command returns an adaptor whose info listener is the one tested here.
		WebRTCEncoderAdaptor adaptor = handler.processPublishCommand(params);
		WebRTCStreamInfoListener listener = adaptor.getInfoListener();

		// The main track "room1" is passed along with its stream list. The webhooks are keyed by
		// the stream id "stream1", while the client message names the main track.
		listener.streamingStarted("room1", List.of("stream1"));
		assertEquals("WebRTC", f.hook("liveStreamStarted", "stream1").get("publishType"));
		assertEquals("room1", f.sent("publishStarted").get("mainTrackId"));
		assertEquals(List.of("connected"), eventTypes("stream1", "pub1"));
		assertEquals("room1", f.hook("subtrackAddedInTheMainTrack", "stream1").get("mainTrackId"));

		// streamingBeingStop runs before streamingStopped, and together they clear the stream's
		// info and free its id.
		listener.streamingBeingStop("stream1", adaptor);
		listener.streamingStopped("room1", List.of("stream1"));
		f.hook("liveStreamEnded", "stream1");
		assertEquals("pub1", f.sent("publishFinished").get("subscriberId"));
		assertTrue(f.dataStore.getStreamInfoList("stream1").isEmpty());
		assertEquals(List.of("connected", "disconnected"), eventTypes("stream1", "pub1"));
		assertEquals("pub1", f.hook("subtrackLeftTheMainTrack", "stream1").get("subscriberId"));
		// the stream id is free again
		assertNotNull(handler.processPublishCommand(params));
	}

	@Test
	void publishErrorsReachClientAndAdaptor() throws Exception {
		WebRTCPublishStreamInfoListener listener = new WebRTCPublishStreamInfoListener(f.dataStore, handler, null, f.serverSettings);
		// Each error reaches the client as an "error" command carrying a reason, and also reaches
		// the receiver as a webhook.
		listener.requestAccepted("stream1");
		listener.encoderNotOpenedError("stream1");
		listener.encoderBlockedError("stream1", true);
		listener.publishTimeoutError("stream1");
		listener.errorOccured("stream1", ErrorCode.NO_PACKET_RECEIVED_FOR_TIMEOUT_DURATION);

		assertEquals("stream1", f.sent("start").get("streamId"));
		for (String reason : List.of("encoderNotOpened", "encoderBlocked", "publishTimeout", "noPacketReceivedTimeout")) {
			assertEquals("error", f.sent(reason).get("command"));
		}
		// Webhook fields come back as strings, for example errorCount "1" and blocked "true".
		assertEquals("1", f.hook("encoderNotOpenedError", "stream1").get("errorCount"));
		assertEquals("true", f.hook("encoderBlocked", "stream1").get("blocked"));
		f.hook("publishTimeoutError", "stream1");
		assertEquals("NO_PACKET_RECEIVED_FOR_TIMEOUT_DURATION", f.hook("errorOccured", "stream1").get("errorCode"));
	}

	@Test
	void baseListenerMessages() {
		WebRTCPlayStreamInfoListener listener = player("sub1");
		// Registering first creates the subscriber record that avgBitrateMeasurement updates.
		f.adaptor().registerSubscriberToNode("stream1", "sub1", "Ann");
		listener.localDescriptionSet("v=0\r\n", "answer", "stream1", Map.of("0", "video0"), "linked1");
		listener.localDescriptionFailure("stream1");
		listener.remoteDescriptionFailure("stream1");
		listener.serverWillClose();
		listener.avgBitrateMeasurement("stream1", BigInteger.valueOf(125000), BigInteger.valueOf(4000));
		listener.streamingSessionRestored("stream1");

		JSONObject configuration = f.sent("takeConfiguration");
		assertEquals(List.of("v=0\r\n", "answer", "linked1", "video0"), List.of(configuration.get("sdp"), configuration.get("type"),
				configuration.get("linkedSession"), ((JSONObject) configuration.get("midSidMap")).get("0")));
		assertEquals("stream1", f.sent("localDescriptionNotSet").get("streamId"));
		assertEquals("stream1", f.sent("remoteDescriptionNotSet").get("streamId"));
		f.sent("serverWillClose");
		Subscriber subscriber = f.dataStore.getSubscriber("stream1", "sub1");
		// Stored values are eight times the given ones: 125000 → 1000000 and 4000 → 32000.
		assertEquals(List.of(1000000L, 32000L), List.of(subscriber.getAvgVideoBitrate(), subscriber.getAvgAudioBitrate()));
		assertEquals("sub1", f.sent("sessionRestored").get("subscriberId"));
	}

	@Test
	void blankSubscriberIdAndStopWithoutStart() {
		// A blank subscriber id still counts as a viewer, but it gets no subscriber record.
		WebRTCPlayStreamInfoListener blank = player(" ");
		blank.streamingStarted("stream1", List.of());
		assertEquals(1, f.dataStore.getWebRTCViewerCount("stream1"));
		assertNull(f.dataStore.getSubscriber("stream1", " "));

		f.adaptor().registerSubscriberToNode("stream1", "sub2", "Bob");
		// A stop with no start leaves the count at the blank viewer's 1 and adds no event, yet
		// "playFinished" is still sent.
		player("sub2").streamingStopped("stream1", List.of());
		assertEquals(1, f.dataStore.getWebRTCViewerCount("stream1"));
		assertTrue(eventTypes("stream1", "sub2").isEmpty());
		assertFalse(f.dataStore.getSubscriber("stream1", "sub2").isConnected());
		assertEquals("sub2", f.sent("playFinished").get("subscriberId"));
	}

	@Test
	void onlyTcpCandidatesGetTheHostAddress() {
		// The host address is set so the rewrite of TCP candidates can be seen.
		f.serverSettings.setHostAddress("203.0.113.9");
		String local = ServerSettings.getLocalHostAddress();
		String tcp = "candidate:2 1 tcp 1518280447 " + local + " 5000 typ host tcptype passive";
		String udp = "candidate:1 1 udp 2122260223 " + local + " 5000 typ host";
		WebRTCPublishStreamInfoListener publisher = new WebRTCPublishStreamInfoListener(f.dataStore, handler, null, f.serverSettings);
		WebRTCPlayStreamInfoListener player = player("sub1");

		// Both the publish and the play listener replace the local address with the host address
		// in a TCP candidate.
		publisher.iceCandidateReceived(new IceCandidate("0", 0, tcp), "stream1", null);
		assertEquals(tcp.replace(local, "203.0.113.9"), f.sent("takeCandidate").get("candidate"));
		player.iceCandidateReceived(new IceCandidate("1", 1, tcp), "stream1", null);
		assertEquals(tcp.replace(local, "203.0.113.9"), f.sent("takeCandidate").get("candidate"));
		// A UDP candidate is passed on unchanged, together with its label and id.
		publisher.iceCandidateReceived(new IceCandidate("0", 0, udp), "stream1", null);
		JSONObject candidate = f.sent("takeCandidate");
		assertEquals(List.of(udp, 0L, "0"), List.of(candidate.get("candidate"), candidate.get("label"), candidate.get("id")));
	}
}
