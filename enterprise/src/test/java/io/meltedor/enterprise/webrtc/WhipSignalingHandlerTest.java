/*
 * Drives WhipSignalingHandler.start with SDP offers built from the constant sections and checks
 * the Result it returns. On success the message is the SDP answer; on failure it holds the reason.
 * Each test has its own SignalingFixture, so stream ids held by one handler are seen by another
 * only within the same test. The last test uses the websocket handler instead, to check the room
 * information message.
 */
package io.meltedor.enterprise.webrtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.meltedor.rest.model.Result;
import io.meltedor.webrtc.PublishParameters;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WhipSignalingHandlerTest {

	/**
	 * The BUNDLE group lists mids 0 and 1, matching the mids of the audio and video sections
	 * appended after it.
	 */
	private static final String SESSION = "v=0\r\no=- 1 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\n";
	private static final String AUDIO = "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendonly\r\na=rtpmap:111 opus/48000/2\r\n";
	private static final String VP8_VIDEO = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n";
	/**
	 * Offers VP8 on payload 96 and H264 on 102, and the answer must keep only 102.
	 */
	private static final String H264_VIDEO = "m=video 9 UDP/TLS/RTP/SAVPF 96 102\r\na=mid:1\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n"
			+ "a=rtpmap:102 H264/90000\r\na=fmtp:102 packetization-mode=1\r\n";

	private SignalingFixture f;

	@BeforeEach
	void setUp() throws Exception {
		f = new SignalingFixture();
	}

	@AfterEach
	void tearDown() {
		f.close();
	}

	private Result start(WhipSignalingHandler whip, String streamId, boolean video, String offer) throws Exception {
		PublishParameters params = new PublishParameters(streamId);
		params.setEnableVideo(video);
		// Waits up to 5 s for the answer. The third argument is "whip-" followed by the stream id.
		return whip.start(params, offer, "whip-" + streamId).get(5, TimeUnit.SECONDS);
	}

	@Test
	void h264OfferGetsH264Answer() throws Exception {
		f.serverSettings.setHostAddress("203.0.113.9");
		WhipSignalingHandler whip = new WhipSignalingHandler(f.context, null);
		Result result = start(whip, "whip1", true, SESSION + AUDIO + H264_VIDEO);

		assertTrue(result.isSuccess(), result.getMessage());
		String answer = result.getMessage();
		for (String line : List.of("a=group:BUNDLE 0 1", "m=audio 9 UDP/TLS/RTP/SAVPF 111", "m=video 9 UDP/TLS/RTP/SAVPF 102", "a=rtpmap:102 H264/90000",
				"a=fmtp:102 packetization-mode=1", "a=recvonly", "c=IN IP4 203.0.113.9", "a=end-of-candidates")) {
			assertTrue(answer.contains(line + "\r\n"), line + " not in " + answer);
		}
		// The answer carries a UDP host candidate on the host address, followed by
		// end-of-candidates.
		assertTrue(answer.matches("(?s).*a=candidate:1 1 udp \\d+ 203\\.0\\.113\\.9 \\d+ typ host\r\n.*"), answer);
		assertFalse(answer.contains("VP8"), answer);
		assertEquals("whip1", whip.getStreamId());
	}

	@Test
	void codecMismatchUnlessAudioOnly() throws Exception {
		WhipSignalingHandler whip = new WhipSignalingHandler(f.context, null);
		// A VP8-only video offer with video enabled fails, and no stream id is recorded.
		Result result = start(whip, "whip1", true, SESSION + AUDIO + VP8_VIDEO);
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage().contains("codec mismatch"), result.getMessage());
		assertNull(whip.getStreamId());

		// With video disabled the same offer succeeds. The video section is refused with port 0
		// but keeps payload 96, and audio keeps opus.
		result = start(new WhipSignalingHandler(f.context, null), "whip1", false, SESSION + AUDIO + VP8_VIDEO);
		assertTrue(result.isSuccess(), result.getMessage());
		assertTrue(result.getMessage().contains("m=video 0 UDP/TLS/RTP/SAVPF 96\r\n") && result.getMessage().contains("a=rtpmap:111 opus/48000/2\r\n"), result.getMessage());
	}

	@Test
	void streamAlreadyPublishingFails() throws Exception {
		assertTrue(start(new WhipSignalingHandler(f.context, null), "whip1", true, SESSION + AUDIO + H264_VIDEO).isSuccess());
		// The first handler still holds "whip1", so a second start on it reports streamIdInUse.
		Result result = start(new WhipSignalingHandler(f.context, null), "whip1", true, SESSION + AUDIO + H264_VIDEO);
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage().contains("streamIdInUse"), result.getMessage());
	}

	@Test
	void refusedOfferFailsStartAndFreesItsStreamId() throws Exception {
		// An offer with no media sections fails with remoteDescriptionNotSet.
		Result result = start(new WhipSignalingHandler(f.context, null), "whip1", false, "v=0\r\ns=-\r\n");
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage().contains("remoteDescriptionNotSet"), result.getMessage());

		// The same id then starts, which shows that the failed start released it.
		assertTrue(start(new WhipSignalingHandler(f.context, null), "whip1", true, SESSION + AUDIO + H264_VIDEO).isSuccess());
	}

	@Test
	void roomInfoListsItsSubtracks() {
		WebSocketEnterpriseHandler handler = f.handler();
		// "s3" is in another room and "s4" has no main track, so only "s1" and "s2" belong to
		// "room1".
		for (String[] stream : new String[][] {{"s1", "room1"}, {"s2", "room1"}, {"s3", "room2"}, {"s4", null}}) {
			PublishParameters params = new PublishParameters(stream[0]);
			params.setMainTrackId(stream[1]);
			handler.processPublishCommand(params);
		}
		new WebRTCPlayStreamInfoListener(f.dataStore, handler, f.serverSettings, "sub1", null, null, null).sendRoomInfo("room1");

		JSONObject info = f.sent("roomInformation");
		assertEquals("room1", info.get("room"));
		// The streams are compared as a set, so their order in the message does not matter.
		assertEquals(Set.of("s1", "s2"), new HashSet<Object>((JSONArray) info.get("streams")));
	}
}
