package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings, protected apps, calibration, devices and theme jobs, each driven from
 * MainActivity, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity activity;

    /** Starts the app and opens a section through the list's options menu. */
    private Fragment open(int sectionId) {
        // the pickers' dialogs are static: none is left from an earlier test's activity
        SecondFrepSettingsFragment.dialog = null;
        PopupMenuHelper.dialog = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(shadowOf(activity).clickMenuItem(sectionId));
        idle();
        return activity.getCurrentSection();
    }

    /** Opens the settings and one of their sub-screens from its header row. */
    private PreferenceFragmentCompat openScreen(String key) {
        open(R.id.action_prefs_finger);
        click(shownScreen(), key);
        return shownScreen();
    }

    /** The settings' statics that loaded values fall back to are the app's defaults again. */
    @After
    public void resetStatics() {
        Settings2.ProtectAppSettings.protectPolicy = true;
        Settings2.ProtectAppSettings.protectApps = null;
        ThemeHelper.colorFilter = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** Taps the row of a preference in its screen's list. */
    static void click(PreferenceFragmentCompat screen, String key) {
        final RecyclerView list = screen.getListView();
        layout(list);
        final int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    /** Taps the cell at pos of a grid or list. */
    private static void tapItem(AdapterView<?> view, int pos) {
        layout(view);
        view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
        idle();
    }

    private SecondFrepSettingsFragment settings() {
        return (SecondFrepSettingsFragment) activity.getCurrentSection();
    }

    private PreferenceFragmentCompat shownScreen() {
        return (PreferenceFragmentCompat) settings().getChildFragmentManager().findFragmentById(R.id.settings_prefs);
    }

    private SharedPreferences config() {
        return Settings2.getConfigPrefs(activity, false);
    }

    /** The view a dialog shows. */
    private static View content(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The view of the settings' picker dialog. */
    private static View picker() {
        return content(SecondFrepSettingsFragment.dialog);
    }

    @Test
    public void opensSettingsAndEachSubScreen() {
        open(R.id.action_prefs_finger);
        for (String key : SecondFrepSettingsFragment.screenKeys) {
            click(shownScreen(), key);
            assertEquals(key, shownScreen().getTag());
            assertTrue(shownScreen().getPreferenceScreen().getPreferenceCount() > 0);
            activity.onBackPressed();
            idle();
            assertEquals("head", shownScreen().getTag());
        }
        // the accessibility row opens the system's page where the service is turned on
        click(shownScreen(), "open_accc");
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void changedPreferenceIsStoredWithItsSummaryAndDependents() {
        final PreferenceFragmentCompat screen = openScreen("screen_simple");
        assertFalse(screen.findPreference("simple_inputgapsec").isEnabled());
        click(screen, "simple_continuerec");
        final DialogFragment listDialog = (DialogFragment) settings().getChildFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        tapItem(((AlertDialog) listDialog.getDialog()).getListView(), 1);
        assertEquals("1", config().getString("simple_continuerec", null));
        assertEquals(activity.getString(2131887078), screen.findPreference("simple_continuerec").getSummary());
        assertTrue(screen.findPreference("simple_inputgapsec").isEnabled());
    }

    @Test
    public void tagColourPickerStoresTheColour() {
        final PreferenceFragmentCompat screen = openScreen("screen_panel");
        click(screen, "panel_countcolor");
        tapItem((StrTagGridView) picker(), 2);
        assertEquals(StrTagGridView.TAG_COLORS[2], config().getInt("panel_countcolor", 0));
        assertEquals(StrTagGridView.TAG_COLORS[2], ((StrPreferenceXTagColor) screen.findPreference("panel_countcolor")).setting);
        assertNull(SecondFrepSettingsFragment.dialog);
    }

    @Test
    public void meshPickerStoresTheType() {
        final PreferenceFragmentCompat screen = openScreen("screen_simple");
        click(screen, "overlay_fullmesh");
        tapItem((StrMeshGridView) picker(), 1);
        assertEquals(1, config().getInt("overlay_fullmesh", -1));
        assertNull(SecondFrepSettingsFragment.dialog);
    }

    @Test
    public void cursorPickerStoresTheIconAndShowsItOnTheAlphaBar() {
        final PreferenceFragmentCompat screen = openScreen("screen_simple");
        click(screen, "simple_cursoricon");
        tapItem((StrCursorGridView) picker(), 3);
        assertEquals(3, config().getInt("simple_cursoricon", -1));
        assertNotNull(screen.findPreference("simple_cursoralpha").getIcon());
    }

    @Test
    public void orderPickerStoresTheNewOrder() {
        final PreferenceFragmentCompat screen = openScreen("screen_panel");
        click(screen, "panel_longtaporder");
        final DVListOrder order = (DVListOrder) picker();
        final RecyclerView rows = order.findViewById(R.id.dv_list);
        layout(rows);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // the first cell of the popup's grid empties the slot
        tapItem((AdapterView<?>) content(PopupMenuHelper.dialog), 0);
        order.findViewById(R.id.dv_positive).performClick();
        idle();
        assertEquals("2,3,4", config().getString("panel_longtaporder", null));
        assertEquals("2,3,4", screen.findPreference("panel_longtaporder").getSummary());
        assertNull(SecondFrepSettingsFragment.dialog);
    }

    @Test
    public void screenSizePickerStoresAndClearsTheSize() {
        final PreferenceFragmentCompat screen = openScreen("screen_system");
        click(screen, "sys_screensize");
        assertNull(SecondFrepSettingsFragment.dialog);
        // the size is asked for only with screen type 1 or 2
        ((ListPreference) screen.findPreference("sys_screentype")).setValue("1");
        click(screen, "sys_screensize");
        DVInputSize size = (DVInputSize) picker();
        size.widthEdit.setText("1080");
        size.heightEdit.setText("2400");
        size.findViewById(R.id.dv_apply).performClick();
        idle();
        assertEquals("1080,2400", config().getString("sys_screensize", null));
        click(screen, "sys_screensize");
        size = (DVInputSize) picker();
        assertEquals("2400", size.heightEdit.getText().toString());
        size.findViewById(R.id.dv_clear).performClick();
        assertEquals("", config().getString("sys_screensize", null));
    }

    @Test
    public void chosenThemeIsStoredAndAppliedAtStart() {
        final PreferenceFragmentCompat screen = openScreen("screen_screen");
        click(screen, "theme");
        final DVTheme theme = (DVTheme) picker();
        theme.rightButton.performClick();
        theme.hueSeekBar.setProgress(14);
        theme.findViewById(R.id.dv_positive).performClick();
        idle();
        // theme 1, hue 30 degrees in steps of 5 in the second byte
        assertEquals(1 | (6 << 8), config().getInt("theme", 0));
        final MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        final android.util.TypedValue value = new android.util.TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.background_llmainpanel, value, true);
        assertEquals(R.drawable.sel_grey_edge, value.resourceId);
        assertNotNull(ThemeHelper.colorFilter);
    }

    /** Installs launchable apps, as the protected-app list reads them. */
    private static void installApps(String... packages) {
        final org.robolectric.shadows.ShadowPackageManager pm = shadowOf(
                org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        for (String pkg : packages) {
            final android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            final android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void protectedAppListSelectsSwitchesModeAndSaves() {
        installApps("com.example.mail", "com.example.maps", "com.example.game");
        final FilterDialogFragment filter = (FilterDialogFragment) open(R.id.section_filter);
        assertTrue(filter.allPackages.contains("@com.example.mail"));
        final int all = filter.allPackages.size();
        // protect mode at first, with the two apps that need unrestricted access always in
        assertEquals(java.util.Arrays.asList("#callscreen", "@com.android.vending"), filter.selectedPackages);
        // the fab starts the selection, a tap picks an app, the fab again ends it
        filter.fab.performClick();
        tapItem(filter.appSelector.listView, filter.appSelector.keys.indexOf("@com.example.maps"));
        filter.fab.performClick();
        assertEquals(3, filter.selectedPackages.size());
        assertTrue(filter.selectedPackages.contains("@com.example.maps"));
        // menu 4 (all) and 5 (none)
        shadowOf(activity).clickMenuItem(4);
        assertTrue(filter.selectedPackages.containsAll(filter.allPackages));
        shadowOf(activity).clickMenuItem(5);
        assertEquals(2, filter.selectedPackages.size());
        // menu 3 switches to exclude mode with the complement of the list
        shadowOf(activity).clickMenuItem(3);
        final android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(filter.protectEnabled);
        assertEquals(all - 1, filter.selectedPackages.size());
        // menu 1 saves
        shadowOf(activity).clickMenuItem(1);
        assertFalse(config().getBoolean("protectpolicy", true));
        assertTrue(config().getString("protectapp", "").contains("@com.example.mail"));
    }

    @Test
    public void calibrationScreenStoresTheAdjustedAxes() {
        open(R.id.action_prefs_finger);
        click(shownScreen(), "open_calib");
        final CalibrationFragment calib = (CalibrationFragment) activity.getCurrentSection();
        calib.getView().findViewById(R.id.calib_adjust).performClick();
        // Back closes the dialog; Adjust opens it again
        final Dialog first = calib.dialog;
        first.onBackPressed();
        idle();
        calib.getView().findViewById(R.id.calib_adjust).performClick();
        assertTrue(calib.dialog != first && calib.dialog.isShowing());
        final DVAdjustTouch adjust = (DVAdjustTouch) calib.dialog.findViewById(R.id.adjust_left).getParent();
        adjust.leftEdit.setText("5");
        adjust.bottomEdit.setText("7");
        adjust.rotationGroup.check(R.id.adjust_rot1);
        adjust.bottomEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        final SharedPreferences prefs = activity.prefsHolder.prefs;
        assertEquals("5 0 0 7", prefs.getString("touchextra", null));
        assertEquals(1, prefs.getInt("touchrot", 0));
        assertNull(calib.dialog);
        assertEquals(activity.getString(R.string.calib_rotation, 90), calib.rotationText.getText().toString());
    }

    @Test
    public void deviceListShowsTheDevicesAndSavesAnEdit() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final java.util.ArrayList<FrepStore.DeviceRecord> devices = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) {
            final FrepStore.DeviceRecord d = new FrepStore.DeviceRecord();
            d.devId = 3 + i;
            d.name = "touch" + i;
            devices.add(d);
        }
        assertTrue(activity.getDatabase().ensureOpen(500));
        activity.getDatabase().saveDevices(devices);
        activity.getDatabase().endOperation();
        shadowOf(activity).clickMenuItem(R.id.section_devices);
        idle();
        final DeviceListFragment list = (DeviceListFragment) activity.getCurrentSection();
        assertEquals(2, list.primaryList.getAdapter().getItemCount());
        shadowOf(activity).clickMenuItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(list.editMode);
        // a swipe to the right forgets the first device; leaving the screen saves the list
        final View root = activity.getWindow().getDecorView();
        layout(root);
        final View row = list.primaryList.getChildAt(0);
        final float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.primaryList.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 60; x <= 1000; x += 50) {
            list.primaryList.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + x / 10, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.primaryList.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, 1000, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(1, list.calibration.devices.size());
        activity.onBackPressed();
        idle();
        final java.util.ArrayList<FrepStore.DeviceRecord> stored = new java.util.ArrayList<>();
        activity.getDatabase().listDevices(stored, 0);
        assertEquals(1, stored.size());
        assertEquals(4, stored.get(0).devId);
    }

    @Test
    public void dependentSettingsFollowTheirKeys() {
        PreferenceFragmentCompat screen = openScreen("screen_panel");
        // the smallest text size never exceeds the text size
        ((StrPreferenceXSeekBar) screen.findPreference("panel_textsp")).setValue(8);
        assertEquals(8, config().getInt("panel_textmin", 0));
        // replacing screenshots needs both the screenshot and the resume setting on
        ((ListPreference) screen.findPreference("panel_screenshot")).setValue("1");
        assertTrue(screen.findPreference("panel_replaceshot").isEnabled());
        ((ListPreference) screen.findPreference("panel_resumeseq")).setValue("0");
        assertFalse(screen.findPreference("panel_replaceshot").isEnabled());
        activity.onBackPressed();
        idle();
        // the progress image only for the second kind of continued recording
        click(shownScreen(), "screen_precise");
        screen = shownScreen();
        ((ListPreference) screen.findPreference("precise_continuerec")).setValue("1");
        assertTrue(screen.findPreference("precise_inputgapsec").isEnabled());
        assertFalse(screen.findPreference("precise_progimage").isEnabled());
        activity.onBackPressed();
        idle();
        // a process notice of 16 alone allows neither the silent type nor the united toast
        click(shownScreen(), "screen_notif");
        screen = shownScreen();
        ((ListPreference) screen.findPreference("notif_playprocess")).setValue("16");
        assertFalse(screen.findPreference("notif_silenttype").isEnabled());
        assertFalse(screen.findPreference("unitetoast").isEnabled());
        ((ListPreference) screen.findPreference("notif_playprocess")).setValue("1");
        assertTrue(screen.findPreference("notif_silenttype").isEnabled());
    }

    @Test
    public void themeDialogWrapsStoresANegativeHueAndResets() {
        final PreferenceFragmentCompat screen = openScreen("screen_screen");
        click(screen, "theme");
        DVTheme theme = (DVTheme) picker();
        theme.leftButton.performClick();
        assertEquals(11, theme.themeNumber);
        theme.hueSeekBar.setProgress(10);
        assertNotNull(theme.hueFilter);
        theme.findViewById(R.id.dv_positive).performClick();
        idle();
        assertEquals(-30, ThemeHelper.hueShift(config().getInt("theme", 0)));
        assertTrue(screen.findPreference("theme").getSummary().toString().contains("-30"));
        // a long press on the name goes back to the first theme without a hue
        click(screen, "theme");
        theme = (DVTheme) picker();
        assertEquals(-30, theme.colorHue);
        theme.titleView.performLongClick();
        assertEquals(0, theme.themeNumber);
        assertNull(theme.hueFilter);
        // cancel keeps the stored theme
        theme.findViewById(R.id.dv_cancel).performClick();
        assertEquals(-30, ThemeHelper.hueShift(config().getInt("theme", 0)));
    }

    @Test
    public void protectedAppRulesAndItsDialogsOneShotEach() {
        installApps("com.example.mail");
        final FilterDialogFragment filter = (FilterDialogFragment) open(R.id.section_filter);
        // without unrestricted access the call screen stays on the protect list: unpicked, it
        // comes back when the selection ends
        filter.fab.performClick();
        tapItem(filter.appSelector.listView, filter.appSelector.keys.indexOf("#callscreen"));
        assertFalse(filter.appSelector.getSelectedKeys().contains("#callscreen"));
        tapItem(filter.appSelector.listView, filter.appSelector.keys.indexOf("@com.example.mail"));
        filter.fab.performClick();
        assertTrue(filter.selectedPackages.contains("#callscreen"));
        // revert drops the unsaved pick
        shadowOf(activity).clickMenuItem(2);
        assertFalse(filter.selectedPackages.contains("@com.example.mail"));
        // a cancelled switch changes nothing, and the next dialog's button still works
        shadowOf(activity).clickMenuItem(3);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(filter.protectEnabled);
        shadowOf(activity).clickMenuItem(3);
        dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(filter.protectEnabled);
        // in exclude mode a tap on the call screen is refused with a message
        filter.fab.performClick();
        tapItem(filter.appSelector.listView, filter.appSelector.keys.indexOf("#callscreen"));
        assertFalse(filter.appSelector.getSelectedKeys().contains("#callscreen"));
        // leaving the screen saves it
        activity.onBackPressed();
        idle();
        assertFalse(config().getBoolean("protectpolicy", true));
    }
}
