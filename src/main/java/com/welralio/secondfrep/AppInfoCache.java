package com.welralio.secondfrep;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.icu.text.Collator;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Caches app icons and labels by key. Lookups run off the calling thread, and listeners are told
 * about changes on the handler's thread afterwards.
 */
public final class AppInfoCache
{
	public final HashMap<String, Drawable> iconCache;
	public final HashMap<String, CharSequence> labelCache;
	public final HashSet<String> pendingKeys;
	public final HashSet<String> loadingKeys;
	public final HashSet<FingerListener> listeners;
	public final Context context;
	public final Handler handler;
	public Thread loaderThread;
	public volatile boolean loading;
	
	public AppInfoCache(Context c)
	{
		// Use the application context -- it's valid for the entire
		// lifetime of the process so we only need one.
		context = c.getApplicationContext();
		// The handler binds to the looper of the thread that builds this cache, so listener
		// callbacks run on that thread.
		handler = new Handler();
		loaderThread = null;
		iconCache = new HashMap<>();
		labelCache = new HashMap<>();
		pendingKeys = new HashSet<>();
		loadingKeys = new HashSet<>();
		listeners = new HashSet<>();
	}

	/**
	 * The key is act + "@" + pkg, with a null part left empty. For example ("Main", "com.a") gives
	 * "Main@com.a" and (null, null) gives "@".
	 */
	public static String makeKey(String act, String pkg)
	{
		String key = "@";
		if(act != null) { key = act + "@"; }
		if(pkg != null) { key = key + pkg; }
		return key;
	}
	
	/**
	 * Returns "" for a null key, a key with no separator, or a separator at index 0 (empty
	 * activity).
	 */
	public static String getActivityOf(String key)
	{
		if(key == null) { return ""; }
		int sep = key.indexOf("@");
		if(sep <= 0) { return ""; }
		return key.substring(0, sep);
	}
	
	/**
	 * Returns "" for a null key, a key with no separator, or nothing after the separator.
	 */
	public static String getPackageOf(String key)
	{
		if(key == null) { return ""; }
		int sep = key.indexOf("@");
		if(sep < 0 || sep + 1 == key.length()) { return ""; }
		return key.substring(sep + 1);
	}
	
	public static String getDummyLabel(String pkg)
	{
		if(!isDummyPackage(pkg)) { return ""; }
		// 9 is the length of "DUMMYPKG.", so "DUMMYPKG.x" gets the label "*x".
		return "*" + pkg.substring(9);
	}

	public static boolean isDummyPackage(String pkg)
	{
		return pkg != null && pkg.length() > 0 && pkg.startsWith("DUMMYPKG.");
	}
	
	// Returns "true" if the key was newly queued for loading.
	public final boolean addPending(String key)
	{
		// A key whose label entry exists, even one holding null, is never queued again, because
		// containsKey checks presence and not the value.
		synchronized(labelCache)
		{
			if(labelCache.containsKey(key)) { return false; }
		}
		
		synchronized(pendingKeys)
		{
			return pendingKeys.add(key);
		}
	}
	
	public final Drawable getIcon(String key)
	{
		Drawable icon;
		synchronized(iconCache) { icon = iconCache.get(key); }
		if(icon == null)
		{
			// Not cached yet: queue the key so it gets loaded later.
			synchronized(pendingKeys)
			{
				pendingKeys.add(key);
			}
		}
		return icon;
	}
	
	// Looks up this cache first, then falls back to the other cache.
	public final CharSequence getLabel(AppInfoCache other, String key)
	{
		// With no other cache this behaves like getCachedLabel and queues misses in this cache.
		if(other == null)
		{
			return getCachedLabel(key);
		}
		
		// A miss here does not queue the key in this cache. Only the other cache queues it.
		CharSequence cs;
		synchronized(labelCache) { cs = labelCache.get(key); }
		if(cs != null) { return cs; }
		
		return other.getCachedLabel(key);
	}
	
	public final CharSequence getCachedLabel(String key)
	{
		CharSequence cs;
		synchronized(labelCache) { cs = labelCache.get(key); }
		if(cs == null)
		{
			// Not cached yet: queue the key so it gets loaded later.
			synchronized(pendingKeys)
			{
				pendingKeys.add(key);
			}
		}
		return cs;
	}

	public final boolean hasPending()
	{
		return !pendingKeys.isEmpty();
	}

	public final void removeListener(FingerListener fl, boolean modify)
	{
		listeners.remove(fl);
		if(modify) { handler.post(new ActionRunnable(this, 2)); }
	}

