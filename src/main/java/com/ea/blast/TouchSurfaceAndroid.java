/*
 * Supplies touch message ids and the native entry point for pointer events. The ids are fetched
 * from native code once, in static initializers, so the native library must be loaded before this
 * class is first used. IsTouchScreenMultiTouch is true when the multitouch feature flag is set or
 * the API level is below 8.
 */
package com.ea.blast;

import android.content.pm.PackageManager;
import android.os.Build;

class TouchSurfaceAndroid
{
    // Local Object ID's
    protected static final int kIdUndefined = NativeGetIdUndefined();
    protected static final int kIdRawPointerCancel = NativeGetIdRawPointerCancel();
    protected static final int kIdRawPointerDown = NativeGetIdRawPointerDown();
    protected static final int kIdRawPointerMove = NativeGetIdRawPointerMove();
    protected static final int kIdRawPointerUp = NativeGetIdRawPointerUp();

    public static boolean IsTouchScreenMultiTouch()
    {
    	final boolean hasMultitouch = MainActivity.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    	return hasMultitouch || Build.VERSION.SDK_INT < 8;
    }
	
	// native methods
	protected static native int NativeGetIdUndefined();
	protected static native int NativeGetIdRawPointerCancel();
	protected static native int NativeGetIdRawPointerDown();
	protected static native int NativeGetIdRawPointerMove();
	protected static native int NativeGetIdRawPointerUp();
	protected static native void NativeOnPointerEvent(int msgId, int moduleId, int pointerId, float x, float y);	
}
