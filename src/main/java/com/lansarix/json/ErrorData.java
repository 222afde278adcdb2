/*
 * Error result carrying a message and an optional numeric code; the message-only constructor
 * leaves the code null.
 */
package com.lansarix.json;

public class ErrorData implements CallResponse {
	public final Integer code;
	public final String message;

	public ErrorData(final String message) {
		this(null, message);
	}

	public ErrorData(final Integer code, final String message) {
		this.code = code;
		this.message = message;
	}
}
