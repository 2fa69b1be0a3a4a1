/*
 * Holds the app's settings as process-wide static fields grouped into nested classes, one class
 * per settings area, backed by the private "frep2config" SharedPreferences store. Each group's
 * load method reads every key it owns when given a null key, or just one key when called with the
 * name of a changed preference. In that single-key case it returns a flag telling the caller that
 * dependent state needs refreshing. initDefaults seeds the store from the fields' initial values,
 * which must therefore still hold their defaults when it runs. Other helpers derive values from
 * the fields, pick writable storage folders and build unique names.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class Settings2 {

	/**
	 * Returns null for a null context. With load set, the seven groups are refreshed with a null
	 * key, so every field is re-read from the store. With load clear, the preferences are only
	 * opened, which lets callers such as PanelSettings.getTrigger read one value without touching
	 * any field.
	 */
	public static SharedPreferences getConfigPrefs(Context ct, boolean load) {
		if(null == ct) {
			return(null);
		}
		SharedPreferences prefs = ct.getSharedPreferences("frep2config", Context.MODE_PRIVATE);
		if(null != prefs && load) {
			// RootSettings.loadRoot has no null check of its own, so the non-null test above is
			// what makes this call safe.
			RootSettings.loadRoot(prefs, null);
			ScreenshotSettings.loadScreenshot(prefs, null);
			PanelSettings.loadPanel(prefs, null);
			ProtectAppSettings.loadProtectApps(prefs, null);
			NotifSettings.loadNotif(prefs, null);
			RecordSettings.loadRecord(prefs, null);
			SystemSettings.loadSystem(prefs, null);
		}
		return(prefs);
	}
	public static final class NotifSettings {
		/**
		 * Field defaults below are also the values initDefaults writes on first run, so changing
		 * one changes both the fallback and the stored seed.
		 */
		public static int recProcess = 3;
		/**
		 * Treated as a bit set: hasFlag reports whether any of the bits passed in are set here.
		 * With the default 31 (binary 11111), every flag in the low five bits tests true.
		 */
		public static int playProcess = 31;
		/**
		 * Bit set read by isSilentFor. Bit 0x01 covers ordinary entries, 0x02 covers entries
		 * carrying flag 0x2000000, and 0x04 covers remote entries. A set bit makes that kind not
		 * silent.
		 */
		public static int silentType = 0;
		/**
		 * Bit set: 0x01 is tested by isCancelOnFirst and 0x02 by isCancelOnSecond. The default 1
		 * turns on only the first.
		 */
		public static int cancelOn = 1;
		public static int barDelay = 0;
		public static int barIcon = 0;
		public static boolean showCurrentApp = false;
		public static int finish = 0;
		public static boolean isCancelOnFirst() {
			return(0 != (cancelOn & 0x01));
		}
		public static boolean isCancelOnSecond() {
			return(0 != (cancelOn & 0x02));
		}
		/**
		 * The cases are tried in order, so the remote check wins over the flag check. For example,
		 * with silentType 2 (binary 010), a remote entry returns true because bit 0x04 is clear,
		 * an entry with flag 0x2000000 returns false, and any other entry returns true. With
		 * silentType 0 every entry is silent. key must not be null.
		 */
		public static boolean isSilentFor(SearchEntry key) {
			return((key.isRemote() ?
				0 == (silentType & 0x04) :
				(0x2000000 == (key.flags & 0x2000000)) ? 
				0 == (silentType & 0x02) : 
				0 == (silentType & 0x01)));
		}
		public static boolean hasFlag(int flag) {
			return(0 != (playProcess & flag));
		}
		/**
		 * Int keys here are stored as strings by initDefaults, so they are read through
		 * FileUtils.getIntPref with the current field as the third argument. Only the boolean goes
		 * through getBoolean.
		 */
		public static void loadNotif(SharedPreferences prefs, String key) {
			if(null == prefs) {
				return;
			}
			if(null == key || "notif_recprocess".equals(key))
				recProcess = FileUtils.getIntPref(prefs, "notif_recprocess", recProcess);
			if(null == key || "notif_playprocess".equals(key))
				playProcess = FileUtils.getIntPref(prefs, "notif_playprocess", playProcess);
			if(null == key || "notif_silenttype".equals(key))
				silentType = FileUtils.getIntPref(prefs, "notif_silenttype", silentType);
			if(null == key || "notif_cancelon".equals(key))
				cancelOn = FileUtils.getIntPref(prefs, "notif_cancelon", cancelOn);
			if(null == key || "notif_bardelay".equals(key))
				barDelay = FileUtils.getIntPref(prefs, "notif_bardelay", barDelay);
			if(null == key || "notif_baricon".equals(key))
				barIcon = FileUtils.getIntPref(prefs, "notif_baricon", barIcon);
			if(null == key || "notif_showcurrentapp".equals(key))
				showCurrentApp = prefs.getBoolean("notif_showcurrentapp", showCurrentApp);
			if(null == key || "notif_finish".equals(key))
				finish = FileUtils.getIntPref(prefs, "notif_finish", finish);
		}
	}
	public static final class ProtectAppSettings {
		/**
		 * When true, the list names apps that match. When false, the list names exceptions and
		 * every other app matches. See matchesProtectApp.
		 */
		public static boolean protectPolicy = true;
		/**
		 * Null until the first load or save. Afterwards it is a list that may be empty, which
		 * matchesProtectApp treats the same as null.
		 */
		public static ArrayList<String> protectApps = null;
		public static final String[] defaultProtectApps = new String[] {
			"@com.android.vending",
			"CallScreen@CallScreen",
		};
		/**
		 * Returns protectPolicy on the first non-empty entry that app ends with, and its negation
		 * otherwise. The suffix test means an entry "ng" matches "vending". Example: with policy
		 * true and entries ["", "Screen"], app "MyScreen" skips the empty entry, matches "Screen"
		 * and returns true. app must be non-null whenever the list has entries.
		 */
		public static boolean matchesProtectApp(String app) {
			if(protectApps == null) {
				return(!protectPolicy);
			}
			for(String name : protectApps) {
				if(name != null && name.length() > 0 && app.endsWith(name)) {
					return(protectPolicy);
				}
			}
			return(!protectPolicy);
		}
		/**
		 * Rebuilds the in-memory list in the order given and joins the names with "/" as the
		 * separator, so a name must not itself contain "/". Example: ["a","b"] is stored as "a/b".
		 * commit writes synchronously, so the value is on disk when this returns.
		 */
		public static void saveProtectApps(SharedPreferences prefs, ArrayList<String> apps, Boolean policy) {
			if(null == prefs) {
				return;
			}
			protectPolicy = policy;
			String all = "";
			if(apps != null) {
				StringBuffer buf = new StringBuffer("");
				int count = apps.size();
				protectApps = new ArrayList<String>();
				if(count > 0) {
					String name = apps.get(0);
					protectApps.add(name);
					buf.append(name);
				}
				for(int i = 1; i < count; i++) {
					String name = apps.get(i);
					protectApps.add(name);
					buf.append("/");
					buf.append(name);
				}
				all = buf.toString();
			}
			// The "EMPTY" marker lets loadProtectApps tell a list the user cleared from a store
			// that never held the key. The second case gets defaultProtectApps instead.
			if(all.length() <= 0) {
				all = "EMPTY";
			}
			prefs.edit()
				.putString("protectapp", all)
				.putBoolean("protectpolicy", protectPolicy)
				.commit();
		}
		public static void loadProtectApps(SharedPreferences prefs, String key) {
			if(null == prefs) {
				return;
			}
			// The list and the policy are reloaded together because a change to either key affects
			// the result of matchesProtectApp.
			if(null == key 
				|| "protectapp".equals(key) 
				|| "protectpolicy".equals(key) ) { 
				protectPolicy = prefs.getBoolean("protectpolicy", protectPolicy);
				String all = prefs.getString("protectapp", null);
				// A fresh list replaces the old one, so a reload never appends to stale entries.
				protectApps = new ArrayList<String>();
				if(null == all) {
					for(String name : defaultProtectApps) {
						protectApps.add(name.trim());
					}
				} else if(!all.equals("EMPTY")) {
					// Splitting "a/ b//c" gives "a", " b", "" and "c". After trimming and dropping
					// empties the list is [a, b, c].
					String[] names = all.split("/");
					if(null != names) {
						for(String name : names) {
							if(null == name) {
								continue;
							}
							name = name.trim();
							if(name.length() > 0) {
								protectApps.add(name);
							}
						}
					}
				}
			}
		}
	}
	public static final class RootSettings {
		public static int rootMode = 0; 
		public static int isRooted = -1;
		/** Where SocketClient finds the root server, which listens on this machine. */
		public static String serverHost = "127.0.0.1";
		/**
		 * Read with getInt rather than FileUtils.getIntPref. A stored value for this key must
		 * therefore be an int, not a string.
		 */
		public static int serverPort = 6221;
		/**
		 * Unlike the other loaders, this one does not test prefs for null, so callers must pass a
		 * non-null store. rootserverhost falls back to the current serverHost when absent.
		 */
		public static void loadRoot(SharedPreferences prefs, String key) {
			if(null == key || "isrooted".equals(key)) {
				isRooted = prefs.getInt("isrooted", isRooted);
			}
			if(null == key || "rootmode".equals(key)) {
				rootMode = prefs.getInt("rootmode", rootMode);
			}
			if(null == key || "rootserverhost".equals(key)) {
				serverHost = prefs.getString("rootserverhost", serverHost);
			}
			if(null == key || "rootserverport".equals(key)) {
				serverPort = prefs.getInt("rootserverport", serverPort);
			}
		}
	}
	public static final class ScreenshotSettings {
		public static int largeScreenshot = 1;
		public static boolean saveShotInScene = false;
		/**
		 * Selector read by getBaseDelay and getFirstDelay. Values outside their case lists fall to
		 * each switch's default.
		 */
		public static int firstDelayInScene = 0;
		/**
		 * Bit set: bit 1 applies when picture mode is primary and bit 2 otherwise, per
		 * isAcquireViewMode. The default 1 enables only the first.
		 */
		public static int acquireView = 1;
		public static int screenOnNoDebug = 1;
		public static int nodebugCacheExt = 1;
		public static int screenshotMethod = 0;
		public static boolean takeShotOnRecord = true;
		/**
		 * Only the value 1 changes behavior: shouldRotate then answers false for non-rotatable
		 * targets.
		 */
		public static int rotation = 0;
		public static int place = 0;
		public static boolean retry = false;
		public static int apiVideo = 2;
		public static int apiAliquot = 16;
		public static int apiBufGap = -1;
		public static int apiFps = 4;
		public static int apiRate = 15;
		public static int apiIframe = 4;
		public static int apiTouchMs = 100;
		public static boolean apiKeepCache = false;
		public static boolean apiSyncFrame = false;
		public static boolean apiBgra = false;
		public static boolean apiSkipAlpha = false;
		public static String lastShotDir = "";
		/**
		 * May list several file names separated by tabs. getLastShot uses at most four of them, in
		 * order.
		 */
		public static String lastShotFile = "";
		public static long lastShotMs = 0;
		/**
		 * Returns true for any rotatable target. For a non-rotatable one it returns false only
		 * when rotation is 1, so every other rotation setting answers true.
		 */
		public static boolean shouldRotate(boolean rotatable) {
			if(rotatable) {
				return(true);
			} else if(rotation == 1) {
				return(false);
			} else {
				return(true);
			}
		}
		/**
		 * The default branch sits mid-switch but still catches every value not listed, including 0
		 * and 4, giving 300 ms. Example: firstDelayInScene 3 gives 250.
		 */
		public static long getBaseDelay() {
			long value = 0;
			switch(firstDelayInScene) {
			case 1: 
				value =   0; break;
			case 2: 
				value = 150; break;
			case 3: 
				value = 250; break;
			default:
				value = 300; break;
			case 5: 
				value = 400; break;
			case 6: 
				value = 500; break;
			}
			return(value);
		}
		/**
		 * The start value 300 is kept for case 3, which only breaks. For other unlisted values the
		 * default branch raises it to 500 on Android 9 (P) and older. With drop set, getBaseDelay
		 * is subtracted and the result is clamped at zero. Example: setting 4 gives 500 - 300 =
		 * 200. Setting 3 gives 300 - 250 = 50. Setting 0 on a newer release gives 300 - 300 = 0.
		 */
		public static long getFirstDelay(boolean drop) {
			long value = 300;
			switch(firstDelayInScene) {
			case 1: 
				value =    0; break;
			case 2: 
				value =  150; break;
			case 3: 
				break;
			case 4: 
				value =  500; break;
			case 5: 
				value =  750; break;
			case 6: 
				value = 1000; break;
			default:
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
					value = 500;
				}
				break;
			}
			if(drop) {
				value -= getBaseDelay();
			}
			return(Math.max(0, value));
		}
		public static boolean isAcquireViewMode(boolean pictureModePrimary) {
			if(pictureModePrimary) {
				return(0 != (ScreenshotSettings.acquireView & 1));
			}
			return(0 != (ScreenshotSettings.acquireView & 2));
		}
		/**
		 * The returned flag is true only for a single-key call that touched screenshot_method,
		 * takeshot_onrecord or screenshot_place. A full load always returns false, even though
		 * those keys were read.
		 */
		public static boolean loadScreenshot(SharedPreferences prefs, String key) {
			if(null == prefs) {
				return(false);
			}
			boolean common = false;
			if(null == key || "largescreenshot".equals(key))
				largeScreenshot = FileUtils.getIntPref(prefs, "largescreenshot", largeScreenshot);
			if(null == key || "saveshot_inscene".equals(key))
				saveShotInScene = prefs.getBoolean("saveshot_inscene", saveShotInScene);
			if(null == key || "firstdelay_inscene".equals(key))
				firstDelayInScene = FileUtils.getIntPref(prefs, "firstdelay_inscene", firstDelayInScene);
			if(null == key || "screenshot_acquireview".equals(key))
				acquireView = FileUtils.getIntPref(prefs, "screenshot_acquireview", acquireView);
			if(null == key || "screenshot_onnodebug".equals(key))
				screenOnNoDebug = FileUtils.getIntPref(prefs, "screenshot_onnodebug", screenOnNoDebug);
			if(null == key || "screenshot_nodebugcacheext".equals(key))
				nodebugCacheExt = FileUtils.getIntPref(prefs, "screenshot_nodebugcacheext", nodebugCacheExt);
			if(null == key || "screenshot_method".equals(key)) {
				screenshotMethod = FileUtils.getIntPref(prefs, "screenshot_method", screenshotMethod);
				common = true;
			}
			if(null == key || "takeshot_onrecord".equals(key)) {
				takeShotOnRecord = prefs.getBoolean("takeshot_onrecord", takeShotOnRecord);
				common = true;
			}
			if(null == key || "screenshot_rotation".equals(key))
				rotation = FileUtils.getIntPref(prefs, "screenshot_rotation", rotation);
			if(null == key || "screenshot_place".equals(key)) {
				place = FileUtils.getIntPref(prefs, "screenshot_place", place);
				common = true;
			}
			if(null == key || "screenshot_retry".equals(key))
				retry = prefs.getBoolean("screenshot_retry", retry);
			if(null == key || "screenapi_video".equals(key))
				apiVideo = FileUtils.getIntPref(prefs, "screenapi_video", apiVideo);
			if(null == key || "screenapi_aliquot".equals(key))
				apiAliquot = FileUtils.getIntPref(prefs, "screenapi_aliquot", apiAliquot);
			if(null == key || "screenapi_bufgap".equals(key))
				apiBufGap = FileUtils.getIntPref(prefs, "screenapi_bufgap", apiBufGap);
			if(null == key || "screenapi_fps".equals(key))
				apiFps = FileUtils.getIntPref(prefs, "screenapi_fps", apiFps);
			if(null == key || "screenapi_rate".equals(key))
				apiRate = FileUtils.getIntPref(prefs, "screenapi_rate", apiRate);
			if(null == key || "screenapi_iframe".equals(key))
				apiIframe = FileUtils.getIntPref(prefs, "screenapi_iframe", apiIframe);
			if(null == key || "screenapi_touchms".equals(key))
				apiTouchMs = FileUtils.getIntPref(prefs, "screenapi_touchms", apiTouchMs);
			if(null == key || "screenapi_keepcache".equals(key))
				apiKeepCache = prefs.getBoolean("screenapi_keepcache", apiKeepCache);
			if(null == key || "screenapi_syncframe".equals(key))
				apiSyncFrame = prefs.getBoolean("screenapi_syncframe", apiSyncFrame);
			if(null == key || "screenapi_bgra".equals(key))
				apiBgra = prefs.getBoolean("screenapi_bgra", apiBgra);
			if(null == key || "screenapi_skipalpha".equals(key))
				apiSkipAlpha = prefs.getBoolean("screenapi_skipalpha", apiSkipAlpha);
			if(null == key || "lastshot_ms".equals(key))
				lastShotMs = prefs.getLong("lastshot_ms", lastShotMs);
			if(null == key || "lastshot_dir".equals(key))
				lastShotDir = prefs.getString("lastshot_dir", lastShotDir);
			if(null == key || "lastshot_file".equals(key))
				lastShotFile = prefs.getString("lastshot_file", lastShotFile);
			// Callers loading everything at once get false, so a full reload never reports a
			// common-setting change.
			return(null == key ? false : common);
		}
		/**
		 * Returns null when there is no context, no stored file name, or a last-shot folder that
		 * is empty or fails StorageEntry.parse. Otherwise it returns the first name that
		 * StorageEntry.getChild resolves under that folder.
		 */
		public static StorageEntry getLastShot(Context ct) {
			if(null == ct || null == ScreenshotSettings.lastShotFile || ScreenshotSettings.lastShotFile.length() <= 0) {
				return(null);
			}
			StorageEntry dirEntry = (null != ScreenshotSettings.lastShotDir && ScreenshotSettings.lastShotDir.length() > 0) ?
				StorageEntry.parse(ScreenshotSettings.lastShotDir) : null;
			if(null == dirEntry) {
				return(null);
			}
			// The limit of 4 caps the split at four parts; any further tabs stay inside the fourth
			// name. Example: "a\tb" is tried as "a" first, then "b".
			String[] files = (null != ScreenshotSettings.lastShotFile && ScreenshotSettings.lastShotFile.length() > 0) ?
				ScreenshotSettings.lastShotFile.split("\t", 4) : null;
			if(null == files || 0 >= files.length) {
				return(null);
			}
			for(String fileName : files) {
				StorageEntry shotEntry = StorageEntry.getChild(ct, dirEntry, fileName);
				if(null != shotEntry) {
					return(shotEntry);
				}
			}
			return(null);
		}
	}
	public static final class PanelSettings {
		public static int scale = 10;
		public static int textSp = 14;
		/**
		 * loadPanel keeps this at or below textSp when the textmin key is processed.
		 */
		public static int textMin = 12;
		public static int alpha = 128;
		public static int simpleRecord = 0;
		public static int preciseRecord = 0;
		public static int trigger = 2;
		public static int screenshot = 0;
		public static boolean editPage = true;
		public static int resumeSeq = 2;
		/**
		 * Bit set read by isShowAllowed and isReplaceShotEnabled. The default 5 (binary 101) sets
		 * bits 1 and 4.
		 */
		public static int replaceShot = 5;
		public static int topLongTap = 3;
		public static String longTapOrder = "1,2,3,4";
		/**
		 * Selector for compareOrder: 1 reverses the order, 2 and 3 force a fixed result, and any
		 * other value uses natural order.
		 */
		public static int flickDir = 0;
		public static int flickSen = 48;
		public static boolean oshinagaki = true;
		public static boolean autoShow = true;
		public static int afterShortcut = 0;
		public static boolean countdown = true;
		public static int countColor = Color.rgb(255, 179, 0);
		public static int countSec = 0;
		public static int tagColor = -2614432;
		public static int fullMesh = 4;
		public static int fullBgAlpha = 128;
		public static boolean autoFold = true;
		public static int avoidImage = 1;
		/**
		 * Cached pixel size from getPanelSize. Zero means not yet computed, and loadPanel resets
		 * it when flickSen changes.
		 */
		public static int computedSize = 0;
		public static int screenWait = 0;
		/**
		 * Never returns 0: equal values compare as -1 in natural order and 1 when reversed.
		 * Example: v1=5, v2=3 gives 1 with flickDir 0 and -1 with flickDir 1. flickDir 2 always
		 * gives 1 and flickDir 3 always gives -1, whatever the inputs.
		 */
		public static int compareOrder(int v1, int v2) {
			switch(flickDir) {
			case 2:
				return(1);
			case 3:
				return(-1);
			default:
				return((v1 > v2 ? 1 : -1) * (flickDir == 1 ? -1 : 1));
			}
		}
		/**
		 * Returns true only for a single-key call on one of the appearance keys (tag color, scale,
		 * text sizes, alpha, mesh, background alpha). That tells the caller a preview needs
		 * redrawing. A full load returns false.
		 */
		public static boolean loadPanel(SharedPreferences prefs, String key) {
			if(null == prefs) {
				return(false);
			}
			boolean preview = false;
			if(null == key || "appearance_tagcolor".equals(key)) { tagColor = prefs.getInt("appearance_tagcolor", tagColor); preview = true; }
			if(null == key || "panel_countcolor".equals(key)) countColor = prefs.getInt("panel_countcolor", countColor);
			// Keys put with putInt in initDefaults are read with getInt here. Keys stored as
			// strings use FileUtils.getIntPref. A key must be read the way it was written, since
			// SharedPreferences typed getters throw when the stored type differs.
			if(null == key || "panel_scale".equals(key)) { scale = prefs.getInt("panel_scale", scale); preview = true; }
			if(null == key || "panel_textsp".equals(key)) { textSp = prefs.getInt("panel_textsp", textSp); preview = true; }
			if(null == key || "panel_textmin".equals(key)) {
				textMin = prefs.getInt("panel_textmin", textMin); 
				// On a full load textSp has already been read on the line above, so the clamp
				// compares against the new size. Example: textSp 10 and stored textmin 12 leave
				// textMin at 10.
				if(textSp < textMin) { textMin = textSp; }
				preview = true;
			}
			if(null == key || "panel_alpha".equals(key)) { alpha = prefs.getInt("panel_alpha", alpha); preview = true; }
			if(null == key || "overlay_fullmesh".equals(key)) { fullMesh = prefs.getInt("overlay_fullmesh", fullMesh); preview = true; }
			if(null == key || "overlay_fullbgalpha".equals(key)) { fullBgAlpha = FileUtils.getIntPref(prefs, "overlay_fullbgalpha", fullBgAlpha); preview = true; }
			if(null == key || "panel_autofold".equals(key))
				autoFold = prefs.getBoolean("panel_autofold", autoFold);
			if(null == key || "panel_simple_record".equals(key))
				simpleRecord = FileUtils.getIntPref(prefs, "panel_simple_record", simpleRecord);
			if(null == key || "panel_precise_record".equals(key))
				preciseRecord = FileUtils.getIntPref(prefs, "panel_precise_record", preciseRecord);
			if(null == key || "panel_resumeseq".equals(key))
				resumeSeq = FileUtils.getIntPref(prefs, "panel_resumeseq", resumeSeq);
			if(null == key || "panel_trigger".equals(key))
				trigger = FileUtils.getIntPref(prefs, "panel_trigger", trigger);
			if(null == key || "panel_screenshot".equals(key))
				screenshot = FileUtils.getIntPref(prefs, "panel_screenshot", screenshot);
			if(null == key || "panel_editpage".equals(key))
				editPage = prefs.getBoolean("panel_editpage", editPage);
			if(null == key || "panel_toplongtap".equals(key))
				topLongTap = FileUtils.getIntPref(prefs, "panel_toplongtap", topLongTap);
			if(null == key || "panel_longtaporder".equals(key))
				longTapOrder = prefs.getString("panel_longtaporder", longTapOrder);
			if(null == key || "panel_flickdir".equals(key))
				flickDir = FileUtils.getIntPref(prefs, "panel_flickdir", flickDir);
			if(null == key || "panel_flicksen".equals(key)) {
				flickSen = FileUtils.getIntPref(prefs, "panel_flicksen", flickSen);
				// Zeroing the cache makes the next getPanelSize call recompute from the new
				// sensitivity.
				computedSize = 0;
			}
			if(null == key || "panel_oshinagaki".equals(key))
				oshinagaki = prefs.getBoolean("panel_oshinagaki", oshinagaki);
			if(null == key || "panel_autoshow".equals(key))
				autoShow = prefs.getBoolean("panel_autoshow", autoShow);
			if(null == key || "panel_aftershortcut".equals(key))
				afterShortcut = FileUtils.getIntPref(prefs, "panel_aftershortcut", afterShortcut);
			if(null == key || "panel_avoidimage".equals(key))
				avoidImage = FileUtils.getIntPref(prefs, "panel_avoidimage", avoidImage);
			if(null == key || "panel_screenwait".equals(key))
				screenWait = FileUtils.getIntPref(prefs, "panel_screenwait", screenWait);
			if(null == key || "panel_countdown".equals(key))
				countdown = prefs.getBoolean("panel_countdown", countdown);
			if(null == key || "panel_countsec".equals(key))
				countSec = FileUtils.getIntPref(prefs, "panel_countsec", countSec);
			if(null == key || "panel_replaceshot".equals(key))
				replaceShot = FileUtils.getIntPref(prefs, "panel_replaceshot", replaceShot);
			return(null!=key && preview);
		}
		public static boolean isReplaceShotEnabled() {
			return (0 != (PanelSettings.replaceShot & 1));
		}
		/**
		 * The checks run in order and any one passing returns true. Example with replaceShot 5:
		 * replaceEnabled true returns true through bit 1. Otherwise an interceptable target fails
		 * because bit 2 is clear, and a non-interceptable one passes through bit 4.
		 */
		public static boolean isShowAllowed(boolean interceptable, boolean replaceEnabled) {
			if(replaceEnabled && 0 != (replaceShot & 1)) {
				return(true);
			}
			if(interceptable && 0 != (replaceShot & 2)) {
				return(true);
			}
			return(!interceptable && 0 != (replaceShot & 4));
		}
		public static boolean isResumeSeqOn() {
			return(0 != resumeSeq);
		}
		/**
		 * The first call fixes the size. A later call with another density returns the cached
		 * value until loadPanel clears it. Example: flickSen 48 at density 2.5 gives (int)120.0 =
		 * 120.
		 */
		public static int getPanelSize(float dens) {
			if(computedSize<=0) { computedSize = (int)(flickSen * dens); }
			return(computedSize);
		}
		/**
		 * The default scale 10 gives 100.
		 */
		public static int getScaledSize() {
			return(10 * scale);
		}
		/**
		 * The default alpha 128 gives 127.
		 */
		public static int getAlphaInverse() {
			return(255 - alpha);
		}
		/**
		 * Reads panel_trigger straight from the store, falling back to the static field, so it
		 * sees the saved value even when loadPanel has not yet run for that change. A null context
		 * yields 0.
		 */
		public static int getTrigger(Context context) {
			if(null == context) {
				return(0);
			}
			SharedPreferences sp = Settings2.getConfigPrefs(context, false);
			return(FileUtils.getIntPref(sp, "panel_trigger", PanelSettings.trigger));
		}
		/**
		 * Icons 1 to 15 map to drawables. Any other number returns 0, which Android uses for no
		 * resource.
		 */
		public static int getIconRes(int icon) {
			switch(icon) {
			case 1:
				return R.drawable.ic_panel_icon1;
			case 2:
				return R.drawable.ic_panel_icon2;
			case 3:
				return R.drawable.ic_panel_icon3;
			case 4:
				return R.drawable.ic_panel_icon4;
			case 5:
				return R.drawable.ic_panel_icon5;
			case 6:
				return R.drawable.ic_panel_icon6;
			case 7:
				return R.drawable.ic_panel_icon7;
			case 8:
				return R.drawable.ic_panel_icon8;
			case 9:
				return R.drawable.ic_panel_icon9;
			case 10:
				return R.drawable.ic_panel_icon10;
			case 11:
				return R.drawable.ic_panel_icon11;
			case 12:
				return R.drawable.ic_panel_icon12;
			case 13:
				return R.drawable.ic_panel_icon13;
			case 14:
				return R.drawable.ic_panel_icon14;
			case 15:
				return R.drawable.ic_panel_icon15;
			}
			return(0);
		}
	}
	public static final class RecordSettings {
		public static int continueRec = 0;
		public static int preciseInputGap = 3;
		public static int simpleContinueRec = 0;
		public static int simpleInputGap = 3;
		public static boolean interruptDefault = true;
		public static int interruptType = 1;
		public static boolean detectPush = true;
		public static boolean dupTid = true; 
		public static int resetMode = 0;
		public static int useHover = 0;
		public static int upByBtn = 0;
		public static int altFinish = 0;
		/**
		 * 1 forces clipboard use, 0 follows the Android version (10 / Q and later), and any other
		 * value disables it, per useClipboard.
		 */
		public static int clipboardMode = 0;
		public static int simpleLastStrokeMs = 20;
		public static boolean livePreview = true;
		public static int animPreview = 500;
		public static int countPreview = 16;
		public static boolean preciseProgImage = true;
		public static boolean simpleProgImage = true;
		public static int preciseOnSuccessImage = 500;
		public static int simpleOnSuccessImage = 500;
		public static boolean preciseEditSum = true;
		public static boolean simpleEditSum = true;
		public static boolean preciseGenSimple = true;
		/**
		 * 0 turns the feature off, 1 enables it on Android 15 (VANILLA_ICE_CREAM) and later, and
		 * any other value enables it everywhere.
		 */
		public static int cancel35 = 1;
		public static boolean simpleShowCursor = true;
		public static int cursorIcon = 0;
		public static int cursorAlpha = 192;
		public static int cursorTick = 0;
		public static int cursorHide = 3;
		public static boolean simpleCursorDrag = false;
		/**
		 * Fixed when the class initializes, so the default tracks the running API level (36 or
		 * higher gives 1). initDefaults stores that per-device value.
		 */
		public static int console36 = Build.VERSION.SDK_INT >= 36 ? 1 : 0;
		/**
		 * Both the console flag supplied by the caller and the simple-mode cursor setting must be
		 * true.
		 */
		public static boolean isCursorShowAllowed(boolean with36console) {
			return(with36console && simpleShowCursor);
		}
		public static boolean useClipboard() {
			return(1 == clipboardMode || (0 == clipboardMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q));
		}
		public static boolean isCancel35Enabled() {
			if(cancel35 == 0) {
				return(false);
			}
			if(cancel35 == 1) {
				return(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM);
			}
			return(true);
		}
		/**
		 * Numbers 1 to 11 map to their cursor drawables. 0 and every other value fall back to the
		 * default cursor, so a valid resource is always returned.
		 */
		public static int getIconResource(int icon) {
			switch(icon) {
			case 1:
				return R.drawable.ic_cursor1;
			case 2:
				return R.drawable.ic_cursor2;
			case 3:
				return R.drawable.ic_cursor3;
			case 4:
				return R.drawable.ic_cursor4;
			case 5:
				return R.drawable.ic_cursor5;
			case 6:
				return R.drawable.ic_cursor6;
			case 7:
				return R.drawable.ic_cursor7;
			case 8:
				return R.drawable.ic_cursor8;
			case 9:
				return R.drawable.ic_cursor9;
			case 10:
				return R.drawable.ic_cursor10;
			case 11:
				return R.drawable.ic_cursor11;
			default:
				return R.drawable.ic_cursor_default;
			}
		}
		/**
		 * Returns true only when a single-key call changed one of the keys that set preview
		 * (interrupt type, push detection, duplicated ids, reset mode, hover, button release,
		 * alternative finish). A full load returns false. The two input gap keys and the cursor
		 * icon and alpha keys are stored as ints, hence getInt.
		 */
		public static boolean loadRecord(SharedPreferences prefs, String key) {
			if(null == prefs) {
				return(false);
			}
			boolean preview = false;
			if(null == key || "livepreview".equals(key)) {
				livePreview = prefs.getBoolean("livepreview", livePreview);
			}
			if(null == key || "animpreview".equals(key)) {
				animPreview = FileUtils.getIntPref(prefs, "animpreview", animPreview);
			}
			if(null == key || "countpreview".equals(key)) {
				countPreview = FileUtils.getIntPref(prefs, "countpreview", countPreview);
			}
			if(null == key || "precise_continuerec".equals(key))
				continueRec = FileUtils.getIntPref(prefs, "precise_continuerec", continueRec);
			if(null == key || "precise_inputgapsec".equals(key))
				preciseInputGap = prefs.getInt("precise_inputgapsec", preciseInputGap);
			if(null == key || "precise_progimage".equals(key))
				preciseProgImage = prefs.getBoolean("precise_progimage", preciseProgImage);
			if(null == key || "interrupt_default".equals(key))
				interruptDefault = prefs.getBoolean("interrupt_default", interruptDefault);
			if(null == key || "interrupt_type".equals(key)) {
				interruptType = FileUtils.getIntPref(prefs, "interrupt_type", interruptType);
				preview = true;
			}
			if(null == key || "record_detectpush".equals(key)) {
				detectPush = prefs.getBoolean("record_detectpush", detectPush);
				preview = true;
			}
			if(null == key || "adjust_duplicatedtid".equals(key)) {
				dupTid = prefs.getBoolean("adjust_duplicatedtid", dupTid);
				preview = true;
			}
			if(null == key || "absslot_resetmode".equals(key)) {
				resetMode = FileUtils.getIntPref(prefs, "absslot_resetmode", resetMode);
				preview = true;
			}
			if(null == key || "precise_usehover".equals(key)) {
				useHover = FileUtils.getIntPref(prefs, "precise_usehover", useHover);
				preview = true;
			}
			if(null == key || "precise_upbybtn".equals(key)) {
				upByBtn = FileUtils.getIntPref(prefs, "precise_upbybtn", upByBtn);
				preview = true;
			}
			if(null == key || "precise_altfinish".equals(key)) {
				altFinish = FileUtils.getIntPref(prefs, "precise_altfinish", altFinish);
				preview = true;
			}
			if(null == key || "clipboardmode".equals(key))
				clipboardMode = FileUtils.getIntPref(prefs, "clipboardmode", clipboardMode);
			if(null == key || "simple_continuerec".equals(key))
				simpleContinueRec = FileUtils.getIntPref(prefs, "simple_continuerec", simpleContinueRec);
			if(null == key || "simple_inputgapsec".equals(key))
				simpleInputGap = prefs.getInt("simple_inputgapsec", simpleInputGap);
			if(null == key || "simple_progimage".equals(key))
				simpleProgImage = prefs.getBoolean("simple_progimage", simpleProgImage);
			if(null == key || "simple_laststrokems".equals(key))
				simpleLastStrokeMs = FileUtils.getIntPref(prefs, "simple_laststrokems", simpleLastStrokeMs);
			if(null == key || "precise_onsuccessimage".equals(key))
				preciseOnSuccessImage = FileUtils.getIntPref(prefs, "precise_onsuccessimage", preciseOnSuccessImage);
			if(null == key || "simple_onsuccessimage".equals(key))
				simpleOnSuccessImage = FileUtils.getIntPref(prefs, "simple_onsuccessimage", simpleOnSuccessImage);
			if(null == key || "precise_editsum".equals(key))
				preciseEditSum = prefs.getBoolean("precise_editsum", preciseEditSum);
			if(null == key || "simple_editsum".equals(key))
				simpleEditSum = prefs.getBoolean("simple_editsum", simpleEditSum);
			if(null == key || "precise_gensimple".equals(key))
				preciseGenSimple = prefs.getBoolean("precise_gensimple", preciseGenSimple);
			if(null == key || "simple_showcursor".equals(key))
				simpleShowCursor = prefs.getBoolean("simple_showcursor", simpleShowCursor);
			if(null == key || "simple_cursoricon".equals(key))
				cursorIcon = prefs.getInt("simple_cursoricon", cursorIcon);
			if(null == key || "simple_cursoralpha".equals(key))
				cursorAlpha = prefs.getInt("simple_cursoralpha", cursorAlpha);
			if(null == key || "simple_cursortick".equals(key))
				cursorTick = FileUtils.getIntPref(prefs, "simple_cursortick", cursorTick);
			if(null == key || "simple_cursorhide".equals(key))
				cursorHide = FileUtils.getIntPref(prefs, "simple_cursorhide", cursorHide);
			if(null == key || "simple_cursordrag".equals(key)) {
				simpleCursorDrag = prefs.getBoolean("simple_cursordrag", simpleCursorDrag);
			}
			// Read as a string-backed int like the other selectors. isCancel35Enabled interprets
			// the value at call time, not here.
			if(null == key || "simple_cancel35".equals(key)) {
				cancel35 = FileUtils.getIntPref(prefs, "simple_cancel35", cancel35);
			}
			if(null == key || "simple_console36".equals(key)) {
				console36 = FileUtils.getIntPref(prefs, "simple_console36", console36);
			}
			return(null==key?false:preview);
		}
	}
	public static final class SystemSettings {
		/**
		 * Loaded by loadSystem. Defaults are written to the store by initDefaults.
		 */
		public static boolean keepScreenOn = true;
		public static boolean quickSetting = false;
		public static int devIdAssign = 2;
		public static int devIdCapacity = 0;
		public static int releaseCapture = 30;
		public static boolean logTraceShot = false;
		public static int logHistory = 32;
		public static boolean rootAsIsUid = true;
		public static boolean rootPermission = true;
		/**
		 * Read only on a full load (null key) in loadSystem. A single-key change to
		 * sys_pathdatabase does not update it.
		 */
		public static String databasePath = "$SDDEFAULT";
		/**
		 * Default depends on the running API level (13 / TIRAMISU and later gives true). It is
		 * fixed at class initialization.
		 */
		public static boolean useCutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
		public static int pathExternal = 0;
		/**
		 * Cleared whenever sys_pathexternal is reloaded so that stale path data is not reused
		 * after the setting changes.
		 */
		public static StorageEntry externalPathCache = null;
		public static boolean sysexpCtxA = false;
		public static int screenType = 0;
		/**
		 * Set from the "width,height" string in sys_screensize. 0 means unset or unparsable.
		 */
		public static int screenWidth = 0;
		public static int screenHeight = 0;
		/** Whether macros may stay on in the system state (MainActivity.systemState) given: in any but a failed (negative) one. */
		public static boolean isAvailable(int state) {
			// Only negative states report false, so a state of 0 counts as available.
			return state >= 0;
		}
		public static final String dirDcim = Environment.DIRECTORY_DCIM;
		public static final String dirPictures = Environment.DIRECTORY_PICTURES;
		public static final String dirDownloads = Environment.DIRECTORY_DOWNLOADS;
		// walks up out of the "Android"/"data" folders of an app-specific path
		public static File getStorageRoot(File target) {
			// The test is a substring match on the parent path, so any ancestor whose path
			// contains those words is climbed past too. The loop stops at the filesystem root
			// because getParentFile returns null there. Example: for
			// /storage/emulated/0/Android/data/pkg/files it climbs three levels and returns
			// /storage/emulated/0.
			if(null == target) {
				return(null);
			}
			String path = target.getParent();
			File parent = target.getParentFile();
			while(null != parent && null != path && (path.contains("Android") || path.contains("data"))) {
				File older = parent.getParentFile();
				if(null == older) {
					break;
				}
				path = parent.getParent();
				parent = older;
			}
			return(parent);
		}
		/**
		 * Tries three places in order. First DCIM/Pictures, created if missing, but only when
		 * hasDCIM is set. Then DCIM/Downloads, also created. Last, root/DCIM itself, which is not
		 * created. The first to pass ensureWritableDir wins, and the result is null if all three
		 * fail. The first two need an existing DCIM folder.
		 */
		public static File getCaptureDir(File root, boolean hasDCIM, String suffix) {
			File dcimDir = new File(root, dirDcim);
			File dir = dcimDir.exists() ? (hasDCIM ? 
				SystemSettings.ensureWritableDir(dcimDir, dirPictures, true, suffix) : null) : null;
			if(null==dir) {
				dir = dcimDir.exists() ? SystemSettings.ensureWritableDir(dcimDir, dirDownloads, true, suffix) : null;
			}
			if(null==dir) {
				dir = SystemSettings.ensureWritableDir(root, dirDcim, false, suffix);
			}
			return(dir);
		}
		/**
		 * Returns null for a null dir. A null name checks dir itself. mkdir makes just one level,
		 * so the parent must already exist. When create is false and the folder is missing,
		 * canRead returns false and the method returns null.
		 */
		public static File ensureWritableDir(File dir, String name, boolean create, String suffix) {
			if(null == dir ) {
				return(null);
			}
			File dest = null == name ? dir : new File(dir, name);
			if(!dest.exists()) {
				if(create) {
					try {
						if(!dest.mkdir()) {
							return(null);
						}
					} catch (Exception e) {
						return(null);
					}
				}
			}
			if(!dest.canRead()) {
				return(null);
			}
			// With a suffix, writability is proved by creating and deleting a probe file. An
			// existing probe name is skipped by counting up. Example with ".png": "_f2test0.png"
			// is tried first, then "_f2test1.png", and so on. A null suffix checks readability
			// only.
			if(null != suffix) {
				File test = new File(dest, "_f2test0" + suffix);
				int count = 0;
				while(test.exists()) {
					count++;
					test = new File(dest, "_f2test" + count + suffix);
				}
				boolean canWrite = false;
				try {
					// The probe is deleted whether or not createNewFile succeeded. An exception
					// from creation leaves canWrite false, so the folder is rejected.
					boolean writable = test.createNewFile() ? test.canWrite() : false;
					test.delete();
					canWrite = writable;
				} catch(IOException e) {
				} catch(SecurityException e) {
				}
				if(!canWrite) {
					return(null);
				}
			}
			return dest;
		}
		/**
		 * With a non-null store this refreshes both fields first, so it can also be used to sync
		 * them. With null it answers from memory. Example: logHistory 32 with logTraceShot false
		 * returns false.
		 */
		public static boolean isLogHistoryOn(SharedPreferences prefs) {
			logHistory = (null == prefs) ? logHistory : FileUtils.getIntPref(prefs, "sys_loghistory", logHistory);
			logTraceShot = (null == prefs) ? logTraceShot : prefs.getBoolean("sys_logtraceshot", logTraceShot);
			return(0<logHistory&&logTraceShot);
		}
		/**
		 * Returns candidate folders in preference order with no duplicates, which File.equals
		 * checks by path. Below Android 10, with pathExternal 0 or 1, it takes a short path: the
		 * public Pictures or Download folder (not checked), plus every readable app-specific
		 * external folder. On newer versions, or with other pathExternal values, every public
		 * candidate must pass ensureWritableDir with a probe file of the given type.
		 */
		public static ArrayList<File> listSaveDirs(Context ma, boolean picture, boolean preferMain) {
			if(null == ma) {
				return(null);
			}
			ArrayList<File> dirs = new ArrayList<File>();
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (0 == pathExternal || 1 == pathExternal)) {
				File publicDir = Environment.getExternalStoragePublicDirectory(picture ? dirPictures : dirDownloads);
				if(null != publicDir) {
					dirs.add(publicDir);
				}
				File[] externals = ma.getExternalFilesDirs(null);
				if(null != externals) {
					for(File external : externals) {
						if(null != external && external.exists() && external.isDirectory() && external.canRead()
							&& !dirs.contains(external)) {
							dirs.add(external);
						}
					}
				}
				return(dirs);
			}
			File publicDir = Environment.getExternalStoragePublicDirectory(picture ? dirPictures : dirDownloads);
			// The fixed primary storage path is compared with home, the root that getStorageRoot
			// finds above the app-specific folder. displayMain is true when they differ, for
			// example when that folder lives on another volume, and it adds the same subfolders
			// under home.
			File storage = new File("/storage/emulated/0");
			File inner = ma.getExternalFilesDir(null);
			File home = getStorageRoot(inner);
			boolean displayMain = null != home 
				&& null != storage.getAbsolutePath() && null != home.getAbsolutePath()
				&& !storage.getAbsolutePath().equals(home.getAbsolutePath());
			// The probe file's suffix matches the kind of file to be saved: ".png" for pictures,
			// ".txt" otherwise.
			String suffix = picture ? ".png" : ".txt";
			File test = ensureWritableDir(publicDir, null, false, suffix);
			if(null != test && !dirs.contains(test)) {
				dirs.add(test);
			}
			if(picture) {
				test = ensureWritableDir(storage, dirPictures, false, suffix);
				if(null != test && !dirs.contains(test)) {
					dirs.add(test);
				}
				if(displayMain) {
					test = ensureWritableDir(home, dirPictures, false, suffix);
					if(null != test && !dirs.contains(test)) {
						dirs.add(test);
					}
				}
			} else {
				test = ensureWritableDir(storage, dirDownloads, false, suffix);
				if(null != test && !dirs.contains(test)) {
					dirs.add(test);
				}
				if(displayMain) {
					test = ensureWritableDir(home, dirDownloads, false, suffix);
					if(null != test && !dirs.contains(test)) {
						dirs.add(test);
					}
				}
			}
			// preferMain adds the notification, alarm and ringtone folders, plus recordings on
			// Android 12 (S) and later. They only need to exist; unlike the folders above they get
			// no write probe.
			if(preferMain) {
				test = new File(storage, Environment.DIRECTORY_NOTIFICATIONS);
				if(test.exists() && !dirs.contains(test)) {
					dirs.add(test);
				}
				if(displayMain) {
					test = new File(home, Environment.DIRECTORY_NOTIFICATIONS);
					if(test.exists() && !dirs.contains(test)) {
						dirs.add(test);
					}
				}
				test = new File(storage, Environment.DIRECTORY_ALARMS);
				if(test.exists() && !dirs.contains(test)) {
					dirs.add(test);
				}
				if(displayMain) {
					test = new File(home, Environment.DIRECTORY_ALARMS);
					if(test.exists() && !dirs.contains(test)) {
						dirs.add(test);
					}
				}
				test = new File(storage, Environment.DIRECTORY_RINGTONES);
				if(test.exists() && !dirs.contains(test)) {
					dirs.add(test);
				}
				if(displayMain) {
					test = new File(home, Environment.DIRECTORY_RINGTONES);
					if(test.exists() && !dirs.contains(test)) {
						dirs.add(test);
					}
				}
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					test = new File(storage, Environment.DIRECTORY_RECORDINGS);
					if(test.exists() && !dirs.contains(test)) {
						dirs.add(test);
					}
					if(displayMain) {
						test = new File(home, Environment.DIRECTORY_RECORDINGS);
						if(test.exists() && !dirs.contains(test)) {
							dirs.add(test);
						}
					}
				}
			} else if(picture) {
				test = getCaptureDir(storage, picture, suffix);
				if(null != test && !dirs.contains(test)) {
					dirs.add(test);
				}
				if(displayMain) {
					test = getCaptureDir(home, picture, suffix);
					if(null != test && !dirs.contains(test)) {
						dirs.add(test);
					}
				}
				test = FrepStorage.getHistoryDir(ma);
				if(null != test && !dirs.contains(test)) {
					dirs.add(test);
				}
			}
			// The app's own external folder (Pictures, or "Misc" for other files) comes last, as
			// the final fallback.
			test = ma.getExternalFilesDir(picture ? dirPictures : "Misc");
			if(null != test && !dirs.contains(test)) {
				dirs.add(test);
			}
			return(dirs);
		}
		/**
		 * Returns true only for a single-key call on sys_rootasisuid. A full load returns false.
		 */
		public static boolean loadSystem(SharedPreferences prefs, String key) {
			if(null == prefs) {
				return(false);
			}
			boolean result = false;
			if(null == key || "sys_keepscreenon".equals(key)) 
				keepScreenOn = prefs.getBoolean("sys_keepscreenon", keepScreenOn);
			if(null == key || "sys_quicksetting".equals(key))
				quickSetting = prefs.getBoolean("sys_quicksetting", quickSetting);
			if(null == key || "sys_devidassign".equals(key))
				devIdAssign = FileUtils.getIntPref(prefs, "sys_devidassign", devIdAssign);
			if(null == key || "sys_devidcapacity".equals(key))
				devIdCapacity = FileUtils.getIntPref(prefs, "sys_devidcapacity", devIdCapacity);
			if(null == key || "sys_rootasisuid".equals(key)) {
				rootAsIsUid = prefs.getBoolean("sys_rootasisuid", rootAsIsUid);
				result = true;
			}
			if(null == key || "sys_rootpermission".equals(key))
				rootPermission = prefs.getBoolean("sys_rootpermission", rootPermission);
			if(null == key || "sys_pathexternal".equals(key)) {
				pathExternal = FileUtils.getIntPref(prefs, "sys_pathexternal", pathExternal);
				externalPathCache = null;
			}
			if(null == key || "sys_loghistory".equals(key)) 
				logHistory = FileUtils.getIntPref(prefs, "sys_loghistory", logHistory);
			if(null == key || "sys_logtraceshot".equals(key)) 
				logTraceShot = prefs.getBoolean("sys_logtraceshot", logTraceShot);
			if(null == key || "sys_releasecapture".equals(key)) {
				releaseCapture = FileUtils.getIntPref(prefs, "sys_releasecapture", releaseCapture);
			}
			if(null == key || "sysexp_ctx_a".equals(key)) {
				sysexpCtxA = prefs.getBoolean("sysexp_ctx_a", sysexpCtxA);
			}
			if(null == key || "sys_screentype".equals(key)) {
				screenType = FileUtils.getIntPref(prefs, "sys_screentype", screenType);
				// Screen type 0 also clears the last measured size held in DisplayUtil.
				if(0 == screenType) {
					DisplayUtil.screenSize.set(0, 0);
				}
			}
			// Both sizes are zeroed before parsing so that every failed path leaves 0,0. Examples:
			// "1080,2400" gives 1080 and 2400. "1080," and ",2400" fail the comma position test
			// and give 0,0. "abc,2400" gives width 0 and height 2400. The empty string that
			// initDefaults can store also gives 0,0.
			if(null == key || "sys_screensize".equals(key)) {
				String size = prefs.getString("sys_screensize", null);
				screenWidth = 0;
				screenHeight = 0;
				if(null==size||size.length()<=0) {
				} else {
					int pos = size.indexOf(",");
					if(pos <= 0||pos>=size.length()-1) {
					} else {
						try { screenWidth = Integer.parseInt(size.substring(0, pos)); }
						catch(NumberFormatException e) { screenWidth = 0; }
						try { screenHeight = Integer.parseInt(size.substring(pos+1)); }
						catch(NumberFormatException e) { screenHeight = 0; }
					}
				}
			}
			if(null == key || "sys_usecutout".equals(key)) 
				useCutout = prefs.getBoolean("sys_usecutout", useCutout);
			if(null == key) databasePath = prefs.getString("sys_pathdatabase", databasePath);
			return(null==key?false:result);
		}
	}
	public static final class CommonPrefs {
		/**
		 * A missing store counts as setting 1. 1 traces always, 2 only when test is true, 3 only
		 * when test is false, and any other value never.
		 */
		public static boolean shouldTrace(SharedPreferences prefs, boolean test) {
			int trace = (null == prefs) ? 1 : FileUtils.getIntPref(prefs, "traceexception", 1);
			switch(trace) {
			case 1: return(true);
			case 2: return(test);
			case 3: return(!test);
			}
			return(false);
		}
		/**
		 * Only stages the two values; the caller must apply or commit the editor. fidupdate takes
		 * the given time, while dbupdate takes the current clock.
		 */
		public static void putUpdateTime(SharedPreferences.Editor editor, long time) {
			editor.putLong("fidupdate", time)
				.putLong("dbupdate", System.currentTimeMillis())
				;
		}
		/**
		 * Returns an empty string when there is no context or no stored language.
		 */
		public static String getLanguage(Context con) {
			SharedPreferences sp = getConfigPrefs(con, false);
			return(null == sp ? "" : sp.getString("language", ""));
		}
	}
	/**
	 * A negative index leaves the number out. Examples: (true, "m", 2) gives "[m-2]", (true, "m",
	 * -1) gives "[m]", and (false, "m", 2) gives "m2".
	 */
	public static String joinIndexed(boolean bracketStart, String base, int index) {
		return (bracketStart 
			? "[" + base + (index < 0 ? "" : "-"+index) + "]"
			: base + (index < 0 ? "" : index));
	}
	/**
	 * Counts up from index until no item with a positive fileId and a non-null name already uses
	 * the built name. items must be non-null. Starting from -1 the plain base comes first and the
	 * next try is 1, because a negative index is set to 0 and then incremented. Example: items
	 * "Macro" and "Macro1" with base "Macro" return "Macro2". When index reaches 99 the name for
	 * 99 is returned without checking.
	 */
	public static String nextUniqueName(int index, String base, ArrayList<ActionItem> items, boolean randomPrefix) {
		index = index < 0 ? -1 : index;
		base = null==base ? "" : base;
		while(index<99) {
			String check = joinIndexed(randomPrefix, base, index);
			int find = 0;
			for(ActionItem item : items) {
				// Items without a positive fileId are ignored, so their names can be handed out
				// again.
				if(null==item||!(item.fileId>0)||null==item.name) {
					continue;
				}
				if(item.name.equals(check)) {
					++find;
					break;
				}
			}
			if(find>0) {
				index = index<0?0:index;
				index++;
			} else {
				return(check);
			}
		}
		return(joinIndexed(randomPrefix, base, 99));
	}

	/**
	 * The absence of applistmode marks a store that was never seeded. Every key is then written in
	 * one synchronous commit, using the static fields' current values. pref must be non-null. Most
	 * numeric settings are written as strings to match FileUtils.getIntPref; the few read with
	 * getInt are written with putInt.
	 */
	public static void initDefaults(SharedPreferences pref) {
		if(!pref.contains("applistmode")) {
			pref.edit()
				.putString("language", "")
				.putString("applistmode", String.valueOf(0))
				.putString("acctoast", String.valueOf(0))
				.putString("toastgravity", String.valueOf(0))
				.putString("toastminms", String.valueOf(500L))
				.putString("traceexception", String.valueOf(1))
				.putString("modetouse", "0")
				.putString("panel_simple_record", String.valueOf(PanelSettings.simpleRecord))
				.putString("panel_precise_record", String.valueOf(PanelSettings.preciseRecord))
				.putString("panel_resumeseq", String.valueOf(PanelSettings.resumeSeq))
				.putString("panel_trigger", String.valueOf(PanelSettings.trigger))
				.putString("panel_screenshot", String.valueOf(PanelSettings.screenshot))
				.putString("panel_toplongtap", String.valueOf(PanelSettings.topLongTap))
				.putString("panel_longtaporder", PanelSettings.longTapOrder)
				.putString("panel_flickdir", String.valueOf(PanelSettings.flickDir))
				.putString("panel_flicksen", String.valueOf(PanelSettings.flickSen))
				.putString("panel_aftershortcut", String.valueOf(PanelSettings.afterShortcut))
				.putString("panel_avoidimage", String.valueOf(PanelSettings.avoidImage))
				.putString("panel_screenwait", String.valueOf(PanelSettings.screenWait))
				.putString("panel_replaceshot", String.valueOf(PanelSettings.replaceShot))
				.putString("panel_countsec", String.valueOf(PanelSettings.countSec))
				.putString("overlay_fullbgalpha", String.valueOf(PanelSettings.fullBgAlpha))
				.putString("screenshot_onnodebug", String.valueOf(ScreenshotSettings.screenOnNoDebug))
				.putString("screenshot_method", String.valueOf(ScreenshotSettings.screenshotMethod))
				.putString("screenshot_rotation", String.valueOf(ScreenshotSettings.rotation))
				.putString("screenshot_place", String.valueOf(ScreenshotSettings.place))
				.putString("screenshot_nodebugcacheext", String.valueOf(ScreenshotSettings.nodebugCacheExt))
				.putString("largescreenshot", String.valueOf(ScreenshotSettings.largeScreenshot))
				.putString("firstdelay_inscene", String.valueOf(ScreenshotSettings.firstDelayInScene))
				.putString("screenshot_acquireview", String.valueOf(ScreenshotSettings.acquireView))
				.putString("screenapi_video", String.valueOf(ScreenshotSettings.apiVideo))
				.putString("screenapi_aliquot", String.valueOf(ScreenshotSettings.apiAliquot))
				.putString("screenapi_bufgap", String.valueOf(ScreenshotSettings.apiBufGap))
				.putString("screenapi_fps", String.valueOf(ScreenshotSettings.apiFps))
				.putString("screenapi_rate", String.valueOf(ScreenshotSettings.apiRate))
				.putString("screenapi_iframe", String.valueOf(ScreenshotSettings.apiIframe))
				.putString("screenapi_touchms", String.valueOf(ScreenshotSettings.apiTouchMs))
				.putString("precise_continuerec", String.valueOf(RecordSettings.continueRec))
				.putString("interrupt_type", String.valueOf(RecordSettings.interruptType))
				.putString("absslot_resetmode", String.valueOf(RecordSettings.resetMode))
				.putString("precise_usehover", String.valueOf(RecordSettings.useHover))
				.putString("precise_upbybtn", String.valueOf(RecordSettings.upByBtn))
				.putString("precise_altfinish", String.valueOf(RecordSettings.altFinish))
				.putString("precise_onsuccessimage", String.valueOf(RecordSettings.preciseOnSuccessImage))
				.putString("clipboardmode", String.valueOf(RecordSettings.clipboardMode))
				.putString("simple_continuerec", String.valueOf(RecordSettings.simpleContinueRec))
				.putString("simple_cursortick", String.valueOf(RecordSettings.cursorTick))
				.putString("simple_cursorhide", String.valueOf(RecordSettings.cursorHide))
				.putString("simple_laststrokems", String.valueOf(RecordSettings.simpleLastStrokeMs))
				.putString("simple_onsuccessimage", String.valueOf(RecordSettings.simpleOnSuccessImage))
				.putString("animpreview", String.valueOf(RecordSettings.animPreview))
				.putString("countpreview", String.valueOf(RecordSettings.countPreview))
				.putString("simple_cancel35", String.valueOf(RecordSettings.cancel35))
				.putString("simple_console36", String.valueOf(RecordSettings.console36))
				.putString("notif_recprocess", String.valueOf(NotifSettings.recProcess))
				.putString("notif_playprocess", String.valueOf(NotifSettings.playProcess))
				.putString("notif_silenttype", String.valueOf(NotifSettings.silentType))
				.putString("notif_cancelon", String.valueOf(NotifSettings.cancelOn))
				.putString("notif_finish", String.valueOf(NotifSettings.finish))
				.putString("notif_bardelay", String.valueOf(NotifSettings.barDelay))
				.putString("notif_baricon", String.valueOf(NotifSettings.barIcon))
				.putString("sys_devidassign", String.valueOf(SystemSettings.devIdAssign))
				.putString("sys_devidcapacity", String.valueOf(SystemSettings.devIdCapacity))
				.putString("sys_pathexternal", String.valueOf(SystemSettings.pathExternal))
				.putString("sys_screentype", String.valueOf(SystemSettings.screenType))
				.putString("sys_screensize", "" + SystemSettings.screenWidth + "," + SystemSettings.screenHeight)
				.putString("sys_releasecapture", String.valueOf(SystemSettings.releaseCapture))
				.putString("sys_loghistory", String.valueOf(SystemSettings.logHistory))

				.putBoolean("unitetoast", true)
				.putBoolean("wakeonbootup", false)
				.putBoolean("panel_editpage", PanelSettings.editPage)
				.putBoolean("panel_oshinagaki", PanelSettings.oshinagaki)
				.putBoolean("panel_autoshow", PanelSettings.autoShow)
				.putBoolean("panel_countdown", PanelSettings.countdown)
				.putBoolean("panel_autofold", PanelSettings.autoFold)
				.putBoolean("takeshot_onrecord", ScreenshotSettings.takeShotOnRecord)
				.putBoolean("screenshot_retry", ScreenshotSettings.retry)
				.putBoolean("sys_keepscreenon", SystemSettings.keepScreenOn)
				.putBoolean("sys_quicksetting", SystemSettings.quickSetting)
				.putBoolean("sys_rootasisuid", SystemSettings.rootAsIsUid)
				.putBoolean("sys_rootpermission", SystemSettings.rootPermission)
				.putBoolean("sys_logtraceshot", SystemSettings.logTraceShot)
				.putBoolean("sysexp_ctx_a", SystemSettings.sysexpCtxA)
				.putBoolean("sys_usecutout", SystemSettings.useCutout)
				.putBoolean("interrupt_default", RecordSettings.interruptDefault)
				.putBoolean("record_detectpush", RecordSettings.detectPush)
				.putBoolean("adjust_duplicatedtid", RecordSettings.dupTid)
				.putBoolean("precise_progimage", RecordSettings.preciseProgImage)
				.putBoolean("simple_progimage", RecordSettings.simpleProgImage)
				.putBoolean("precise_editsum", RecordSettings.preciseEditSum)
				.putBoolean("precise_gensimple", RecordSettings.preciseGenSimple)
				.putBoolean("simple_editsum", RecordSettings.simpleEditSum)
				.putBoolean("simple_showcursor", RecordSettings.simpleShowCursor)
				.putBoolean("simple_cursordrag", RecordSettings.simpleCursorDrag)
				.putBoolean("livepreview", RecordSettings.livePreview)
				.putBoolean("notif_showcurrentapp", NotifSettings.showCurrentApp)
				.putBoolean("screenapi_keepcache", ScreenshotSettings.apiKeepCache)
				.putBoolean("screenapi_syncframe", ScreenshotSettings.apiSyncFrame)
				.putBoolean("screenapi_bgra", ScreenshotSettings.apiBgra)
				.putBoolean("screenapi_skipalpha", ScreenshotSettings.apiSkipAlpha)
				.putBoolean("takeshot_onrecord", ScreenshotSettings.takeShotOnRecord)
				.putBoolean("saveshot_inscene", ScreenshotSettings.saveShotInScene)


				.putInt("theme", 0)
				.putInt("appearance_tagcolor", PanelSettings.tagColor)
				.putInt("overlay_fullmesh", PanelSettings.fullMesh)
				.putInt("panel_scale", PanelSettings.scale)
				.putInt("panel_textsp", PanelSettings.textSp)
				.putInt("panel_textmin", PanelSettings.textMin)
				.putInt("panel_alpha", PanelSettings.alpha)
				.putInt("panel_countcolor", PanelSettings.countColor)
				.putInt("precise_inputgapsec", RecordSettings.preciseInputGap)
				.putInt("simple_inputgapsec", RecordSettings.simpleInputGap)
				.putInt("simple_cursoricon", RecordSettings.cursorIcon)
				.putInt("simple_cursoralpha", RecordSettings.cursorAlpha)
				.commit();
		}
		// keys added after the first release get their defaults here
		if(!pref.contains("traceexception")) {
			// Each block below is guarded by a single key. When that key is present, the block
			// skips, even if other keys written in the same block are missing. Example: the
			// panel_resumeseq block also seeds notif_showcurrentapp and notif_silenttype. These
			// writes use apply, which returns before the disk write finishes.
			pref.edit()
				.putString("traceexception", String.valueOf(1))
				.apply();
		}
		// Seeds the key from the field's current value, as the first-run batch does.
		if(!pref.contains("screenshot_acquireview")) {
			pref.edit()
				.putString("screenshot_acquireview", String.valueOf(ScreenshotSettings.acquireView))
				.apply();
		}
		if(!pref.contains("screenapi_skipalpha")) {
			pref.edit()
				.putBoolean("screenapi_skipalpha", ScreenshotSettings.apiSkipAlpha)
				.apply();
		}
		if(!pref.contains("precise_upbybtn")) {
			pref.edit()
				.putString("precise_upbybtn", String.valueOf(RecordSettings.upByBtn))
				.apply();
		}
		if(!pref.contains("screenapi_bufgap")) {
			pref.edit()
				.putString("screenapi_bufgap", String.valueOf(ScreenshotSettings.apiBufGap))
				.apply();
		}
		if(!pref.contains("panel_avoidimage")) {
			pref.edit()
				.putString("panel_avoidimage", String.valueOf(PanelSettings.avoidImage))
				.apply();
		}
		// Three keys share the panel_resumeseq check, so the two notif keys are seeded only when
		// panel_resumeseq is absent.
		if(!pref.contains("panel_resumeseq")) {
			pref.edit()
				.putBoolean("notif_showcurrentapp", NotifSettings.showCurrentApp)
				.putString("notif_silenttype", String.valueOf(NotifSettings.silentType))
				.putString("panel_resumeseq", String.valueOf(PanelSettings.resumeSeq))
				.apply();
		}
		if(!pref.contains("notif_bardelay")) {
			pref.edit()
				.putString("notif_bardelay", String.valueOf(NotifSettings.barDelay))
				.apply();
		}
		if(!pref.contains("screenshot_retry")) {
			pref.edit()
				.putBoolean("screenshot_retry", ScreenshotSettings.retry)
				.apply();
		}
		if(!pref.contains("panel_screenwait")) {
			pref.edit()
				.putString("panel_screenwait", String.valueOf(PanelSettings.screenWait))
				.apply();
		}
		// Stores an empty sys_screensize rather than "0,0". loadSystem parses both forms to width
		// and height 0.
		if(!pref.contains("sysexp_ctx_a")) {
			pref.edit()
				.putBoolean("sysexp_ctx_a", SystemSettings.sysexpCtxA)
				.putString("sys_screentype", String.valueOf(SystemSettings.screenType))
				.putString("sys_screensize", "")
				.apply();
		}
		if(!pref.contains("panel_replaceshot")) {
			pref.edit()
				.putString("panel_replaceshot", String.valueOf(PanelSettings.replaceShot))
				.apply();
		}
		// panel_countcolor is an int key, matching the getInt read in loadPanel. It is seeded
		// together with sys_quicksetting.
		if(!pref.contains("sys_quicksetting")) {
			pref.edit()
				.putInt("panel_countcolor", PanelSettings.countColor)
				.putBoolean("sys_quicksetting", SystemSettings.quickSetting)
				.apply();
		}
		// Three keys share the sys_loghistory check: the countdown seconds, the capture release
		// value and the history length.
		if(!pref.contains("sys_loghistory")) {
			pref.edit()
				.putString("panel_countsec", String.valueOf(PanelSettings.countSec))
				.putString("sys_releasecapture", String.valueOf(SystemSettings.releaseCapture))
				.putString("sys_loghistory", String.valueOf(SystemSettings.logHistory))
				.apply();
		}
		// Resets theme to 0 along with the root permission default, but only on stores that lack
		// sys_rootpermission.
		if(!pref.contains("sys_rootpermission")) {
			pref.edit()
				.putInt("theme", 0)
				.putBoolean("sys_rootpermission", SystemSettings.rootPermission)
				.apply();
		}
		if(!pref.contains("simple_laststrokems")) {
			pref.edit()
				.putString("simple_laststrokems", String.valueOf(RecordSettings.simpleLastStrokeMs))
				.apply();
		}
		// The three preview keys are seeded together: the switch as a boolean and the two counts
		// as strings.
		if(!pref.contains("livepreview")) {
			pref.edit()
				.putBoolean("livepreview", RecordSettings.livePreview)
				.putString("animpreview", String.valueOf(RecordSettings.animPreview))
				.putString("countpreview", String.valueOf(RecordSettings.countPreview))
				.apply();
		}
		if(!pref.contains("precise_onsuccessimage")) {
			pref.edit()
				.putString("precise_onsuccessimage", String.valueOf(RecordSettings.preciseOnSuccessImage))
				.putString("simple_onsuccessimage", String.valueOf(RecordSettings.simpleOnSuccessImage))
				.apply();
		}
		if(!pref.contains("sys_logtraceshot")) {
			pref.edit()
				.putBoolean("sys_logtraceshot", SystemSettings.logTraceShot)
				.apply();
		}
		// Stores the raw selector value. isCancel35Enabled interprets it against the running API
		// level.
		if(!pref.contains("simple_cancel35")) {
			pref.edit()
				.putString("simple_cancel35", String.valueOf(RecordSettings.cancel35))
				.apply();
		}
		if(!pref.contains("simple_cursordrag")) {
			pref.edit()
				.putBoolean("simple_cursordrag", RecordSettings.simpleCursorDrag)
				.apply();
		}
		// Seeds the value that was fixed from the running API level when the class initialized.
		if(!pref.contains("sys_usecutout")) {
			pref.edit()
				.putBoolean("sys_usecutout", SystemSettings.useCutout)
				.apply();
		}
		// Seeds the per-device default computed from the API level, so stores on different
		// releases can start with different values.
		if(!pref.contains("simple_console36")) {
			pref.edit()
				.putString("simple_console36", String.valueOf(RecordSettings.console36))
				.apply();
		}
	}
}
