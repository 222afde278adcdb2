/*
 * Call result carrying only the game id, stored as given.
 */
package com.lansarix.json;

public class GetGameIdData implements CallResponse {
	public final String gameID;

	public GetGameIdData(final String gameID) {
		this.gameID = gameID;
	}
}
