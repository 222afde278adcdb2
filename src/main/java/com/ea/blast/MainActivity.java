package com.ea.blast;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

/**
 * The engine's activity: shows the surface the native side draws on and hands touch and generic
 * motion events to MotionEventAndroid.
 */
public class MainActivity extends Activity
{
	/**
	 * Null until the first onCreate; after that it holds the most recently created activity.
	 */
	public static MainActivity instance;

	protected SurfaceView mView;
	private MotionEventAndroid mMotionEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		// Must exist before the listeners below run, since they reach it through this field.
		mMotionEvent = new MotionEventAndroid();
		mView = new SurfaceView(this);
		mView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return mMotionEvent.onTouchEvent(event);
			}
		});
		mView.setOnGenericMotionListener(new View.OnGenericMotionListener()
		{
			public boolean onGenericMotion(View v, MotionEvent event)
			{
				return mMotionEvent.onGenericMotionEvent(event);
			}
		});
		setContentView(mView);
	}
}
