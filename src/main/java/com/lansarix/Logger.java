/*
 * Sends messages under a fixed tag to the static Log.Helper at six levels, and reports whether a
 * level passes the current threshold.
 */
package com.lansarix;

import com.ea.nimble.Log;

public class Logger {
	
    private final String m_tag;
    
	public Logger(String tag) {
		m_tag = tag;
	}
	
	public void fatal(String msg, Throwable t) {
		Log.Helper.LOGFS(m_tag, msg);
    }
    
	public void fatal(String msg) {
		Log.Helper.LOGFS(m_tag, msg);
    }
	
	public void error(String msg, Throwable t) {
		Log.Helper.LOGES(m_tag, msg);
	}
	
	public void error(String msg) {
		Log.Helper.LOGES(m_tag, msg);
	}
	
	public void warn(String msg, Throwable t) {
		Log.Helper.LOGWS(m_tag, msg);
	}
	
	public void warn(String msg) {
		Log.Helper.LOGWS(m_tag, msg);
	}
	
	public void info(String msg) {
		Log.Helper.LOGIS(m_tag, msg);
	}
	
	public void debug(String msg) {
		Log.Helper.LOGDS(m_tag, msg);
	}
	
	/**
	 * Trace messages go out at the verbose level.
	 */
	public void trace(String msg) {
		Log.Helper.LOGVS(m_tag, msg);
	}
	
	public boolean isFatalEnabled() {
		return isLevelEnabled(Log.LEVEL_FATAL);
    }
	
	public boolean isErrorEnabled() {
		return isLevelEnabled(Log.LEVEL_ERROR);
	}
	
	public boolean isWarnEnabled() {
		return isLevelEnabled(Log.LEVEL_WARN);
	}
	
	public boolean isInfoEnabled() {
		return isLevelEnabled(Log.LEVEL_INFO);
	}
	
	public boolean isDebugEnabled() {
		return isLevelEnabled(Log.LEVEL_DEBUG);
	}
	
	public boolean isTraceEnabled() {
		return isLevelEnabled(Log.LEVEL_VERBOSE);
	}
	
	/**
	 * Reads the threshold from Log.getComponent() on every call, so a threshold change applies at
	 * once; a level passes when its value is at least that threshold.
	 */
	boolean isLevelEnabled(int level) {
		return level >= Log.getComponent().getThresholdLevel();
	}
}
