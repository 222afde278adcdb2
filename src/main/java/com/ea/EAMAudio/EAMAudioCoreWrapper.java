package com.ea.EAMAudio;

/**
 * Java front of the native audio core.
 */
public class EAMAudioCoreWrapper
{
	/**
	 * Implemented in native code, so its library must be loaded before either call.
	 */
	public static native void init();

	public static native void shutdown();
}
