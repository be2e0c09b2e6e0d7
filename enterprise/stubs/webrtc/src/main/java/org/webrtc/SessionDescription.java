// A stand-in for the native WebRTC engine's SessionDescription, which can't be had here.
package org.webrtc;

/**
 * An SDP offer or answer.
 */
public class SessionDescription {

	public enum Type {
		OFFER, ANSWER
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
