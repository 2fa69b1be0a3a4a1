package com.welralio.secondfrep;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.internal.consent_sdk.zza;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import consent.ConsentRequest;

/**
 * The app's start: opens the database, keeps the list of macros ("fingers") and hosts the screens
 * (sections) in its main container, each under its id as tag; the list is R.id.section_list.
 */
public class MainActivity extends AppCompatActivity {
    public static int classInitFlag;
    /** The most macros the free version keeps. */
    public static final int FREE_LIMIT = 3;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public SharedPreferences prefs;
    public PrefsHolder prefsHolder;
    public Snackbar snackbar;
    /** Every macro of the database, sorted by the list. Lock it while walking it off the UI thread. */
    public final ArrayList<ActionItem> fingers = new ArrayList<>();
    /** Macros created elsewhere (folders of the step editor) that the list takes in on its next refresh. */
    public final ArrayList<ActionItem> changedItems = new ArrayList<>();
    /** The purchase state: without it the free limit of FREE_LIMIT macros holds. Nothing here sets it. */
    public boolean unlimited;
    /** Lets the app filter pick the system entries it keeps out otherwise. Nothing here sets it. */
    public boolean unrestricted;
    public boolean isRestricted;
    public boolean hasLayoutOption;
    public boolean busy;
    public boolean syncEnabled;
    /** The player (ActivityContext) runs. */
    public boolean serviceEnabled;
    /** The root helper's input server runs. */
    public boolean remoteEnabled;
    public boolean autoStart;
    public boolean startPending;
    public boolean darkTheme;
    /** What the document picker was opened for: 1 an archive to import. */
    public int pickMode;
    /** Set to 1 while an export waits for its destination. */
    public int exportMode;
    /** 1 once the activity finishes itself: the editor then skips saving. */
    public int closingState;
    /** The display's rotation (Surface.ROTATION_*). */
    public int rotation;
    public int displayType;
    public int systemState;
    public int permissionRequestState;
    public long permissionRequestTime;
    public Point screenSize = new Point();
    public ActivityResultLauncher<String[]> documentLauncher;
    public ActivityResultLauncher<String> exportLauncher;
    public String exportPassword;
    public ActionItem exportCalibration;
    public ScreenCalibration calibration;
    public AdController adController;
    public DeviceManager deviceManager;
    /** The text recogniser kept for the image tests; made on first use. */
    public OcrSearchHelper recognizer;

