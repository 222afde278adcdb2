/*
 * Call result carrying only the server endpoint URL string, stored unchanged.
 */
package com.lansarix.json;

public class GetServerEndpointUrlData implements CallResponse {
	public final String serverEndpointUrl;

	public GetServerEndpointUrlData(final String serverEndpointUrl) {
		this.serverEndpointUrl = serverEndpointUrl;
	}
}
