/*
 * Call result carrying only the app mode string, stored unchanged.
 */
package com.lansarix.json;

public class GetOriginAppModeData implements CallResponse {
	public final String appMode;

	public GetOriginAppModeData(final String appMode) {
		this.appMode = appMode;
	}
}
