/*
 * Accessibility gesture result callback that sets the owning service's completed or cancelled flag
 * and then calls onGestureResult.
 */
package com.welralio.secondfrep;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

public final class GestureCallback extends AccessibilityService.GestureResultCallback
{
	public final FingerAccService service;
	
	public GestureCallback(FingerAccService s)
	{
		super();
		service = s;
	}
	
	@Override
	public final void onCancelled(GestureDescription gestureDescription)
	{
		super.onCancelled(gestureDescription);
		// The flag is set before onGestureResult runs so that the handler can see the outcome.
		service.gestureCancelled = true;
		service.onGestureResult();
		
		FingerAccService.GestureQueue queue = service.gestureQueue;
		if(queue != null)
		{
			queue.cancelled = true;
			// A cancellation also marks the gesture queue as cancelled and empties its pending
			// list under that list's lock.
			synchronized(queue.pending)
			{
				queue.pending.clear();
			}
		}
	}
	
	@Override
	public final void onCompleted(GestureDescription gestureDescription)
	{
		super.onCompleted(gestureDescription);
		service.gestureCompleted = true;
		service.onGestureResult();
	}
}
