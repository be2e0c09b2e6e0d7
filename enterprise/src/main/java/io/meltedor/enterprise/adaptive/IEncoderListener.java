package io.meltedor.enterprise.adaptive;

/**
 * Told by an encoder when it is ready to take frames.
 */
public interface IEncoderListener {

	void encoderIsReady();

}
