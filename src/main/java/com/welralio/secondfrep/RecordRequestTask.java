/*
 * Asks the user for screen-capture permission and blocks until the answer arrives. It marks the
 * owner as requesting, then starts RequestActivity with a platform capture intent and a
 * ResultForwardReceiver built with a counter and the lock, and waits on that lock. A granted
 * answer runs onGranted on this thread; otherwise onDone, when present, and an ActivityLaunch are
 * posted to the handler.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;

public final class RecordRequestTask implements Runnable
{
	public final DeviceManager owner;
	public final ScreenRecorder recorder;
	public final MainActivity activity;
	public final Handler handler;
	public final Object lock;
	public final MainActivity.TaskCallback onDone;
	public final MultiTaskRunnable onGranted;

	public RecordRequestTask(final DeviceManager owner, final ScreenRecorder recorder, final MainActivity activity, final Handler handler, final Object lock, final MainActivity.TaskCallback onDone, final MultiTaskRunnable onGranted)
	{
		this.owner=owner;
		this.recorder=recorder;
		this.activity=activity;
		this.handler=handler;
		this.lock=lock;
		this.onDone=onDone;
		this.onGranted=onGranted;
	}

	@Override
	public final void run()
	{
		this.owner.requesting=true;

		ScreenRecorder.Counter counter=new ScreenRecorder.Counter();
		ResultForwardReceiver receiver=new ResultForwardReceiver(this.recorder, this.handler, counter, this.lock);

		Intent request=new Intent("reqrecord");
		request.setClass(this.activity, RequestActivity.class);

		Intent captureIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			// The projection manager is fetched lazily and cached on the recorder. From Android 14
			// the capture intent is built with a config through ApiCompat; earlier versions use
			// the plain createScreenCaptureIntent.
			if (this.recorder.projectionManager == null)
				this.recorder.projectionManager=(MediaProjectionManager)   this.recorder.appContext.getSystemService("media_projection");
			captureIntent=ApiCompat.Api34.createCaptureIntent(this.recorder.projectionManager, ApiCompat.Api34.createConfig());
		}
		else
		{
			if (this.recorder.projectionManager == null)
				this.recorder.projectionManager=((MediaProjectionManager) ((Context)     this.recorder.appContext).getSystemService("media_projection"));
			captureIntent=this.recorder.projectionManager.createScreenCaptureIntent();
		}

		request.putExtra("captureintent", captureIntent);
		request.putExtra("resreceiver", receiver);
		request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.activity.startActivity(request);

		// wait until the receiver reports the user's answer
		try
		{
			// The wait blocks the thread running this task and ends only when something notifies
			// this lock or the thread is interrupted; an interrupt is swallowed and the counter is
			// read as it stands.
			synchronized (this.lock)
			{
				this.lock.wait();
			}
		}
		catch (InterruptedException e)
		{
		}

		// A counter of -1 (RESULT_OK) means the user granted the capture: the task goes on.
		if (counter.value == -1)
			this.onGranted.run();
		else
		{
			if (this.handler != null && this.onDone != null)
				this.handler.post(this.onDone);
			this.handler.post(new ActivityLaunch(8, this.activity));
		}
	}
}
