/*
 * Returns the screen size in natural, unrotated orientation according to the screenType setting,
 * and caches the last result in screenSize. Type 2 with a stored size, and types 3 and 4, return
 * fixed sizes, while type 0 reuses the cache once it is filled. Otherwise the display is measured,
 * and types 1 and 2 grow the stored setting to the largest size seen. The window manager comes
 * from accService when the sysexpCtxA setting is on and accService is set.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public final class DisplayUtil {
	
	/**
	 * While this is null, getWindowManager uses the caller's context.
	 */
	public static FingerAccService accService;
	// last measured screen size, reused while no fixed size is configured
	public final static Point screenSize=new Point(0,0);
		
	public static WindowManager getWindowManager(Context anyContext){
		return Settings2.SystemSettings.sysexpCtxA&&accService!=null?(WindowManager)accService.getSystemService(Context.WINDOW_SERVICE):(WindowManager)anyContext.getSystemService(Context.WINDOW_SERVICE);
	}
	
	public static Point getScreenSize(Context anyContext){
		if (Settings2.SystemSettings.screenType==2&&Settings2.SystemSettings.screenWidth>0&&Settings2.SystemSettings.screenHeight>0) return new Point(Settings2.SystemSettings.screenWidth,Settings2.SystemSettings.screenHeight);
		else if (Settings2.SystemSettings.screenType==4) return new Point(2754,1892);
		else if (Settings2.SystemSettings.screenType==3) return new Point(2784,1800);
		if (Settings2.SystemSettings.screenType==0&&screenSize.x>0&&screenSize.y>0) return new Point(screenSize.x,screenSize.y);
        Display display=getWindowManager(anyContext).getDefaultDisplay();
        Point screenSize=new Point();
        int rotation=Surface.ROTATION_0;
        if (display!=null){
			rotation=display.getRotation();
			Point sSize=new Point();
			// getRealSize reports the full display, and its axes follow the current rotation.
			display.getRealSize(sSize);
			// swap to the natural orientation when rotated by 90 or 270 degrees
			if (rotation==Surface.ROTATION_0||rotation==Surface.ROTATION_180){
				screenSize.x=sSize.x;screenSize.y=sSize.y;
			} else {
				screenSize.x=sSize.y;screenSize.y=sSize.x;
			}	
		} else {
			// Fallback when there is no display: resource metrics, which are used as they are
			// without a rotation swap.
			DisplayMetrics sm=anyContext.getResources().getDisplayMetrics();
			screenSize.x=sm.widthPixels;
			screenSize.y=sm.heightPixels;
		}
		// The stored size keeps the largest value per axis. Example: stored 0x0 and measured
		// 1080x2400 stores 1080x2400; a later 1200x2000 then gives 1200x2400.
		if (Settings2.SystemSettings.screenType==1||Settings2.SystemSettings.screenType==2){	Settings2.SystemSettings.screenWidth=Math.max(Settings2.SystemSettings.screenWidth,screenSize.x);
			Settings2.SystemSettings.screenHeight=Math.max(Settings2.SystemSettings.screenHeight,screenSize.y);
			screenSize.x=Settings2.SystemSettings.screenWidth;
			screenSize.y=Settings2.SystemSettings.screenHeight;
		}
		// The cache is updated for every measured type, but only type 0 reads it back.
		DisplayUtil.screenSize.x=screenSize.x;
		DisplayUtil.screenSize.y=screenSize.y;
		return screenSize;
	}
	
		
	/** 0 for a phone, 1 for a small tablet (smallest width 600 dp), 2 for a large one (720 dp). */
	public static int getDisplayType(Context anyContext){
		int sw=anyContext.getResources().getConfiguration().smallestScreenWidthDp;
		return sw>=720?2:sw>=600?1:0;
	}
}
