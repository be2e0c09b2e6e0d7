package io.meltedor.rest.model;

/**
 * The outcome of an operation: success and a message (on success, the operation's answer).
 */
public class Result {

	private boolean success;
	private String message;

	public Result(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
