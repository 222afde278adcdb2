/*
 * Call result carrying only the application loader URL, stored as given in a public final field.
 */
package com.lansarix.json;

public class GetApplicationLoaderUrlData implements CallResponse {
	public final String applicationLoaderUrl;

	public GetApplicationLoaderUrlData(final String applicationLoaderUrl) {
		this.applicationLoaderUrl = applicationLoaderUrl;
	}
}
