/*
 * Keeps crash traces and timing data for replays, records and short errors in the "exception"
 * shared preferences, and turns them into a plain-text report. An instance stores timestamps,
 * error codes and stack traces as events happen. When it is used as the uncaught-exception
 * handler, it saves the trace and then passes the crash on to the handler that was default when it
 * was built. buildReport is static and reads the same file, including keys this class never
 * writes, such as servdate and recstart. Timestamps are epoch milliseconds, and 0 means nothing
 * was recorded.
 */
package com.welralio.secondfrep;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class CrashLogger implements Thread.UncaughtExceptionHandler {
	public final String appVersion;
	public final SharedPreferences prefs;
    /**
     * Handler that was default when this logger was built; uncaughtException forwards to it after
     * saving, and a null handler skips the forwarding.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;
	
	public CrashLogger(ContextWrapper context){
		prefs=context.getSharedPreferences("exception",0);
		// Removes the replaystart and replayend keys if either one exists; buildReport reads only
		// the replayp and replayacc key pairs.
		if (prefs.contains("replaystart")||prefs.contains("replayend")) prefs.edit().remove("replaystart").remove("replayend").apply();
		PackageManager pm=context.getPackageManager();
		String tmp;
		try {
			tmp = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) { tmp = "err";}
		appVersion=tmp;
		defaultHandler=Thread.getDefaultUncaughtExceptionHandler();
    }
	
	public final void recordReplayStart(boolean acc){
		if (prefs==null) return;
		// acc chooses the key: true writes replayaccstart and false writes replaypstart.
		// buildReport later pairs each with its matching end key.
		prefs.edit().putLong(acc?"replayaccstart":"replaypstart",System.currentTimeMillis()).commit();
	}
	
	public final void recordReplayLog(String replay_log,boolean acc){
		if (prefs==null) return;
		// This also overwrites replaylog, so only the latest log is kept; comparing the start and
		// end times lets buildReport tell a finished run from an open one.
		prefs.edit().putLong(acc?"replayaccend":"replaypend",System.currentTimeMillis()).putString("replaylog",replay_log).commit();
	}
	
	public final void recordShortError(int rc){
		if (prefs==null) return;
        // rc is shown in the report as text: 1 to 3 have fixed messages, negative values and
        // values of 256 or more are shown as a signal, and 0 is never reported.
        prefs.edit().putInt("shoterrlog",rc).putLong("shoterr",System.currentTimeMillis()).commit();
    }
	
	@Override
	public final void uncaughtException(Thread t,Throwable e){
		if (prefs!=null){
			String local=null;
			StringWriter sw= new StringWriter();
			PrintWriter pw= new PrintWriter(sw);
			e.printStackTrace(pw);
			local = sw.toString();
			if (appVersion!=null)
				local="("+appVersion+") "+local;
			SharedPreferences.Editor editor=prefs.edit();
			editor.putLong("exdate",System.currentTimeMillis());
			editor.putString("extrace",local);
			// commit() writes synchronously, so the trace is saved before the previous handler
			// runs.
			editor.commit();
		}
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
	
	/**
	 * Uses the same storage as uncaughtException but for caught exceptions, and does not forward
	 * them; either call overwrites exdate and extrace, so only the latest trace survives.
	 */
	public final void recordException(Exception e){
		if (prefs!=null){
			String local=null;
			StringWriter sw= new StringWriter();
			PrintWriter pw= new PrintWriter(sw);
			e.printStackTrace(pw);
			local = sw.toString();
			if (appVersion!=null)
				local="("+appVersion+") "+local;
			SharedPreferences.Editor editor=prefs.edit();
			editor.putLong("exdate",System.currentTimeMillis());
			editor.putString("extrace",local);
			editor.commit();
		}
    }
	
	/**
	 * lastWeek limits the LAST ERROR section to a trace from the past 7 days, and otherwise to the
	 * past 30 days; the method returns null only when no preferences object is obtained.
	 */
	public static String buildReport(boolean lastWeek,Activity activity){//week or month
		SharedPreferences prefs=activity.getSharedPreferences("exception",0);
		if (prefs==null) return null;
		long servdate=prefs.getLong("servdate",0);
		long accstop=prefs.getLong("accstop",0);
		long date=prefs.getLong("exdate",0);
		String extrace=prefs.getString("extrace","no trace");
		// 604800000 ms is 7 days and 2592000000 ms is 30 days; an older trace gets date 0, so its
		// section is left out. Example: with lastWeek false, a trace 10 days old is kept.
		if (lastWeek&&date+604800000L<System.currentTimeMillis()||!lastWeek&&date+2592000000L<System.currentTimeMillis()) date=0;
		long replaypstart=prefs.getLong("replaypstart",0);
		long replaypend=prefs.getLong("replaypend",0);
		long replayaccstart=prefs.getLong("replayaccstart",0);
		long replayaccend=prefs.getLong("replayaccend",0);
		String replaylog=prefs.getString("replaylog","none");
		long recstart=prefs.getLong("recstart",0);
		long recend=prefs.getLong("recend",0);
		String reclog=prefs.getString("reclog",null);
		long recaccstart=prefs.getLong("recaccstart",0);
		long recaccend=prefs.getLong("recaccend",0);
		String recacclog=prefs.getString("recacclog",null);
		long shoterr=prefs.getLong("shoterr",0);
		int shoterrlog=prefs.getInt("shoterrlog",0);
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		StringBuilder sb=new StringBuilder();
		// The header reads package(versionName,versionCode) followed by the current time;
		// versionCode is -1 when the package info is missing.
		sb.append(activity.getPackageName()).append('(');
		PackageManager pm=activity.getPackageManager();
		String appVersion;
		try {
			appVersion=pm.getPackageInfo(activity.getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException ex) { appVersion="err";}
		sb.append(appVersion).append(',');
		PackageManager pm2=activity.getPackageManager();
		int versionCode;
		try {
			versionCode=pm2.getPackageInfo(activity.getPackageName(),0).versionCode;
		} catch (PackageManager.NameNotFoundException ex) { versionCode=-1;}
		sb.append(versionCode).append(") ");
		sb.append(format.format(new Date(System.currentTimeMillis()))).append('\n');
		if (servdate>0){
			sb.append("FRep2 SERVICE STARTED ");
			sb.append(format.format(new Date(servdate))).append('\n');
		}
		// Printed only when the stop is later than the service start; if no start is recorded (0),
		// any recorded stop is printed.
		if (accstop>servdate){
			sb.append("Accessibility SERVICE STOPPED ");
			sb.append(format.format(new Date(accstop))).append('\n');;
		}
		if (recstart>0){
			sb.append("RECORD(P) ");
			sb.append(format.format(new Date(recstart)));
			// There are three outcomes: an end of 0 prints "LASTEND no data", start<=end prints a
			// range, and start>end means a newer run began after the last end. For example, start
			// 5000 and end 3000 print "not finished. LASTEND" with the time 3000. The other
			// sections use the same rule.
			if (recend>0)
			{
				if (recstart<=recend) sb.append(" -> ").append(format.format(new Date(recend)));
				else sb.append(" not finished. LASTEND ").append(format.format(new Date(recend)));
			}
			else sb.append(" not finished. LASTEND no data.");
			if (reclog!=null) sb.append(' ').append(reclog);
			sb.append('\n');
		}
		if (recaccstart>0){
			sb.append("RECORD(S) ");
			sb.append(format.format(new Date(recaccstart)));
			if (recaccend>0)
			{
				if (recaccstart<=recaccend) sb.append(" -> ").append(format.format(new Date(recaccend)));
				else sb.append(" not finished. LASTEND ").append(format.format(new Date(recaccend)));
			}
			else sb.append(" not finished. LASTEND no data.");
			if (recacclog!=null) sb.append(' ').append(recacclog);
			sb.append('\n');
		}
		if (replaypstart>0){
			sb.append("REPLAY(P) ");
			sb.append(format.format(new Date(replaypstart)));
			if (replaypend>0)
			{
				if (replaypstart<=replaypend) sb.append(" -> ").append(format.format(new Date(replaypend)));
				else sb.append(" not finished. LASTEND ").append(format.format(new Date(replaypend)));
			}
			else sb.append(" not finished. LASTEND no data.");
			sb.append('\n');
		}
		if (shoterr>0&&shoterrlog!=0){
			sb.append("SHOTERR(P) ");
			sb.append(format.format(new Date(shoterr)));
			if (shoterrlog==1) sb.append(" IN ADB PROCESS");
			else if (shoterrlog==2) sb.append(" DURING TRANSFER");
			else if (shoterrlog==3) sb.append(" FILE NOT READABLE");
			else if (shoterrlog<0||shoterrlog>=256) sb.append(" UNKNOWN SIGNAL ").append(shoterrlog>=0?shoterrlog-256:shoterrlog);
			else sb.append(" UNKNOWN ERRCODE "+shoterrlog);
			sb.append('\n');
		}
		if (replayaccstart>0){
			sb.append("REPLAY(S) ");
			sb.append(format.format(new Date(replayaccstart)));
			if (replayaccend>0)
			{
				if (replayaccstart<=replayaccend) sb.append(" -> ").append(format.format(new Date(replayaccend)));
				else sb.append(" not finished. LASTEND ").append(format.format(new Date(replayaccend)));
			}
			else sb.append(" not finished. LASTEND no data.");
			sb.append('\n');
		}
		sb.append("LAST LOG").append(replaylog).append('\n');
		// date is 0 when no trace was recorded or when it fell outside the chosen window.
		if (date>0){
			sb.append("LAST ERROR ").append(format.format(new Date(date))).append('\n').append(extrace).append('\n');
		}
		return sb.toString();
	}
}
