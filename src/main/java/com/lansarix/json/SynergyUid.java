/*
 * Immutable holder for a platform OS type, a synergy id and a timestamp, all kept as strings and
 * read through the origin interface getters; an instance is built from the three values, left
 * empty, or copied from another instance.
 */
package com.lansarix.json;

public class SynergyUid implements com.ea.nimble.origin.SynergyUid {

	private String platformOsType;
	private String synergyId;
	private String timestamp;
	
	SynergyUid(){}
	
	public SynergyUid(String platformOsType, String synergyId, String timestamp){
		this.platformOsType = platformOsType;
		this.synergyId = synergyId;
		this.timestamp = timestamp;
	}
	
	/**
	 * A null source leaves all three fields null, so the copy yields an empty holder instead of
	 * throwing.
	 */
	protected SynergyUid(SynergyUid otherSynergyUid) {
		if (otherSynergyUid != null) {
			platformOsType = otherSynergyUid.platformOsType;
			synergyId = otherSynergyUid.synergyId;
			timestamp = otherSynergyUid.timestamp;
		}
	}
	
	@Override
	public String getPlatformOsType() {
		return platformOsType;
	}

	@Override
	public String getSynergyId() {
		return synergyId;
	}

	@Override
	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "SynergyUid [platformOsType=" + platformOsType + ", synergyId="
				+ synergyId + ", timestamp=" + timestamp + "]";
	}
	
}