    private FrepSession database;
    private AppInfoCache appInfoCache;
    private BitmapCache bitmapCache;
    private PlaybackHelper playbackHelper;
    private EventScript.ConfigBlock configBlock;
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = Settings2.getConfigPrefs(this, false);
        // The theme and hue chosen in the settings, before any view is made.
        ThemeHelper.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this));
        prefsHolder = new PrefsHolder(this);
        Settings2.initDefaults(prefs);
        Settings2.getConfigPrefs(this, true);
        documentLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new DocumentResultHandler(0, this));
        exportLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument(), new DocumentResultHandler(1, this));
        setContentView(R.layout.activity_main);
        database = FrepSession.getInstance(this, null);
        appInfoCache = new AppInfoCache(this);
        bitmapCache = new BitmapCache(this);
        playbackHelper = new PlaybackHelper();
        deviceManager = new DeviceManager();
        updateDisplay();
        calibration = new ScreenCalibration(screenSize, prefsHolder);
        darkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        reloadItems(null, true);
        if (savedInstanceState == null) openSection(R.id.section_list);
        startAds();
    }

    /** Starts the ads once the consent information is up to date; the list shows the banner. */
    private void startAds() {
        final AdController c = new AdController();
        c.activity = this;
        c.handler = handler;
        c.clickListener = new AdClickListener(c);
        c.loadTask = new AdLoader(c);
        c.readyTask = new ActivityLaunch(0, this);
        adController = c;
        c.consentInfo = zza.a(this).b();
        c.consentInfo.c(this, new ConsentRequest.Parameters(), new ConsentCallback(c, this), new AdInitCallback(c));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateDisplay();
        handler.post(new ActionRunnable4(2, this));
        // The list takes in what changed meanwhile outside it (the player's saved recordings);
        // kind 2 has read the state already.
        handler.post(this::reloadFingers);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !prefs.getBoolean("initperm14", false)
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            handler.post(new ActionRunnable4(4, this));
        }
    }

    @Override
    protected void onPause() {
        dismissProgress();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDisplay();
    }

    private void updateDisplay() {
        screenSize = DisplayUtil.getScreenSize(this);
        rotation = DisplayUtil.getWindowManager(this).getDefaultDisplay().getRotation();
        displayType = DisplayUtil.getDisplayType(this);
    }

    @Override
    public void onBackPressed() {
        final Fragment current = getCurrentSection();
        if (current instanceof BaseFragment && ((BaseFragment) current).onBackPressed()) return;
        final FragmentManager fm = getSupportFragmentManager();
        // A section's own stack first (the settings' sub-screen goes back to its header).
        if (current != null && current.getChildFragmentManager().getBackStackEntryCount() > 0) {
            current.getChildFragmentManager().popBackStack();
        } else if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else if (current != null && !String.valueOf(R.id.section_list).equals(current.getTag())) {
            openSection(R.id.section_list);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An answer within half a second came from the system, not the user: the app was denied
        // for good, so its settings page is where the permission is given.
        final boolean denied = grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED;
        if (denied && permissionRequestState == 1 && System.currentTimeMillis() - permissionRequestTime < 500) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
        }
        permissionRequestState = 0;
        refreshStatus();
    }

    // ---- data ----

    public FrepSession getDatabase() {
        return database;
    }

    public AppInfoCache getAppInfoCache() {
        return appInfoCache;
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    public PlaybackHelper getPlaybackHelper() {
        return playbackHelper;
    }

    /** The recording settings of this screen: its mode (rotation) and size. */
    public EventScript.ConfigBlock getConfigBlock() {
        if (configBlock == null) configBlock = new EventScript.ConfigBlock();
        configBlock.setValues(rotation, screenSize.x, screenSize.y, 0);
        return configBlock;
    }

    /** 1 when the window is wider than high, else 0. */
    public int getScreenMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
    }

    public ActionItem findFinger(long id) {
        synchronized (fingers) {
            for (ActionItem f : fingers) {
                if (f != null && f.fileId == id) return f;
            }
        }
        return null;
    }

    public int indexOfEntry(long id) {
        synchronized (fingers) {
            for (int i = 0; i < fingers.size(); i++) {
                final ActionItem f = fingers.get(i);
                if (f != null && f.fileId == id) return i;
            }
        }
        return -1;
    }

    /**
     * Writes the given macros to the database and deletes those whose id is negative (the list
     * marks them so on delete); with sweep every orphaned step and image of the database goes too.
     */
    public void saveFingers(ArrayList<ActionItem> list, boolean sweep) {
        final FrepSession db = database;
        if (list == null || db == null || !db.ensureOpen(500)) return;
        final ArrayList<ActionItem> copy;
        synchronized (fingers) {
            copy = new ArrayList<>(list);
        }
        try {
            db.removeFingers(copy, sweep);
        } finally {
            db.endOperation();
        }
        synchronized (fingers) {
            for (ActionItem f : copy) {
                if (f != null && f.fileId < 0) fingers.remove(f);
            }
        }
    }

    /** Reads the macros from the database again and shows them. */
    public void reloadFingers() {
        reloadItems(changedItems, true);
        refreshViews();
    }

    /**
     * With fromDb reads every macro from the database into fingers; then adds those of added that
     * the list lacks and empties added. Runs on any thread.
     */
    public void reloadItems(ArrayList<ActionItem> added, boolean fromDb) {
        synchronized (fingers) {
            final FrepSession db = database;
            if (fromDb && db != null && db.ensureOpen(500)) {
                final Cursor cursor = db.queryFingers();
                if (cursor != null) {
                    fingers.clear();
                    if (cursor.getCount() > 0) {
                        do {
                            final ActionItem f = new ActionItem();
                            if (db.fingerTable.readRecord(f, cursor)) fingers.add(f);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                db.endOperation();
            }
            if (added != null) {
                synchronized (added) {
                    for (ActionItem f : added) {
                        if (f != null && findFinger(f.fileId) == null) fingers.add(f);
                    }
                    added.clear();
                }
            }
        }
    }

    public void notifyFingersChanged() {
        refreshViews();
    }

    /** Puts the values of an edited copy into the list's macro of the same id. */
    public void onFingerUpdated(ActionItem finger) {
        if (finger == null) return;
        final ActionItem stored = findFinger(finger.fileId);
        if (stored == null) changedItems.add(finger);
        else if (stored != finger) stored.copyFrom(finger);
        refreshViews();
    }

    /** A macro was converted into a new copy (the list's conversion): the copy takes its place. */
    public void onFingerReplaced(long id) {
        final ActionItem old = findFinger(id);
        if (old != null) {
            old.fileId = -id;
            final ArrayList<ActionItem> gone = new ArrayList<>();
            gone.add(old);
            saveFingers(gone, false);
        }
        reloadFingers();
    }

    /** The current section shows the list again, with the macros added meanwhile. */
    public void refreshViews() {
        reloadItems(changedItems, false);
        final Fragment current = getCurrentSection();
        if (current instanceof BaseFragment) ((BaseFragment) current).refresh();
        if (current instanceof FilterSource) ((FilterSource) current).refreshList();
        invalidateOptionsMenu();
    }

    /** Reads everything again, as after a change made outside the screen (service, import). */
    public void reloadViews() {
        refreshStatus();
        reloadFingers();
    }

    public void updateMenu() {
        invalidateOptionsMenu();
    }

    /** The theme's colour for attr, or the colour resource fallback where the theme has none. */
    public int resolveColor(int attr, int fallback) {
        final TypedArray a = getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            if (a.hasValue(0)) return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
        return fallback != 0 ? getColor(fallback) : 0;
    }

    // ---- sections ----

    public Fragment getCurrentSection() {
        return getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Shows a section: the list (R.id.section_list), the settings (R.id.action_prefs_finger), the
     * calibration, the protected apps or the devices. Any other id shows the list.
     */
    public void openSection(int id) {
        final Fragment fragment;
        if (id == R.id.action_prefs_finger) fragment = new SecondFrepSettingsFragment();
        else if (id == R.id.section_calibration) fragment = new CalibrationFragment();
        else if (id == R.id.section_filter) fragment = new FilterDialogFragment();
        else if (id == R.id.section_devices) fragment = new DeviceListFragment();
        else {
            id = R.id.section_list;
            fragment = new FingerListFragment();
        }
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        final Fragment current = getCurrentSection();
        if (current instanceof FilterSource) ((FilterSource) current).onParentHidden();
        fm.beginTransaction().replace(R.id.main_content, fragment, String.valueOf(id)).commit();
    }

    public void showEntryList() {
        openSection(R.id.section_list);
    }

    /** Opens the editor of a macro; with openEditor a macro flow opens on its steps. */
    public void openFinger(long id, boolean openEditor) {
        if (findFinger(id) == null) reloadItems(changedItems, true);
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        final MacroFlowFragment fragment = new MacroFlowFragment();
        final Bundle args = new Bundle();
        args.putLong("fid", id);
        fragment.setArguments(args);
        fragment.needsReload = openEditor;
        fm.beginTransaction().replace(R.id.main_content, fragment, "fid" + id).addToBackStack(null).commit();
    }

    /** The system's accessibility settings, where the app's service is turned on. */
    public void openAccessibilitySettings(boolean withHint) {
        if (withHint) showMessage(R.string.msg_enable_service, 0, 0);
        try {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } catch (Exception e) {
            showMessage(R.string.err_failure_open, 0, R.color.text_warning);
        }
    }

    /** A section came to the front: the action bar shows its title (the app's name without one). */
    public void onFragmentResumed(String tag, CharSequence title) {
        final ActionBar bar = getSupportActionBar();
        if (bar == null) return;
        bar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        bar.setSubtitle(null);
        bar.setDisplayHomeAsUpEnabled(!String.valueOf(R.id.section_list).equals(tag));
        invalidateOptionsMenu();
    }

    public void setSubtitle(CharSequence subtitle) {
        final ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setSubtitle(subtitle);
    }

    /** The list leads to the other sections. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final Fragment current = getCurrentSection();
        if (current == null || String.valueOf(R.id.section_list).equals(current.getTag())) {
            menu.add(Menu.NONE, R.id.action_run_player, 99, serviceEnabled ? R.string.action_stop_player : R.string.action_start_player);
            menu.add(Menu.NONE, R.id.section_filter, 100, R.string.title_protected_apps);
            menu.add(Menu.NONE, R.id.section_devices, 101, R.string.title_devices);
            menu.add(Menu.NONE, R.id.action_prefs_finger, 102, R.string.title_settings);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_run_player) {
            handler.post(new ActionRunnable4(0, this));
            return true;
        }
        if (id == R.id.section_filter || id == R.id.section_devices || id == R.id.action_prefs_finger) {
            openSection(id);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // ---- messages ----

    public void showMessage(int res) {
        showMessage(getText(res), 0, 0);
    }

    public void showMessage(int res, int duration, int colorRes) {
        showMessage(getText(res), duration, colorRes);
    }

    /** A snackbar: duration as Snackbar's (0 long, -1 short, -2 until dismissed), colorRes 0 for the default text colour. */
    public void showMessage(final CharSequence text, final int duration, final int colorRes) {
        // Background tasks (export, import) report through here; the snackbar is made on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showMessage(text, duration, colorRes);
                }
            });
            return;
        }
        final Snackbar bar = makeSnackbar(text, duration, colorRes, null);
        if (bar != null) bar.show();
    }

    /** A notice that stays until its action or dismissNotice; icon 0 for none. */
    public void showActionMessage(CharSequence text, int colorRes, int actionRes, View.OnClickListener action, int icon) {
        final Snackbar bar = makeSnackbar(text, Snackbar.LENGTH_INDEFINITE, colorRes, icon != 0 ? getDrawable(icon) : null);
        if (bar == null) return;
        if (actionRes != 0) bar.setAction(actionRes, action);
        bar.show();
    }

    /**
     * A notice that stays: action on its button, tapClick on its text, callback told when it goes.
     * The list shows its progress with it.
     */
    public void showActionSnackbar(CharSequence text, int colorRes, int actionRes, View.OnClickListener action,
                                   Snackbar.Callback callback, View.OnClickListener tapClick, Drawable icon) {
        final Snackbar bar = makeSnackbar(text, Snackbar.LENGTH_INDEFINITE, colorRes, icon);
        if (bar == null) return;
        if (actionRes != 0) bar.setAction(actionRes, action);
        if (callback != null) bar.addCallback(callback);
        if (tapClick != null) bar.getView().setOnClickListener(tapClick);
        bar.show();
    }

    /** Updates the text and icon of the notice on show, or shows a new one. */
    public void showProgressSnackbar(Drawable icon, CharSequence text) {
        final Snackbar bar = snackbar;
        if (bar != null && bar.isShownOrQueued()) {
            final TextView view = bar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            bar.setText(text);
            if (view != null) view.setCompoundDrawablesRelative(icon, null, null, null);
            return;
        }
        final Snackbar made = makeSnackbar(text, Snackbar.LENGTH_INDEFINITE, 0, icon);
        if (made != null) made.show();
    }

    private Snackbar makeSnackbar(CharSequence text, int duration, int colorRes, Drawable icon) {
        final View root = findViewById(R.id.main_coordinator);
        if (root == null) return null;
        final Snackbar bar = Snackbar.make(root, text, duration);
        final TextView view = bar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (view != null) {
            view.setMaxLines(5);
            if (colorRes != 0) view.setTextColor(getColor(colorRes));
            if (icon != null) {
                if (icon.getBounds().isEmpty()) icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                view.setCompoundDrawablesRelative(icon, null, null, null);
                view.setCompoundDrawablePadding((int) (8 * getResources().getDisplayMetrics().density));
            }
        }
        if (snackbar != null) snackbar.dismiss();
        snackbar = bar;
        return bar;
    }

    public void dismissNotice() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /** A dialog with a spinner that stays until dismissProgress. */
    public void showProgress(CharSequence title, CharSequence message) {
        dismissProgress();
        final ProgressBar bar = new ProgressBar(this);
        final int pad = (int) (16 * getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        progressDialog = new AlertDialog.Builder(this).setTitle(TextUtils.isEmpty(title) ? null : title)
                .setMessage(message).setView(bar).setCancelable(false).create();
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showHelp(int res) {
        new AlertDialog.Builder(this).setTitle(R.string.title_help).setMessage(res)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    // ---- service and permissions ----

    /** Whether the player runs; with query the running services are read again. */
    public boolean isServiceRunning(boolean query) {
        if (query) serviceEnabled = DeviceManager.isServiceRunning(this);
        return serviceEnabled;
    }

    /** Whether the app's accessibility service, which plays the touches, is on. */
    public boolean isTouchServiceOn() {
        final String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return DisplayUtil.accService != null || (enabled != null && enabled.contains(getPackageName() + "/"));
    }

    /**
     * Starts the player (run) or stops it. Without the touch service and root a notice asks to
     * turn the service on instead; where the player captures through the media projection (below
     * Android 11) its consent is asked first.
     */
    public void updateRunState(boolean run) {
        if (!run) {
            FingerServiceHelper.stopFingerService(this);
            serviceEnabled = false;
        } else if (!isTouchServiceOn() && !DeviceManager.isRootMode()) {
            showActionMessage(getText(R.string.msg_service_off), R.color.text_warning, R.string.action_turn_on,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAccessibilitySettings(false);
                        }
                    }, 0);
        } else {
            final MultiTaskRunnable start = new MultiTaskRunnable(deviceManager, this, handler, new TaskCallback(this), 2);
            final ScreenRecorder recorder = ScreenRecorder.getInstance(this);
            new Thread(Build.VERSION.SDK_INT < Build.VERSION_CODES.R && recorder.shouldRequestProjection()
                    ? new RecordRequestTask(deviceManager, recorder, this, handler, new Object(), new TaskCallback(this), start)
                    : start, "FREPSTART").start();
        }
        invalidateOptionsMenu();
    }

    /** Reads the service, root and settings state again. */
    public void refreshStatus() {
        isServiceRunning(true);
        remoteEnabled = DeviceManager.isRootMode() && DeviceManager.findServer(false) != null;
        autoStart = AppSettings.autoStart;
        invalidateOptionsMenu();
    }

    /** Asks for the notification permission that the player's progress needs. */
    public void requestPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        new AlertDialog.Builder(this).setMessage(R.string.msg_permission_notification)
                .setPositiveButton(android.R.string.ok, new DialogActionListener(this, 1, 2, Manifest.permission.POST_NOTIFICATIONS))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** The device id check ended. */
    public void finishDeviceIdCheck() {
        busy = false;
        dismissProgress();
    }

    /** The devices changed: the device screen reads them again; with notify a message says so. */
    public void refreshDeviceInfo(boolean notify) {
        if (notify) showMessage(R.string.msg_devices_updated);
        refreshViews();
    }

    /** An image file was picked in the action panel: its size is this screen's from now. */
    public void onImageSelected(int width, int height, StorageEntry entry) {
        if (width > 0 && height > 0 && (screenSize == null || screenSize.x <= 0)) screenSize = new Point(width, height);
    }

    /** Runs after the root helper or the screen capture request is done: the state is read again. */
    public static class TaskCallback implements Runnable {
        public final MainActivity activity;

        public TaskCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (!activity.isFinishing()) activity.refreshStatus();
        }
    }

    /**
     * Writes the selected macros (all when none is selected) with their steps and images into an
     * archive at uri, with the export settings the activity keeps (password, calibration).
     */
    public static class ExportRunnable implements Runnable {
        public final MainActivity activity;
        public final Uri uri;
        public final ArrayList<ActionItem> selected;
        public final NotificationManager notificationManager;

        public ExportRunnable(MainActivity activity, Uri uri, ArrayList<ActionItem> selected, NotificationManager notificationManager) {
            this.activity = activity;
            this.uri = uri;
            this.selected = selected;
            this.notificationManager = notificationManager;
        }

        @Override
        public void run() {
            final MainActivity a = this.activity;
            boolean done = false;
            try {
                done = export(a);
            } catch (Exception e) {
                done = false;
            }
            final boolean success = done;
            a.exportMode = 0;
            a.exportPassword = null;
            a.handler.post(new Runnable() {
                @Override
                public void run() {
                    a.dismissProgress();
                    a.showMessage(success ? R.string.str_expsucc : R.string.str_expfail);
                }
            });
        }

        private boolean export(MainActivity a) throws Exception {
            final ArrayList<ActionItem> list = new ArrayList<>();
            if (selected != null && selected.size() > 0) list.addAll(selected);
            else synchronized (a.fingers) {
                list.addAll(a.fingers);
            }
            if (a.exportCalibration != null) {
                // The list may hold another object for the calibration's row: it goes in once, as exportCalibration.
                list.removeIf(f -> f != null && f.fileId == a.exportCalibration.fileId);
                list.add(a.exportCalibration);
            }
            if (list.isEmpty()) return false;
            final FrepSession db = a.getDatabase();
            final File dir = new File(a.getCacheDir(), "export");
            clear(dir);
            if (!dir.mkdirs()) return false;
            final File dbFile = new File(dir, "records.db");
            // The archive's data is a copy of the database without the macros that are not sent.
            if (db == null || !db.ensureOpen(500)) return false;
            try {
                // Moves what the write-ahead log holds into the file before it is copied.
                final Cursor checkpoint = db.database.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
                if (checkpoint != null) {
                    checkpoint.moveToFirst();
                    checkpoint.close();
                }
                FileUtils.copyFile(a.getDatabasePath(db.dbName), dbFile);
            } finally {
                db.endOperation();
            }
            final FrepSession copy = new FrepSession(a, dbFile.getAbsolutePath(), true);
            final ArrayList<Long> drop = new ArrayList<>();
            final ArrayList<File> images = new ArrayList<>();
            if (!copy.ensureOpen(0)) return false;
            try {
                final Cursor cursor = copy.queryFingers();
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        do {
                            final long id = cursor.getLong(0);
                            boolean keep = false;
                            for (ActionItem f : list) keep |= f != null && f.fileId == id;
                            if (!keep) drop.add(id);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                copy.removeFingersById(drop);
                // The images kept in files lie beside the app's database under their names.
                final File imageDir = a.getDatabasePath(db.dbName).getParentFile();
                final Cursor rows = copy.memimgTable.queryImages(copy.database, "", "");
                if (rows != null) {
                    if (rows.getCount() > 0) {
                        do {
                            final Selections.AppRef ref = new Selections.AppRef();
                            ref.load(rows, copy.memimgTable.columnIndices);
                            if (ref.fileName != null) images.add(new File(imageDir, ref.fileName));
                        } while (rows.moveToNext());
                    }
                    rows.close();
                }
            } finally {
                copy.endOperation();
                copy.close();
            }
            // The properties that the import shows and checks: the macros, the database version,
            // the device and its screen, and the calibration when it is sent.
            final HashMap<String, String> properties = new HashMap<>();
            final StringBuilder names = new StringBuilder();
            for (ActionItem f : list) {
                if (f != null && f != a.exportCalibration) names.append(names.length() > 0 ? "\n" : "").append(f.name);
            }
            properties.put("fingernum", String.valueOf(list.size()));
            properties.put("names", names.toString());
            properties.put("f2db", "7");
            properties.put("machine", Build.MODEL);
            properties.put("android", Build.VERSION.RELEASE);
            properties.put("screenwidth", String.valueOf(a.screenSize.x));
            properties.put("screenheight", String.valueOf(a.screenSize.y));
            if (a.exportCalibration != null) ScreenCalibration.putProperties(a.prefsHolder, properties);
            final NotificationHelper.ProgressNotificationBuilder builder = new NotificationHelper.ProgressNotificationBuilder();
            builder.activity = a;
            builder.title = a.getText(R.string.title_export);
            builder.icon = R.drawable.ic_archive_24dp;
            builder.when = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.channelId = NotificationHelper.getChannel(a, false, null).getId();
            final FrepArchive archive = new FrepArchive(a);
            try (OutputStream out = a.getContentResolver().openOutputStream(uri)) {
                if (out == null) return false;
                return archive.export(out, properties, dbFile, images, a.exportPassword, notificationManager, builder);
            } finally {
                clear(dir);
            }
        }

        private static void clear(File dir) {
            final File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) f.delete();
            }
            dir.delete();
        }
    }
}
