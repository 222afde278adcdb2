/*
 * Wraps a call result into a status envelope: an ErrorData result becomes status "error" with the
 * error set, and any other result, null included, becomes "success" with it as data.
 */
package com.lansarix.json;

public class BaseStatusResponse {
	final String status;
	final ErrorData error;
	final Object data;

	public BaseStatusResponse(final CallResponse response) {
		if (response instanceof ErrorData) {
			status = "error";
			error = (ErrorData) response;
			data = null;
		} else {
			status = "success";
			error = null;
			data = response;
		}
	}

	public String getStatus() {
		return status;
	}

	public ErrorData getError() {
		return error;
	}

	/**
	 * Returns the stored data, which is null for error responses.
	 */
	public CallResponse getData() {
		return (CallResponse) data;
	}
}
