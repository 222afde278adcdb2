/*
 * Creates a new Logger for each tag requested; no instances are cached or reused.
 */
package com.lansarix.factory;

import com.lansarix.Logger;

public class LoggerFactory {
	public Logger createLogger(String tag) {
		return new Logger(tag);
	}
}
