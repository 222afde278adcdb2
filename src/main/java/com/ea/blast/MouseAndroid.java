/*
 * Holds mouse message ids, read once from native code when the class first loads, along with fixed
 * button numbers and the native entry that receives a mouse event.
 */
package com.ea.blast;

/**
 * Mouse message ids, fetched from native code like TouchSurfaceAndroid's, and button values.
 */
class MouseAndroid
{
	/**
	 * Each id comes from a native call during static initialization, so the native library must be
	 * loaded before this class is first touched.
	 */
	protected static final int kIdUndefined = NativeGetIdUndefined();
	protected static final int kIdRawMouseDown = NativeGetIdRawMouseDown();
	protected static final int kIdRawMouseMove = NativeGetIdRawMouseMove();
	protected static final int kIdRawMouseUp = NativeGetIdRawMouseUp();

	protected static final int kMouseButtonNone = 0;
	protected static final int kMouseButtonLeft = 1;
	protected static final int kMouseButtonRight = 2;
	protected static final int kMouseButtonCenter = 3;

	// native methods
	protected static native int NativeGetIdUndefined();
	protected static native int NativeGetIdRawMouseDown();
	protected static native int NativeGetIdRawMouseMove();
	protected static native int NativeGetIdRawMouseUp();
	protected static native void NativeOnMouseEvent(int eventType, int moduleId, int button, int wheelDelta, int modifiers, float x, float y);
}
