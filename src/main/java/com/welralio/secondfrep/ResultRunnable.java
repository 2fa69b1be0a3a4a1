/*
 * Finishes a test image on the layout when run: it updates progress, shows the image with its
 * rotation, then shows the controls that use the flag, activity and session.
 */
package com.welralio.secondfrep;

import android.graphics.Bitmap;
import android.widget.RelativeLayout;

public final class ResultRunnable implements Runnable
  {
	public final RelativeLayout layout;
	public final PageModel.ImageInfo holder;
	public final ControlTable.Control action;
	public final Bitmap bitmap;
	public final int rotation;
	public final boolean flag;
	public final MainActivity activity;
	public final FrepSession session;
	/**
	 * The two leading booleans are not stored; only the other arguments are kept for run.
	 */
	public ResultRunnable(RelativeLayout gov,boolean dummy0,boolean dummy1,PageModel.ImageInfo dv,ControlTable.Control vm0,Bitmap mapping,int deg,boolean isAdaptive,MainActivity activity,FrepSession session)
      {
		this.layout=gov;
		this.holder=dv;
		this.action=vm0;
		this.bitmap=mapping;
		this.rotation=deg;
		this.flag=isAdaptive;
		this.activity=activity;
		this.session=session;
      }
	@Override
	public final void run()
      {
		RelativeLayout gov=this.layout;
		PageModel.ImageInfo dv=this.holder;
		DVImageTestView.updateProgress(gov,dv,true);
		ControlTable.Control vm0=this.action;
		Bitmap mapping=this.bitmap;
		int deg=this.rotation;
		// Progress is updated first, and the image is shown before the controls with the same
		// rotation.
		DVImageTestView.showTestImage(gov,vm0,dv,mapping,deg);
		DVImageTestView.showTestControls(gov,dv,this.flag,vm0,this.activity,this.session,deg);
	  }
/**end ResultRunnable*/
  }



/**end*/
