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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings, protected apps, calibration, devices and theme jobs (issue 12), each driven from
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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** Taps the row of a preference in its screen's list. */
    private static void click(PreferenceFragmentCompat screen, String key) {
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

    /** The content of the settings' picker dialog. */
    private View picker() {
        final Dialog dialog = SecondFrepSettingsFragment.dialog;
        assertTrue(dialog.isShowing());
        return dialog.findViewById(android.R.id.content) == null ? null
                : ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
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
        assertEquals(StrTagGridView.TAG_COLORS[2], ((StrPreferenceXTagColor) screen.findPreference("panel_countcolor")).tagSetting);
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
        tapItem((AdapterView<?>) ((android.view.ViewGroup) PopupMenuHelper.dialog.findViewById(android.R.id.content)).getChildAt(0), 0);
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
}
