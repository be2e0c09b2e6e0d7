// A stand-in for the native WebRTC engine's IceCandidate, which can't be had here.
package org.webrtc;

/**
 * An ICE candidate of one media section: sdp is the candidate attribute's value.
 */
public class IceCandidate {

	public final String sdpMid;
	public final int sdpMLineIndex;
	public final String sdp;

	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
	}
}
