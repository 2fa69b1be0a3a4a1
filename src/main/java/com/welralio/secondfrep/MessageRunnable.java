/*
 * Runs one of six jobs picked by kind, with target and extra cast to match it. Kind 1 loads a mask
 * from the session, crops the rotated source image to the mask bounds, applies the mask and
 * signals the editor activity on its UI thread. Kind 2 starts a capture request activity, blocks
 * until it reports back, then starts projection. The other kinds update test progress, show a
 * message, record a device id update time or show a toast.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.nio.ByteBuffer;

public final class MessageRunnable implements Runnable
  {
    public final int kind;
	public final Object target;
	public final Object extra;
    public MessageRunnable(int dummy,Object target,Object message)
      {
        this.kind=dummy;
		this.target=target;
		this.extra=message;
      }
    @Override
    public void run()
      {
		PageModel.ImageInfo imageInfo;
		RelativeLayout gov;
		switch(kind)
		  {
			case 0:
			  {
				imageInfo=(PageModel.ImageInfo)this.extra;
				gov=(RelativeLayout)this.target;
				DVImageTestView.updateProgress(gov,imageInfo,true);
				break;
			  }
			case 1:
			  {
				EditReplaceActivity e0=(EditReplaceActivity)this.target;
				
				ControlTable.Control ctrl=(ControlTable.Control)this.extra;
				long srcId=ctrl.imgId;
				FrepSession service=e0.getDatabase();
				Selections.AppRef info=new Selections.AppRef();
				// Goes on only when the session exists and ensureOpen(1500) succeeds; otherwise
				// the shared failure path below runs.
				if((service!=null) && (service.ensureOpen(1500)))
				  {
					// endOperation runs whether or not the load succeeds.
					if(service.loadImageWithData(info,srcId)==false)
					  {
						service.endOperation();
					  }
					else
					  {
						service.endOperation();
						byte[] buffer=info.data;
						if(buffer!=null)
						  {
							BitmapFactory.Options options=new BitmapFactory.Options();
							options.inJustDecodeBounds=true;
							BitmapFactory.decodeByteArray(buffer,0,buffer.length,options);
							int sample=0;
							// A zero maxImageSize means no limit, and an image within the limit
							// uses sample 1.
							if(e0.maxImageSize!=0)
							  {
								int ww=options.outWidth;
								int hh=options.outHeight;
								// The sample size is the larger of the rounded-up width and height
								// ratios; with max 1024 and a 3000x2000 mask they are 3 and 2, so
								// 3 is used. BitmapFactory may round it down to a power of two.
								if((ww > e0.maxImageSize) || (hh> e0.maxImageSize))
								  {
									sample=ww/e0.maxImageSize;
									if(ww % e0.maxImageSize > 0)
									  {
										sample++;
									  }
									int sample2=hh/e0.maxImageSize;
									if(hh % e0.maxImageSize > 0)
									  {
										sample2++;
									  }
									if(sample > sample2)
									  {
										options.inSampleSize=sample;
									  }
									else
									  {
										options.inSampleSize=sample2;
									  }
								  }
								else
								  {
									options.inSampleSize=1;
								  }
							  }
							else
							  {
								// original 
								options.inSampleSize=1;
							  }
							options.inJustDecodeBounds=false;
							e0.maskInfo=info;
							e0.maskBitmap=BitmapFactory.decodeByteArray(buffer,0,buffer.length,options);
							e0.maskLoaded=true;
							e0.runOnUiThread(new ActionRunnable2(e0,3));
							service.endOperation();
							if(e0.maskInfo!=null)
							  {
								StorageLocation sf=e0.sourceLocation;
								if((sf==null))
								  {
									return;
								  }
								// The source is decoded and turned by baseRotation when that is
								// non-zero, so the crop below uses the rotated image.
								Bitmap src4=StorageEntry.loadThumbnail(e0,sf,0,0);
								if(src4!=null)
								  {
									int defBaseRotation=e0.baseRotation;
									if(defBaseRotation!=0)
									  {
										src4=FileUtils.rotateBitmap(
												src4,
												FileUtils.rotationToDegrees(defBaseRotation)
											);
									  }

								  }
								if((src4!=null))
								  {
									// editInfo is built from the mask info with id -1, status 0
									// and the source path, and it keeps baseRotation only when
									// that is not negative.
									Selections.AppRef meta=new Selections.AppRef(e0.maskInfo,false);
									e0.editInfo=meta;
									meta.id=-1;
									meta.status=0;
									meta.setPath(e0.sourceLocation.getPath());
									if(e0.baseRotation>=0)
									  {
										e0.editInfo.baseRotation=(e0.baseRotation);
									  }
									Rect range=e0.editInfo.bounds();
									if(range.width()>0 && (range.height()>0))
									  {
										e0.clipBitmap=Bitmap.createBitmap(range.width(),range.height(),Bitmap.Config.ARGB_8888);
										Canvas c1=new Canvas(e0.clipBitmap);
										Rect rf0=new Rect(range);
										// The destination is the range moved to the origin, so the
										// range (10,20)-(110,70) is copied pixel for pixel into
										// (0,0)-(100,50), filling the clip bitmap.
										rf0.offsetTo(0,0);
										Paint dp0=new Paint();
										dp0.setAntiAlias(false);
										dp0.setFilterBitmap(false);
										c1.drawBitmap(src4,range,rf0,dp0);
										if(e0.maskBitmap!=null)
										  {
											// The mask is read as one alpha byte per pixel and is
											// applied only if some byte is zero, that is, some
											// pixel is fully transparent.
											Bitmap maskBmp=e0.maskBitmap.copy(Bitmap.Config.ALPHA_8,false);
											ByteBuffer maskBuffer=FileUtils.toByteBuffer(maskBmp);
											if(maskBuffer!=null)
											  {
												maskBuffer.position(0);
												byte[] maskBytes=maskBuffer.array();
												int index=0;
												int i0=maskBytes.length/1;
												//find first mask
												for(index=0;index<i0;index++)
												  {
													byte mask=maskBytes[index];
													if(mask==0)
													  {
														Paint p0=new Paint();
														p0.setAntiAlias(false);
														p0.setFilterBitmap(false);
														Xfermode blend=null;
														// DST_IN scales the clip pixels by the mask's alpha,
														// cutting away transparent areas; the mask is
														// sampled from its own top-left rectangle of the
														// same size.
														blend=new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
														p0.setXfermode(blend);

														c1.drawBitmap(e0.maskBitmap,rf0,rf0,p0);
														break;
													  }
												  }
											  }
										  }
									  }
									else
									  {
										//error
										e0.clipBitmap=null;
									  }
								  }
								e0.imageLoaded=true;
								e0.runOnUiThread(new ActionRunnable2(e0,3));
							  }
							return;
						  }
					/*end  has mask bytes*/
					  }
				  }
				// error
				e0.imageLoaded=true;
				// The session failure paths end here, marking both loads done and posting the same
				// kind 3 notice.
				e0.maskLoaded=true;
				e0.runOnUiThread(new ActionRunnable2(e0,3));
				break;
			  }
			case 2:
				ActivityContext appContext=(ActivityContext)this.target;
				Runnable action0=(Runnable)this.extra;
				appContext.requestingCapture=true;
				appContext.requestedCaptureMode=appContext.captureMode;
				ScreenRecorder manager=appContext.getCaptureManager();
				Handler handler=appContext.handler;
				Object lock=appContext.captureLock;
				boolean started;
				if(handler==null)
				  {
					started=false;
				  }
				else
				  {
					ScreenRecorder.Counter holder=new ScreenRecorder.Counter();
					// The receiver travels to RequestActivity in the intent so the result can come
					// back through holder and lock.
					ResultForwardReceiver receiver=new ResultForwardReceiver(manager,handler,holder,lock);
					Intent intent=new Intent("reqrecord");
					intent.setClass(appContext,RequestActivity.class);
					Context context=manager.appContext;
					Intent captureIntent;
					// From Android 14 the capture intent is built with an explicit config; both
					// branches fetch the projection manager lazily.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
					  {
						if(manager.projectionManager==null)
						  {
							manager.projectionManager=(MediaProjectionManager)context.getSystemService("media_projection");
						  }
						captureIntent=ApiCompat.Api34.createCaptureIntent(manager.projectionManager,ApiCompat.Api34.createConfig());
					  }
					else
					  {
						if(manager.projectionManager==null)
						  {
							manager.projectionManager=(MediaProjectionManager)context.getSystemService("media_projection");
						  }
						captureIntent=manager.projectionManager.createScreenCaptureIntent();
					  }
					intent.putExtra("captureintent",captureIntent);
					intent.putExtra("resreceiver",receiver);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appContext.startActivity(intent);
					// wait until the request activity reports the result
					try
					  {
						// Blocks this thread until another thread notifies captureLock; an
						// interrupt ends the wait early, and holder.value is read as it stands.
						synchronized(lock)
						  {
							lock.wait();
						  }
					  }
					catch(InterruptedException e1)
					  {
					  }
					// -1 is Activity.RESULT_OK, so promoteForCapture runs only after capture was
					// granted and before projection starts.
					if(holder.value==-1)
					  {
						appContext.promoteForCapture();
					  }
					started=manager.startProjection(holder.value,manager.projectionIntent,handler);
				  }
				if(!started)
				  {
					appContext.overlay.showMessage(R.drawable.ic_red_dark,appContext.getString(R.string.cantcapture));
					appContext.stopRecording();
					appContext.updateOverlay();
				  }
				else if((action0!=null))
				  {
					appContext.captureStarted=true;
					// After a start, action0 is posted after the base screenshot delay, but only
					// while the context is active.
					long delay=Settings2.ScreenshotSettings.getBaseDelay();
					if(appContext.isActive())
					  {
						appContext.handler.postDelayed(action0,delay);
					  }
				  }
				/**end action0*/
				appContext.captureRequested=true;
				appContext.requestingCapture=false;
				break;
			case 3:
				MainActivity mn2=(MainActivity)this.target;
				mn2.dismissProgress();
				String str1=(String)this.extra;
				if((str1!=null) && (str1.length()>0))
				  {
					mn2.showMessage(str1,0,0);
				  }
				break;
			case 4:
				MainActivity mn3=(MainActivity)this.target;
				mn3.finishDeviceIdCheck();
				ActionItem newVer=(ActionItem)this.extra;
				// The update time is stored only when a result object came back, and commit writes
				// it synchronously.
				if(newVer!=null)
				  {
					mn3.refreshDeviceInfo(false);
					SharedPreferences prefs=mn3.prefs;
					if(prefs!=null)
					  {
						long ts=System.currentTimeMillis();
						SharedPreferences.Editor editor0=prefs.edit().putLong("devidupdate",ts);
						editor0.commit();
					  }
				  }
				break;
			default:
				Toast.makeText((Context)target,(CharSequence)extra,Toast.LENGTH_SHORT).show();
		  }
      }
/**end MessageRunnable*/
  }



/**end*/
