/*
 * Checks that touch and mouse input dispatched to the main activity's content view reaches the
 * native side. The calls are read back as the strings recorded in NativeLibrary.calls. Each test
 * clears that record, builds a fresh activity, sends hand-made events and compares the whole call
 * list in order.
 */
package com.ea.blast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.nativelib.NativeLibrary;

@RunWith(RobolectricTestRunner.class)
public class MotionEventAndroidTest {
	private View view;

	@Before
	public void setUp() {
		NativeLibrary.calls.clear();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first child of the content frame is the activity's own root view, and it receives
		// every event in these tests.
		view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Builds an event with one pointer per id, where xy holds x and y pairs. For example, ids {3,
	 * 7} with {12, 22, 40, 50} put pointer 7 at (40, 50).
	 */
	private static MotionEvent event(int action, int source, int buttonState, int[] ids, float[] xy) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, ids.length, props, coords, 0, buttonState, 1f, 1f, 0, 0, source, 0);
	}

	@Test
	public void touchesOnTheViewReachTheNativeSideAsPointerMessages() {
		int screen = InputDevice.SOURCE_TOUCHSCREEN;
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, screen, 0, new int[] {3}, new float[] {10, 20}));
		MotionEvent move = event(MotionEvent.ACTION_MOVE, screen, 0, new int[] {3}, new float[] {11, 21});
		// addBatch turns the first sample into history, so this move reports (11, 21) and then
		// (12, 22), oldest first.
		move.addBatch(5, 12, 22, 1, 1, 0);
		view.dispatchTouchEvent(move);
		// second finger, id 7, goes down at index 1
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				screen, 0, new int[] {3, 7}, new float[] {12, 22, 40, 50}));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, screen, 0, new int[] {3}, new float[] {13, 23}));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, screen, 0, new int[] {7}, new float[] {40, 50}));

		// The first number follows the action: down and pointer down give 2, move gives 3, up
		// gives 4 and cancel gives 1. The pointer down reports only the pointer that went down, id
		// 7.
		assertEquals(Arrays.asList(
				"NativeOnPointerEvent 2 2 3 10.0 20.0",
				"NativeOnPointerEvent 3 2 3 11.0 21.0",
				"NativeOnPointerEvent 3 2 3 12.0 22.0",
				"NativeOnPointerEvent 2 2 7 40.0 50.0",
				"NativeOnPointerEvent 4 2 3 13.0 23.0",
				"NativeOnPointerEvent 1 2 7 40.0 50.0"), NativeLibrary.calls);
	}

	@Test
	public void mousePressCarriesItsButtonAndHoverAndScrollAreConsumed() {
		int mouse = InputDevice.SOURCE_MOUSE;
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, mouse, MotionEvent.BUTTON_SECONDARY, new int[] {0}, new float[] {5, 6}));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, mouse, 0, new int[] {0}, new float[] {5, 6}));
		// two buttons at once match no single button
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, mouse,
				MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY, new int[] {0}, new float[] {1, 2}));
		// an unknown source reaches nothing
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_KEYBOARD, 0, new int[] {0}, new float[] {1, 2}));

		// Hover and scroll are consumed, so dispatch returns true, yet neither adds a native call.
		assertTrue(view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, mouse, 0, new int[] {0}, new float[] {1, 2})));
		assertTrue(view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_SCROLL, mouse, 0, new int[] {0}, new float[] {1, 2})));

		// The secondary press reports 5 with button value 2, and its release reports 7 with 0. The
		// two-button press still reports a press, with button value 0, and the keyboard-source
		// event adds nothing.
		assertEquals(Arrays.asList(
				"NativeOnMouseEvent 5 3 2 0 0 5.0 6.0",
				"NativeOnMouseEvent 7 3 0 0 0 5.0 6.0",
				"NativeOnMouseEvent 5 3 0 0 0 1.0 2.0"), NativeLibrary.calls);
	}
}
