/*
 * Translates Android touch and mouse motion events into native raw pointer or mouse messages.
 * onTouchEvent finds a module id from the input source and maps the masked action to a message id
 * for that module. It then makes one native call per pointer sample through
 * SendMotionEventInternal. Move events replay every batched historical sample before the current
 * one, while other actions send only the pointer the action names. Handled events end with a short
 * sleep on the calling thread, and both handlers always return true.
 */
package com.ea.blast;

import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

class MotionEventAndroid
{
	private static final int UI_SLEEP_TIME_MS = 12;
	
	/**
	 * ActionToBlastRawMsgId starts from the touch surface undefined id and returns it for mouse
	 * and unknown sources too, so the two ids must match.
	 */
	MotionEventAndroid()
	{
		// both modules must share the same undefined message id
		if(MouseAndroid.kIdUndefined != TouchSurfaceAndroid.kIdUndefined)
			throw new RuntimeException("ASSERTION: MouseAndroid.kIdUndefined != TouchSurfaceAndroid.kIdUndefined");
	}
	
	/**
	 * Example: getAction() of 0x0105 masks to 0x0100 and shifts by 8 to index 1, while
	 * GetActionMasked gives 5, a pointer-down.
	 */
	private int GetActionIndex(MotionEvent event)
	{
		final int kActionIndexBitShift = 8;
		return (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> kActionIndexBitShift;
	}

	private int GetActionMasked(MotionEvent event)
	{
		return event.getAction() & MotionEvent.ACTION_MASK;
	}
	
	/**
	 * Only exact source values match, not single bits, so any other combination stays
	 * kModuleTypeIdInvalid. Below API 9 the source is not read and every event counts as a touch
	 * screen.
	 */
	private int GetBlastModuleId(MotionEvent event)
	{
		int module = ModuleCatalog.kModuleTypeIdInvalid;
		
		if(Build.VERSION.SDK_INT >= 9)
		{
			final int kInputDeviceSourceStylus = 16386; //api level 14
	
			int inputSource = event.getSource();
			
			if(inputSource == InputDevice.SOURCE_TOUCHPAD)
				module = ModuleCatalog.kModuleTypeIdTouchPad;
			else if (inputSource == InputDevice.SOURCE_TOUCHSCREEN)
				module = ModuleCatalog.kModuleTypeIdTouchScreen;
			else if(inputSource == InputDevice.SOURCE_MOUSE)
				module = ModuleCatalog.kModuleTypeIdMouse;
			else if(inputSource == 20482) // touchscreen | stylus
				module = ModuleCatalog.kModuleTypeIdTouchScreen;
			else if(inputSource == 24578) // mouse | stylus
				module = ModuleCatalog.kModuleTypeIdMouse;
			else if(inputSource == 53250) // touchscreen | bluetooth stylus
				module = ModuleCatalog.kModuleTypeIdTouchScreen;
			else if(Build.VERSION.SDK_INT >= 14 && inputSource == kInputDeviceSourceStylus)
				module = ModuleCatalog.kModuleTypeIdMouse;
		}		
		else
		{
			module = ModuleCatalog.kModuleTypeIdTouchScreen;
		}
		
		return module;
	}
	
	/**
	 * Down and pointer-down share one message, as do up and pointer-up; which pointer is meant
	 * travels separately. Cancel has no mouse message, so it maps to the undefined id, as does any
	 * action on an invalid module.
	 */
	private static int ActionToBlastRawMsgId(int blastModuleId, int action)
	{
		int msgId = TouchSurfaceAndroid.kIdUndefined;
		
		if( (blastModuleId == ModuleCatalog.kModuleTypeIdTouchPad) ||
			(blastModuleId == ModuleCatalog.kModuleTypeIdTouchScreen)  )			
		{
			switch(action)
			{
			case MotionEvent.ACTION_CANCEL:
					msgId = TouchSurfaceAndroid.kIdRawPointerCancel;
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
					msgId = TouchSurfaceAndroid.kIdRawPointerDown;
				break;
			case MotionEvent.ACTION_MOVE:
					msgId = TouchSurfaceAndroid.kIdRawPointerMove;
				break;
			case MotionEvent.ACTION_UP:					
			case MotionEvent.ACTION_POINTER_UP:
					msgId = TouchSurfaceAndroid.kIdRawPointerUp;
				break;
			default:
					msgId = TouchSurfaceAndroid.kIdUndefined;
				break;
			}
		}
		else if(blastModuleId == ModuleCatalog.kModuleTypeIdMouse)
		{
			switch(action)
			{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
					msgId = MouseAndroid.kIdRawMouseDown;
				break;
			case MotionEvent.ACTION_MOVE:
					msgId = MouseAndroid.kIdRawMouseMove;
				break;
			case MotionEvent.ACTION_UP:								
			case MotionEvent.ACTION_POINTER_UP:
					msgId = MouseAndroid.kIdRawMouseUp;
				break;
			default:
					msgId = MouseAndroid.kIdUndefined;
				break;
			}
		}
				
		return msgId;
	}

	/**
	 * A button is reported only for mouse-down on API 14 and above. The switch compares the whole
	 * state, so two buttons held at once also yield kMouseButtonNone.
	 */
	private static int GetBlastMouseButton(MotionEvent event, int blastRawMsgId)
	{
		int mouseButton = MouseAndroid.kMouseButtonNone;
		
		if(Build.VERSION.SDK_INT >= 14 && blastRawMsgId == MouseAndroid.kIdRawMouseDown)
		{
			int buttonState = event.getButtonState();
			
			switch(buttonState)
			{
			case MotionEvent.BUTTON_PRIMARY:
					mouseButton = MouseAndroid.kMouseButtonLeft;
				break;
			case MotionEvent.BUTTON_SECONDARY:
					mouseButton = MouseAndroid.kMouseButtonRight;
				break;
			case MotionEvent.BUTTON_TERTIARY:
					mouseButton = MouseAndroid.kMouseButtonCenter;
				break;
			default:
					mouseButton = MouseAndroid.kMouseButtonNone;
				break;
			}			
		}
			
		return mouseButton;
	}
	
	private void SendRawMotionEvent(MotionEvent event, int pointerIndex, int blastRawMsgId, int blastModuleId)
	{
		float x = event.getX(pointerIndex);
		float y = event.getY(pointerIndex);

		SendMotionEventInternal(event, pointerIndex, blastRawMsgId, blastModuleId, x, y);		
	}

	private void SendRawHistoricMotionEvent(MotionEvent event, int historyIndex, int pointerIndex, int blastRawMsgId, int blastModuleId)
	{
		float x = event.getHistoricalX(pointerIndex, historyIndex);
		float y = event.getHistoricalY(pointerIndex, historyIndex);
		
		SendMotionEventInternal(event, pointerIndex, blastRawMsgId, blastModuleId, x, y);		
	}
	
	/**
	 * Events from an invalid module make no native call. Touch uses the pointer id rather than the
	 * index, since a finger's index can change when other fingers lift.
	 */
	private void SendMotionEventInternal(MotionEvent event, int pointerIndex, int blastRawMsgId, int blastModuleId, float x, float y)
	{
		if( (blastModuleId == ModuleCatalog.kModuleTypeIdTouchPad) ||
			(blastModuleId == ModuleCatalog.kModuleTypeIdTouchScreen)  )			
		{			
			int pointerId = event.getPointerId(pointerIndex);
			TouchSurfaceAndroid.NativeOnPointerEvent(blastRawMsgId, blastModuleId, pointerId, x, y);		
		}
		else if(blastModuleId == ModuleCatalog.kModuleTypeIdMouse)
		{
			int eventType = blastRawMsgId;
			int mouseButton = GetBlastMouseButton(event, blastRawMsgId);
			
			MouseAndroid.NativeOnMouseEvent(eventType, blastModuleId, mouseButton, 0, 0, x, y);
		}
	}
				
	/**
	 * Example: a move with 2 historical samples and 3 pointers makes 6 historic calls, oldest
	 * first, then 3 current ones, 9 in all with the same message id. An interrupted sleep is
	 * ignored.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = GetActionMasked(event);		
		int blastModuleId = GetBlastModuleId(event);
		int blastRawMsgId = ActionToBlastRawMsgId(blastModuleId, action);			
		
		// get the historical data 
		if(action == MotionEvent.ACTION_MOVE)
		{
			int historySize = event.getHistorySize();
			int numPointers = event.getPointerCount();
	
			// Respond to each of the recent events.
			for( int iHistory = 0; iHistory < historySize; iHistory++ )
			{
				// always populate all pointers when sending moves
				for( int iPointer = 0; iPointer < numPointers; iPointer++ )
				{
					SendRawHistoricMotionEvent(event, iHistory, iPointer, blastRawMsgId, blastModuleId);
				}				
			}	
			
			// finally, Respond to the latest events for all active pointers.
			for( int iPointer = 0; iPointer < numPointers; iPointer++ )
			{
				SendRawMotionEvent(event, iPointer, blastRawMsgId, blastModuleId);
			}				
		}
		else
		{
			// do not assume pointer index order, always pass along index value explicitely
			int pointerIndex = GetActionIndex(event);
			
			SendRawMotionEvent(event, pointerIndex, blastRawMsgId, blastModuleId);
		}
				
		try
		{
			Thread.sleep(UI_SLEEP_TIME_MS);
		}
		catch (Exception e)
		{
		}
		return true;
	}

	/**
	 * No generic motion reaches native code. Below API 12 the event is consumed without sleeping,
	 * and pointer hover moves and scrolls also return before the sleep.
	 */
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		if(Build.VERSION.SDK_INT >= 12) // api 12
		{
			// only consider pointer sources
			if((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
			{
				int action = event.getAction();
				
				// hover move and scroll events are consumed without being forwarded
				if((action == MotionEvent.ACTION_HOVER_MOVE) ||
					(action == MotionEvent.ACTION_SCROLL))
				{
					return true;
				}
			}
			
			try
			{
				Thread.sleep(UI_SLEEP_TIME_MS);
			}
			catch (Exception e)
			{
			}
		}
		
		return true;			
	}	
}
