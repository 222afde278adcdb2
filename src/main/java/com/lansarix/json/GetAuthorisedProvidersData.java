/*
 * Call result wrapping the string-keyed map of authorised providers; the map is stored as given,
 * not copied.
 */
package com.lansarix.json;

import com.lansarix.AuthorisedProvider;

import java.util.Map;

public class GetAuthorisedProvidersData implements CallResponse {
	private final Map providers;

	public GetAuthorisedProvidersData(final Map<String, AuthorisedProvider> providers) {
		this.providers = providers;
	}
}