	public final void sortByLabel(ArrayList<String> list, AppInfoCache other, Collator col)
	{
		// Null, empty and single-element lists are left unchanged.
		if(list == null || list.size() <= 1) { return; }
		
		ArrayList<Pair<String, String> > keys = new ArrayList<>(list.size());
		int ics = list.size();
		for(int i = 0; i < ics; i++)
		{
			String channame = list.get(i);
			CharSequence label = getLabel(other, channame);
			// Labels not loaded yet sort as empty strings.
			if(label == null) { label = ""; }
			
			keys.add(new Pair<>(channame, label.toString()));
		}
		
		Collections.sort(keys, new LabelComparator(col));
		
		// The list is rewritten in place, so every holder of the same list sees the new order.
		list.clear();
		ics = keys.size();
		for(int i = 0; i < ics; i++)
		{
			list.add(keys.get(i).first);
		}
	}

	// Load icons and labels, in the current thread
	public final void loadNow()
	{
		// The loading flag is checked and set without a lock, so this relies on a single calling
		// thread.
		if(loading) { return; } // do not double load
		loading = true;

		synchronized(pendingKeys)
		{
			loadingKeys.clear();
			loadingKeys.addAll(pendingKeys);
			pendingKeys.clear();
		}

		loaderTask.run();
	}

	public final boolean startLoading()
	{
		// Returns true while a load is already running, so callers can wait for the listener
		// callback.
		if(pendingKeys.size() <= 0) { return false; }
		if(loading) { return true; }
			
		loading = true;
		synchronized(pendingKeys)
		{
			loadingKeys.clear();
			loadingKeys.addAll(pendingKeys);
			pendingKeys.clear();
		}
		
		loaderThread = new Thread(null, loaderTask, "initAppInfo");
		loaderThread.start();

		return true;
	}

	public final Runnable loaderTask = new Runnable()
	{
		public final void run()
		{
			PackageManager pm = context.getPackageManager();
			Drawable icon;
			CharSequence label;
			for(String key : loadingKeys)
			{
				// Keys already in iconCache, even with a null icon, are skipped, so failed lookups
				// are not retried.
				if(iconCache.containsKey(key)) { continue; }

				icon = null;
				label = null;

				int sep = key.indexOf("@");

				// This is an empty statement. Keys without a separator go on with a null icon and
				// label and are cached that way.
				if(sep < 0 || sep >= key.length());
				else try
				{
					String pkg = key.substring(sep + 1);
					String act = key.substring(0, sep);

					if(isDummyPackage(pkg))
					{
						label = getDummyLabel(pkg);
					}
					else if(act == null || act.length() <= 0)
					{
						ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
						icon = pm.getApplicationIcon(info);
						label = pm.getApplicationLabel(info);
					}
					else
					{
						ComponentName cpn = new ComponentName(pkg, act);
						PackageItemInfo info = pm.getActivityInfo(cpn, 0);
						icon = info.loadIcon(pm);
						label = info.loadLabel(pm);
					}
				}
				catch(PackageManager.NameNotFoundException nnfe)
				{
					// Do nothing! The icon and label will be null
				}

				// Runs only on API 26 and later. The drawable is drawn at its intrinsic size into
				// an ARGB_8888 bitmap.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon != null
					&& icon instanceof AdaptiveIconDrawable)
				{
					// Render the icon into a plain bitmap.
					Bitmap bmp = Bitmap.createBitmap(icon.getIntrinsicWidth(),
						icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bmp);
					icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					icon.draw(canvas);
					icon = new BitmapDrawable(null, bmp);
				}

				synchronized(iconCache) { iconCache.put(key, icon); }
				synchronized(labelCache) { labelCache.put(key, label); } // label can be null.
			}
			// loading is cleared before posting, so the scheduler can start another round for keys
			// queued during this load.
			loadingKeys.clear();
			loading = false;

			// Notify listeners on the handler thread
			if(handler != null) { handler.post(scheduler); }
		}
	};
	
	public final Runnable scheduler = new Runnable()
	{
		public final void run()
		{
			// Listeners run first. Then keys queued during the last load start a new background
			// load.
			for(FingerListener fl : listeners) { fl.onAppInfoChanged(); }

			// Schedule reloading
			if(loading) { return; } // do not double load

			synchronized(pendingKeys)
			{
				if(pendingKeys.size() <= 0) { return; }

				// Copy from pendingKeys
				for(String s : pendingKeys)
				{
					// Skip keys that are already cached
					synchronized(iconCache)
					{
						if(iconCache.containsKey(s)) { continue; }
					}

					loadingKeys.add(s);
				}
				pendingKeys.clear();
				
				// Nothing new to load when every pending key was already cached.
				if(loadingKeys.size() <= 0) { return; }
				
				loading = true;
					
				// Start loading
				loaderThread = new Thread(null, loaderTask, "initAppInfo");
				loaderThread.start();
			}
		}
	};
}
