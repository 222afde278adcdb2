package com.lansarix.api.telemetry;

import java.util.List;

/**
 * Receives batches of telemetry events to report.
 */
public interface TelemetryListener {
	
	/**
	 * This method is invoked to request telemetry reporting.
	 * 
	 * @param	eventList the telemetry events to be reported.
	 */
	public void sendTelemetry(List<TelemetryEvent> eventList);

}
