// A stand-in for the native WebRTC engine's peer connection, which can't be had here. It does the
// signaling half only: it reads an offer, answers it with the codecs it is given and gathers one
// host candidate at the given host address. It carries no media (no ICE checks, DTLS or RTP), so
// the candidate names a UDP port that was free when it was gathered.
package org.webrtc;

import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {

	public interface Observer {
		/** The local description now holds the gathered candidates */
		void onIceGatheringComplete();
	}

	private static final SecureRandom random = new SecureRandom();
	private final String hostAddress;
	/** Codec names (as in rtpmap lines) the answer may take */
	private final List<String> codecs;
	private final Observer observer;
	private List<List<String>> remoteSections;
	private SessionDescription localDescription;

	public PeerConnection(String hostAddress, List<String> codecs, Observer observer) {
		this.hostAddress = hostAddress;
		this.codecs = codecs;
		this.observer = observer;
	}

	/**
	 * @throws IllegalArgumentException when the description is not an offer with media sections
	 */
	public void setRemoteDescription(SessionDescription offer) {
		List<List<String>> sections = sections(offer.description);
		if (offer.type != SessionDescription.Type.OFFER || !sections.get(0).contains("v=0") || sections.size() < 2) {
			throw new IllegalArgumentException("not an SDP offer with media sections");
		}
		remoteSections = sections;
	}

	/**
	 * Answers each media section of the offer as recvonly with the offered payloads of the
	 * codecs given; a section without one is rejected (port 0).
	 */
	public SessionDescription createAnswer() {
		if (remoteSections == null) {
			throw new IllegalStateException("no remote description");
		}
		String ipType = hostAddress.contains(":") ? "IP6" : "IP4";
		String ice = "a=ice-ufrag:" + new BigInteger(40, random).setBit(39).toString(32) + "\r\na=ice-pwd:" + new BigInteger(130, random).setBit(129).toString(32) + "\r\n";
		StringBuilder media = new StringBuilder();
		List<String> mids = new ArrayList<>();
		for (List<String> lines : remoteSections.subList(1, remoteSections.size())) {
			String mid = value(lines, "a=mid:");
			List<String> payloads = new ArrayList<>();
			for (String line : lines) {
				String[] rtpmap = line.startsWith("a=rtpmap:") ? line.substring(9).split("[ /]") : null;
				if (rtpmap != null && rtpmap.length > 1 && codecs.stream().anyMatch(rtpmap[1]::equalsIgnoreCase)) {
					payloads.add(rtpmap[0]);
				}
			}
			if (payloads.isEmpty()) {
				media.append(lines.get(0).replaceFirst("^(m=\\S+) \\d+", "$1 0")).append("\r\n");
				media.append(mid != null ? "a=mid:" + mid + "\r\n" : "");
				continue;
			}
			mids.add(mid);
			String[] m = lines.get(0).split(" ");
			media.append(m[0]).append(" 9 ").append(m[2]).append(' ').append(String.join(" ", payloads)).append("\r\n");
			media.append("c=IN ").append(ipType).append(' ').append(hostAddress).append("\r\n");
			media.append(mid != null ? "a=mid:" + mid + "\r\n" : "").append("a=recvonly\r\na=rtcp-mux\r\n").append(ice).append("a=setup:active\r\n");
			for (String line : lines) {
				for (String payload : payloads) {
					if (line.startsWith("a=rtpmap:" + payload + " ") || line.startsWith("a=fmtp:" + payload + " ") || line.startsWith("a=rtcp-fb:" + payload + " ")) {
						media.append(line).append("\r\n");
					}
				}
			}
		}
		StringBuilder sdp = new StringBuilder("v=0\r\no=- " + new BigInteger(62, random) + " 2 IN " + ipType + " " + hostAddress + "\r\ns=-\r\nt=0 0\r\n");
		if (!mids.isEmpty() && !mids.contains(null) && remoteSections.get(0).stream().anyMatch(l -> l.startsWith("a=group:BUNDLE "))) {
			sdp.append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n");
		}
		return new SessionDescription(SessionDescription.Type.ANSWER, sdp.append(media).toString());
	}

	/**
	 * Sets the answer and gathers: each accepted media section gets the host candidate.
	 */
	public void setLocalDescription(SessionDescription answer) {
		int port;
		try (DatagramSocket socket = new DatagramSocket(0)) {
			port = socket.getLocalPort();
		}
		catch (SocketException e) {
			throw new UncheckedIOException(e);
		}
		List<List<String>> sections = sections(answer.description);
		StringBuilder sdp = new StringBuilder();
		for (List<String> lines : sections) {
			lines.forEach(line -> sdp.append(line).append("\r\n"));
			if (lines.get(0).startsWith("m=") && !lines.get(0).split(" ")[1].equals("0")) {
				sdp.append("a=candidate:1 1 udp 2130706431 ").append(hostAddress).append(' ').append(port).append(" typ host\r\n");
				sdp.append("a=end-of-candidates\r\n");
			}
		}
		localDescription = new SessionDescription(answer.type, sdp.toString());
		observer.onIceGatheringComplete();
	}

	public SessionDescription getLocalDescription() {
		return localDescription;
	}

	/** The session part, then one list of lines per media section */
	private static List<List<String>> sections(String sdp) {
		List<List<String>> sections = new ArrayList<>();
		sections.add(new ArrayList<>());
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				sections.add(new ArrayList<>());
			}
			if (!line.isEmpty()) {
				sections.get(sections.size() - 1).add(line);
			}
		}
		return sections;
	}

	private static String value(List<String> lines, String prefix) {
		return lines.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).findFirst().orElse(null);
	}
}
