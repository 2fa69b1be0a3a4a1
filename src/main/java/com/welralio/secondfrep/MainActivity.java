package com.welralio.secondfrep;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * The app's start: hosts the screens (sections) in its main container.
 */
public class MainActivity extends AppCompatActivity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SharedPreferences prefs;
    public PrefsHolder prefsHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsHolder = new PrefsHolder(this);
        setContentView(R.layout.activity_main);
    }
}
