/*
 * Abstract service base that tracks which app is in the foreground and relays broadcasts to a
 * subclass through onIntentChanged and onAction. In mode 3, which getMode also returns when mode
 * is 0, setAccessibilityActive(true) registers pkgChangeReceiver with the local broadcast manager
 * and records an "active" flag and request time in the "accserv" preferences.
 * setAccessibilityActive(false) undoes both, and onDestroy calls it. actionReceiver turns each
 * system or app action into a short tag before calling onAction.
 */
package com.welralio.secondfrep;

import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class BaseMonitorService extends Service
{
	public static final String[] systemUiPackages = new String[] {
		"com.android.systemui",
		"com.google.android.packageinstaller"
	};
	
	public static final String[] imePackagePrefixes = new String[] {
		"com.google.android.inputmethod."
	};

	public static final String[] vendingPackages = new String[] {
		"com.android.vending"
	};
	
	public static final Intent playStoreIntent =
		new Intent().setClassName("com.android.vending", "com.android.vending");
	
	public static final Intent callScreenIntent =
		new Intent().setClassName("CallScreen", "CallScreen");
	
	/**
	 * Zero means unset. getMode reads it as 3, and the receiver and setAccessibilityActive only
	 * act in mode 3.
	 */
	public int mode = 0;
	/**
	 * The intent last seen by pkgChangeReceiver. It is compared with filterEquals so that only
	 * actual changes are reported.
	 */
	public Intent lastIntent = null;
	/**
	 * While true, changes still update lastIntent but are not reported. After the flag clears, a
	 * package seen during suppression counts as already reported.
	 */
	public boolean suppressed = false;
	public TelephonyManager telephonyManager = null;
	public AppOpsManager appOpsManager = null;
	
	// Called on when the current intent changes
	public abstract void onIntentChanged(Intent newIntent);
	
	// Called on any broadcast action
	public abstract void onAction(Intent intent, String tag);
	
	/**
	 * This is false on a thread with no looper at all, because myLooper returns null there.
	 */
	public static boolean isMainThread()
	{
		return Looper.myLooper() != null
			&& Looper.myLooper() == Looper.getMainLooper();
	}
	
	public final void setAccessibilityActive(boolean b)
	{
		if(b)
		{
			if(getMode() == 3)
			{
				// The receiver is unregistered before it is registered so that repeated calls with
				// true leave one registration instead of stacking duplicates.
				LocalBroadcastManager ah = LocalBroadcastManager.getInstance(this);
				if(ah != null)
				{
					ah.unregisterReceiver(pkgChangeReceiver);
					ah.registerReceiver(pkgChangeReceiver, pkgChangeFilter);
				}

				// Each edit is committed on its own and synchronously, so both values are on disk
				// before the method returns.
				SharedPreferences sp = getSharedPreferences("accserv", Context.MODE_PRIVATE);
				sp.edit().putBoolean("active", true).commit();
				sp.edit().putLong("request",
					System.currentTimeMillis()).commit();
			}
		}
		else
		{
			if(getMode() == 3)
			{
				getSharedPreferences("accserv", Context.MODE_PRIVATE).edit().putBoolean("active", false).commit();
				LocalBroadcastManager ah = LocalBroadcastManager.getInstance(this);
				if(ah != null)
				{
					ah.unregisterReceiver(pkgChangeReceiver);
				}
			}
		}
	}
	
	public final int getMode()
	{
		return (mode == 0 ? 3 : mode);
	}
	
	// Permission check:
	public final boolean hasUsageStatsPermission()
	{
		// Check AppOps if the app has permission to use usage stats
		if(appOpsManager == null)
		{
			// The AppOps service is looked up lazily and kept, and a failed lookup is retried on
			// the next call.
			appOpsManager =
				(AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
		}

		if(appOpsManager == null) { return false; }

		// Only MODE_ALLOWED counts. Any other result of the op check, such as a default or ignored
		// mode, returns false.
		return (appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
			android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED);
	}
	
	public final IntentFilter pkgChangeFilter = new IntentFilter("com.x0.welralio.frepsecond.action.PKGCHANGED");
	public final BroadcastReceiver pkgChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The filter already limits this action, but the guard also rejects a null intent or a
			// null action.
			if(intent == null || intent.getAction() == null
				|| !intent.getAction().equals("com.x0.welralio.frepsecond.action.PKGCHANGED"))
			{
				return;
			}

			if(getMode() != 3) { return; }

			String pkgname = intent.getStringExtra("pkgname");
			if(pkgname == null) { return; }
			
			int ics = 0;
			Intent newIntent = null;

			// A package listed in vendingPackages maps to the shared playStoreIntent. Any other
			// package gets a new intent with that package and an empty class name.
			for(ics = 0; ics < vendingPackages.length; ics++)
			{
				if(pkgname.equals(vendingPackages[ics]))
				{
					newIntent = playStoreIntent;
					break;
				}
			}
			
			if(newIntent == null)
			{
				newIntent = new Intent().setClassName(pkgname, "");
			}
			
			// For example, two broadcasts in a row with the same pkgname produce filter-equal
			// intents, so onIntentChanged runs only for the first one.
			if(!suppressed && (newIntent != null || lastIntent != null))
			{
				if(newIntent == null) { onIntentChanged(null); }
				else if(lastIntent == null) { onIntentChanged(newIntent); }
				else if(!lastIntent.filterEquals(newIntent)) { onIntentChanged(newIntent); }
			}
			lastIntent = newIntent;
		}
	};

	public UsageStatsManager usageStatsManager = null;
	public long lastUsageTime = 0;
	public long lastQueryTime = 0;
	public UsageEvents.Event lastUsageEvent = null;
		
	@Override
	public void onDestroy()
	{
		setAccessibilityActive(false);
		// unregisterReceiver throws IllegalArgumentException if this receiver was never
		// registered, and that exception is ignored here so destruction still finishes.
		try { unregisterReceiver(actionReceiver); }
		catch(IllegalArgumentException iae) { }
		super.onDestroy();
	}
	
	// Maps a received broadcast action to its tag
	public final BroadcastReceiver actionReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// The action is matched against a fixed list. Any action not in the list, including
			// unknown custom ones, is tagged "RECV".
			String action = intent.getAction();
			String tag;
			if(action.equals(Intent.ACTION_HEADSET_PLUG))
				{ tag = "RECVHEAD"; }
			else if(action.equals(Intent.ACTION_LOCALE_CHANGED))
				{ tag = "RECVLOCL"; }
			else if(action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
				{ tag = "RECVAIPL"; }
			else if(action.equals(Intent.ACTION_DOCK_EVENT))
				{ tag = "RECVDOCK"; }
			else if(action.equals(Intent.ACTION_SCREEN_OFF))
				{ tag = "SCRNOFF"; }
			else if(action.equals(Intent.ACTION_CONFIGURATION_CHANGED))
				{ tag = "RECVCFG"; }
			else if(action.equals(Intent.ACTION_SCREEN_ON))
				{ tag = "SCRNON"; }
			else if(action.equals(Intent.ACTION_MEDIA_BUTTON))
				{ tag = "MEDIABT"; }
			else if(action.equals(Intent.ACTION_CAMERA_BUTTON))
				{ tag = "CAMERAB"; }
			else if(action.equals("com.x0.welralio.frep.action.NOTIFICATION"))
				{ tag = "RECVSELF"; }
			else if(action.equals("com.x0.welralio.frepsecond.action.SILENTNOTIF"))
				{ tag = "RECVSEL2"; }
			else if(action.equals("com.x0.welralio.frep.action.PROTECTCLASS"))
				{ tag = "RECVSTOP"; }
			else if(action.equals("com.x0.welralio.frepsecond.action.MANAGECURRENT"))
				{ tag = "RECVMANG"; }
			else if(action.equals("com.x0.welralio.frepsecond.action.EDITCURRENT"))
				{ tag = "RECVEDIT"; }
			else if(action.equals("com.x0.welralio.frepsecond.action.SWITCHAUTO"))
				{ tag = "RECVSWCH"; }
			else
				{ tag = "RECV"; }
			
			onAction(intent, tag);
		}
	};
}
