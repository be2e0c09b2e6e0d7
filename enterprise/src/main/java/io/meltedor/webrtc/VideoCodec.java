package io.meltedor.webrtc;

/**
 * Video codecs of WebRTC streams. The names are those of the codecs in SDP rtpmap lines.
 */
public enum VideoCodec {
	H264, VP8, H265
}
