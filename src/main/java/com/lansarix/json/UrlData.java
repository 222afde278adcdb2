/*
 * Wraps one URL string as a call response, stored in a final public field.
 */
package com.lansarix.json;

public class UrlData implements CallResponse {
	public UrlData(String url) {
		this.url = url;
	}

	public final String url;
}
