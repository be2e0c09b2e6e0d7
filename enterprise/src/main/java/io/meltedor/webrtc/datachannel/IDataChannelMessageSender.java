package io.meltedor.webrtc.datachannel;

/**
 * What sends data channel messages to one player; it is handed on with the player's start and
 * stop.
 */
public interface IDataChannelMessageSender {
}
