package com.ea.blast;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The engine's activity: shows the surface the native side draws on and hands touch and generic
 * motion events to MotionEventAndroid.
 */
public class MainActivity extends Activity
{
	public static MainActivity instance;

	protected SurfaceView mView;
	private MotionEventAndroid mMotionEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		mMotionEvent = new MotionEventAndroid();
		mView = new SurfaceView(this);
		setContentView(mView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mMotionEvent.onTouchEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mMotionEvent.onGenericMotionEvent(event);
	}
}
