/*
 * Hosts the settings screen: a header list of preferences in a child container, plus one of six
 * preference sub-screens. The sub-screen opens beside the header when the layout has
 * settings_prefs2, and otherwise replaces the header with a back-stack entry. Clicks from the
 * header and sub-screens all come back to onPreferenceClick. That method either swaps the
 * sub-screen, opens another app section, starts a consent update or root check, or builds a custom
 * dialog kept in the static dialog field. Selections in the grid dialogs come back through
 * onItemClick and are written into a preference of the panel or simple fragment. A
 * SharedPreferences listener, registered in onResume and removed in onDestroy, refreshes summaries
 * and enabled states in every created child fragment, while currentKey remembers which sub-screen
 * onResume must rebuild.
 */
package com.welralio.secondfrep;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.internal.consent_sdk.zza;
import consent.ConsentRequest;

import java.util.ArrayList;

/**
 * The fragment acts as three listeners at once: the click listener for preferences in the header
 * and in every sub-screen, the change listener on the config preferences, and the item listener of
 * each grid dialog it shows.
 */
public class SecondFrepSettingsFragment extends BaseFragment
          implements Preference.OnPreferenceClickListener,
                SharedPreferences.OnSharedPreferenceChangeListener,
                AdapterView.OnItemClickListener {

    /**
     * Keys of the six header entries that open sub-screens; getScreenFragment maps each one to a
     * fragment. HeaderPreferenceFragment reads indices 0 to 5 of this array, so it must keep at
     * least six entries.
     */
    public static final String[] screenKeys = new String[] {
                "screen_panel", "screen_simple", "screen_precise",
                "screen_notif", "screen_screen", "screen_system"
        };

    /**
     * Shared by all instances, so only one custom dialog can be open at a time. Every branch that
     * builds a dialog first checks that none is showing. onDestroy cancels and clears it, and so
     * does any image selection in onItemClick.
     */
    public static Dialog dialog = null;
    /**
     * Config preferences loaded in onCreate; this fragment is registered as their change listener
     * in onResume and removed in onDestroy.
     */
    public SharedPreferences prefs;

    /**
     * Rebuilt on every onResume, so any preference state set on an older header instance is not
     * kept.
     */
    public HeaderPreferenceFragment headerFragment = null;
    /**
     * Tag of the fragment shown in the content container; "head" means only the header is shown,
     * and then onResume opens no sub-screen. It is set on a screen click and refreshed from the
     * container by syncCurrentKey and onDestroy; a null lookup never overwrites it.
     */
    public String currentKey = "head";
    /**
     * Cached sub-screen fragments, created lazily by getScreenFragment or replaced when it is
     * asked to recreate. onItemClick and the theme dialog read preferences through them, so a
     * value chosen before the matching fragment exists is not stored.
     */
    public PanelPreferenceFragment panelFragment = null;
    public SimplePreferenceFragment simpleFragment = null;
    public PrecisePreferenceFragment preciseFragment = null;
    public NotifPreferenceFragment notifFragment = null;
    public ScreenPreferenceFragment screenFragment = null;
    public SystemPreferenceFragment systemFragment = null;

    /**
     * Refreshes one changed key in one fragment. A null fragment, or a null or empty key, does
     * nothing. The lookup misses harmlessly in fragments that lack the key, and
     * updateDependentPrefs only runs the rules that name this key.
     */
    public static void refreshPreference(PreferenceFragmentCompat prefFragment, String key) {
        if ((prefFragment == null) || (key == null) || (key.length() <= 0)) {
            return;
        }
        Preference objPref = prefFragment.findPreference(key);
        if (objPref != null) {
            SecondFrepSettingsFragment.updateSummary(objPref);
        }
        SecondFrepSettingsFragment.updateDependentPrefs(prefFragment, key);
    }

    /**
     * Refreshes the top-level items of the screen; updateSummary recurses into categories itself.
     * The null key then runs every dependency rule, so enabled states match the stored values.
     * This needs the preference screen to be set already.
     */
    public static void refreshAllPreferences(PreferenceFragmentCompat prefFragment) {
        PreferenceGroup rootGroup = prefFragment.getPreferenceScreen();
        for (int i = 0; i < rootGroup.getPreferenceCount(); ++i) {
            Preference objPref = rootGroup.getPreference(i);
            if (objPref != null) {
                SecondFrepSettingsFragment.updateSummary(objPref);
            }
        }
        SecondFrepSettingsFragment.updateDependentPrefs(prefFragment, null);
    }

    /**
     * Sub-screens call this from onResume with their parent. It copies the tag of whatever now
     * sits in the content container into currentKey, so the key follows back navigation. For
     * example, when back pops a sub-screen in single-pane mode, the header resumes and currentKey
     * becomes "head". A non-settings parent or a null lookup leaves currentKey unchanged.
     */
    public static void syncCurrentKey(Fragment fragment) {
        if ((fragment != null) && (fragment instanceof SecondFrepSettingsFragment)) {
            SecondFrepSettingsFragment settingsFragment = (SecondFrepSettingsFragment) fragment;
            String key = settingsFragment.getCurrentKey();
            if (key != null) {
                settingsFragment.currentKey = key;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here, before onResume registers the listener on it.
        prefs = Settings2.getConfigPrefs(getContext(), false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout may or may not contain settings_prefs2. Its presence is what every
        // transaction and getCurrentKey test to choose between the two-pane and single-pane
        // layouts.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        Bundle args = getArguments();
        if (args != null) {
            int num = args.getInt("num", 0);
        }
        return view;
    }

    @Override
    public final void onDestroy() {
        // The dialog is built on this fragment's context, and the field is static, so both the
        // window and the reference are dropped here.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            dialog = null;
        }
        // If the view has already been released, getCurrentKey returns null and currentKey keeps
        // its last value.
        String key = getCurrentKey();
        if (key != null) {
            currentKey = key;
        }
        // Pairs with the registration in onResume.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registered on each resume; onDestroy removes it.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Popping the whole child back stack (null name, inclusive) before replacing makes sure
        // the container starts from a fresh header with no stale sub-screen entries.
        headerFragment = new HeaderPreferenceFragment();
        getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction addTransaction = getChildFragmentManager().beginTransaction();
        // The "head" tag is what getCurrentKey and syncCurrentKey report while the header is shown
        // alone.
        addTransaction.replace(R.id.settings_prefs, headerFragment, "head");
        addTransaction.commit();

        // Rebuilds the sub-screen that was open, using recreate = true so that a new instance is
        // attached rather than the one the back-stack pop just removed.
        if ((currentKey != null) && !currentKey.equals("head")) {
            PreferenceFragmentCompat prefContentFragment = getScreenFragment(currentKey, true);
            if (prefContentFragment != null) {
                // In two-pane mode the sub-screen fills the right pane with no back-stack entry;
                // in single-pane mode it replaces the header, and the back-stack entry lets back
                // return to it.
                if (getView().findViewById(R.id.settings_prefs2) != null) {
                    FragmentTransaction setTrans = getChildFragmentManager().beginTransaction();
                    setTrans.replace(R.id.settings_prefs2, prefContentFragment, currentKey);
                    setTrans.commit();
                } else {
                    FragmentTransaction previousAdd = getChildFragmentManager().beginTransaction();
                    previousAdd.replace(R.id.settings_prefs, prefContentFragment, currentKey);
                    previousAdd.addToBackStack(null);
                    previousAdd.commit();
                }
            }
        }

        MainActivity mainActivity = getMainActivity();
        // Tells the activity this fragment resumed, identified by its tag.
        if (mainActivity != null) {
            mainActivity.onFragmentResumed(getTag(), null);
        }
    }

    @Override
    public final boolean onBackPressed() {
        // Never consumes back, so the caller handles it.
        return false;
    }

    /**
     * Dispatches on the preference key. Screen keys swap the sub-screen, and the action keys
     * (open_calib, open_accc, open_eea, check_rooted) return true. The dialog keys act only when
     * the preference has the matching custom type, and they fall through to return false. Any
     * other key returns false.
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {

        // A null or empty key cannot name a screen or an action.
        if (TextUtils.isEmpty(preference.getKey())) {
            return false;
        }
        String key = preference.getKey();

        PreferenceFragmentCompat nextFragment = null;
        if (key != null) {
            // Reuses the cached fragment. A null result means the key is not a screen key, and the
            // action branches below are tried instead.
            nextFragment = getScreenFragment(key, false);
        }

        if (nextFragment != null) {
            // Clicking the screen that is already shown changes nothing, but the click still
            // counts as handled.
            if ((currentKey != null) && (!currentKey.equals(key))) {
                // Set before the transaction, so the new fragment's tag and currentKey agree.
                currentKey = key;
                // Two-pane mode swaps the right pane in place. Single-pane mode replaces the
                // header and adds a back-stack entry, so back returns to the header list.
                if (getView().findViewById(R.id.settings_prefs2) != null) {
                    FragmentTransaction setTransaction = getChildFragmentManager().beginTransaction();
                    setTransaction.replace(R.id.settings_prefs2, nextFragment, currentKey);
                    setTransaction.commit();
                } else {
                    FragmentTransaction setTransaction = getChildFragmentManager().beginTransaction();
                    setTransaction.replace(R.id.settings_prefs, nextFragment, currentKey);
                    setTransaction.addToBackStack(null);
                    setTransaction.commit();
                }
            }
            return true;
        } else if ((key != null) && key.equals("open_calib")) {
            // Assumes this fragment is attached to MainActivity; a null activity would throw here.
            MainActivity mainActive = getMainActivity();
            mainActive.openSection(R.id.section_calibration);
            return true;
        } else if ((key != null) && key.equals("open_accc")) {
            MainActivity mainActative = getMainActivity();
            mainActative.openAccessibilitySettings(false);
            return true;
        } else if ((key != null) && key.equals("open_eea")) {
            MainActivity mainActive = getMainActivity();
            // Without an ad controller there is nothing to request, and only a message is shown.
            AdController adController = mainActive.adController;
            if (adController != null) {
                ActivityLaunch action = new ActivityLaunch(1, mainActive);
                // The consent information object is obtained once and then cached on the
                // controller for later clicks.
                if (adController.consentInfo == null) {
                    adController.consentInfo = zza.a(mainActive).b();
                }
                // Starts a consent update request. UpdateSuccess receives the controller, the
                // activity and the ActivityLaunch action; AdInitCallback receives the controller.
                adController.consentInfo.c(mainActive, new ConsentRequest.Parameters(),
                        new ConsentListeners.UpdateSuccess(adController, mainActive, action),
                        new AdInitCallback(adController));
            } else {
                mainActive.showMessage(R.string.no_ads);
            }
            return true;
        } else if ((key != null) && key.equals("check_rooted")) {
            // Switches to the list section before the check starts.
            getMainActivity().openSection(R.id.section_list);
            MainActivity mainActivity = getMainActivity();
            // forget the cached root state before checking again
            SharedPreferences mainPrefs = mainActivity.prefs;
            if (mainPrefs != null) {
                // commit writes synchronously, so the -1 is stored before the task is built. The
                // static copy is reset just below, so both copies agree.
                mainPrefs.edit().putInt("isrooted", -1).commit();
            }
            Settings2.RootSettings.isRooted = -1;
            mainActivity.showMessage(R.string.root_check_toast, 0, 0);
            DeviceManager deviceMgr = mainActivity.deviceManager;
            MainActivity ownerActivity = mainActivity;
            SharedPreferences ownerPrefs = mainActivity.prefs;
            Handler handler = mainActivity.handler;
            ActionRunnable onFinished = new ActionRunnable(mainActivity, 1);
            // Throws NullPointerException at this point if deviceManager is null, before any task
            // is built.
            deviceMgr.getClass();
            // The task gets the device manager, the activity, its preferences and its handler, and
            // ActionRunnable onFinished is passed as its last argument.
            InitBinaryTask task = new InitBinaryTask(deviceMgr, ownerActivity, ownerPrefs, handler, onFinished);
            // The check runs on a named background thread when called on the main thread,
            // otherwise inline on the calling thread.
            if (SocketClient.isMainThread()) {
                new Thread(null, task, "initbinary").start();
            } else {
                task.run();
            }
            return true;
        } else if ((key != null) && key.equals("appearance_tagcolor")
                    && (preference instanceof StrPreferenceXTagColor)) {

            // Builds a tag-color grid. Its view tag records which preference opened it, and
            // onItemClick reads that tag to decide whether to write appearance_tagcolor or
            // panel_countcolor.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            StrTagGridView gridView = (StrTagGridView) inflater.inflate(R.layout.grid_tag, null);
            gridView.setTagAdapter(3);
            gridView.setTag("appearance_tagcolor");
            gridView.setOnItemClickListener(this);
            showGridDialog(gridView);
        } else if ((key != null) && key.equals("panel_countcolor")
                    && (preference instanceof StrPreferenceXTagColor)) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The same grid as appearance_tagcolor; only the view tag differs, and it sends the
            // selection to panel_countcolor.
            StrTagGridView gridView = (StrTagGridView) inflater.inflate(R.layout.grid_tag, null);
            gridView.setTagAdapter(3);
            gridView.setTag("panel_countcolor");
            gridView.setOnItemClickListener(this);
            showGridDialog(gridView);
        } else if ((key != null) && key.equals("overlay_fullmesh")
                   && (preference instanceof StrPreferenceXMeshType)) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The mesh grid needs no view tag, because onItemClick recognises it by its class.
            StrMeshGridView gridView = (StrMeshGridView) inflater.inflate(R.layout.grid_mesh, null);
            gridView.setMeshAdapter(0);
            gridView.setOnItemClickListener(this);
            showGridDialog(gridView);
        } else if ((key != null) && key.equals("simple_cursoricon")
                   && (preference instanceof StrPreferenceXCursorType)) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // onItemClick recognises the cursor grid by its class, writes the chosen icon and
            // updates the alpha seek bar icon.
            StrCursorGridView gridView = (StrCursorGridView) inflater.inflate(R.layout.grid_cursor, null);
            gridView.setCursorAdapter(0);
            gridView.setOnItemClickListener(this);
            showGridDialog(gridView);
        } else if ((key != null) && key.equals("panel_longtaporder")
                   && (preference instanceof StrPreferenceXOrder)) {

            // The current order string is read before the dialog is built and becomes both the
            // view's listedOrder and the adapter's starting order.
            String orderItem = ((StrPreferenceXOrder) preference).listedOrder;

            if ((dialog == null) || !dialog.isShowing()) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                DVListOrder layoutView = (DVListOrder) inflater.inflate(R.layout.dv_list_order, null);

                // Default order used by the dialog view.
                layoutView.setDefaultOrder("1,2,3,4");
                layoutView.listedOrder = orderItem;

                // Put OrderEntry items
                ArrayList<DVListOrder.OrderEntry> orderList = null;
                // Builds one entry per element of the values array, taking the icon, label and
                // caption at the same index. The label, caption and icon arrays must be at least
                // as long as values. A label "A" with caption "B" gives the text "A B".
                Resources res = layoutView.getResources();
                if (res != null) {
                    orderList = new ArrayList<>();
                    int[] values =  res.getIntArray(R.array.longtap_order_values);
                    TypedArray icons = res.obtainTypedArray(R.array.longtap_order_icons);
                    String[] menu = res.getStringArray(R.array.longtap_order_labels);
                    String[] caption = res.getStringArray(R.array.longtap_order_captions);

                    for (int i = 0, n = values.length; i < n; ++i) {
                        DVListOrder.OrderEntry item = new DVListOrder.OrderEntry();
                        item.value = values[i];
                        item.iconId = (icons != null) ? icons.getResourceId(i, 0) : 0;
                        item.label = (menu != null) ? menu[i] : "";
                        if (caption != null) {
                            item.label = item.label + " " + caption[i];
                        }
                        orderList.add(item);
                    }
                    // The typed array is recycled once all icon ids have been read.
                    icons.recycle();
                }
                // When resources are unavailable the list stays null, and the positive button is
                // hidden below.
                layoutView.listedItems = orderList;
                layoutView.adapter.setOrder(orderItem, orderList);

                layoutView.setBackgroundResource(R.color.dialog_background);
                layoutView.setTitle(R.string.order_title);
                layoutView.setMessage(R.string.order_message);
                layoutView.setListener(new ButtonClickListener(1, this, layoutView));

                // The title falls back to an empty string when none was set.
                TextView labelView = layoutView.findViewById(R.id.dv_title);
                if (labelView != null) {
                    CharSequence labelText = layoutView.title;
                    if (labelText == null) {
                        labelText = "";
                    }
                    labelView.setText(labelText);
                }
                labelView = layoutView.findViewById(R.id.dv_message);
                if (labelView != null) {
                    CharSequence messageText = layoutView.message;
                    // An empty or missing message hides the message view entirely rather than
                    // leaving a blank line.
                    if ((messageText != null) && (messageText.length() > 0)) {
                        labelView.setText(layoutView.message);
                        labelView.setVisibility(View.VISIBLE);
                    } else {
                        labelView.setVisibility(View.GONE);
                    }
                }
                View btnPositive = layoutView.findViewById(R.id.dv_positive);
                if (btnPositive != null) {
                    // Apply is offered only when there is both a current order and a list of
                    // entries to reorder.
                    boolean visible = ((layoutView.listedOrder != null) && (layoutView.listedItems != null));
                    btnPositive.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                RecyclerView.Adapter listAdapter = layoutView.adapter;
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

                // Window sizing and gravity are set before setContentView. The transparent window
                // background lets the view's own dialog_background show. The dialog can be
                // cancelled with back but not by touching outside it.
                dialog = new Dialog(getContext());
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(layoutParams);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(layoutView);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogCancelListener(0));
                dialog.show();
            }

        } else if ((key != null) && key.equals("sys_screensize")
                   && (preference instanceof StrPreferenceXSize)) {

            // The stored size string is read before the dialog is built and fills the width and
            // height fields through setWidthHeight.
            String initSize = ((StrPreferenceXSize) preference).sizeSetting;

            if ((dialog == null) || !dialog.isShowing()) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                DVInputSize inputView = (DVInputSize) inflater.inflate(R.layout.dv_input_size, null);

                inputView.setBackgroundResource(R.color.dialog_background);
                inputView.setTitle(R.string.size_title);
                // ButtonClickListener type 2 carries the input view to the apply handler. The
                // clear and cancel handlers are set here too, so the visibility checks below show
                // all three buttons.
                inputView.setOnClickApply(new ButtonClickListener(2, this, inputView));
                inputView.setOnClickClear(new ClearButtonListener(this, 2));
                inputView.setOnClickCancel(new DelayedAction(1));

                inputView.setWidthHeight(initSize);

                TextView labelView = inputView.findViewById(R.id.dv_title);
                if (labelView != null) {
                    CharSequence labelText = inputView.title;
                    if (labelText == null) {
                        labelText = "";
                    }
                    labelView.setText(labelText);
                }
                View buttonView = inputView.findViewById(R.id.dv_apply);
                if (buttonView != null) {
                    // Each button is shown only if a listener was attached to it, so an action
                    // without a handler never appears.
                    boolean visible = (inputView.applyListener != null);
                    buttonView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                buttonView = inputView.findViewById(R.id.dv_clear);
                if (buttonView != null) {
                    boolean visible = (inputView.clearListener != null);
                    buttonView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                buttonView = inputView.findViewById(R.id.dv_cancel);
                if (buttonView != null) {
                    boolean visible = (inputView.cancelListener != null);
                    buttonView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                dialog = new Dialog(getContext());
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(layoutParams);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(inputView);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogCancelListener(1));
                dialog.show();
            }

        } else if ((key != null) && key.equals("theme")
                   && (preference instanceof StrPreferenceXTheme)) {

            // The panel fragment is created if needed, so that its panel_alpha seek bar can be
            // consulted.
            if (panelFragment == null) {
                panelFragment = new PanelPreferenceFragment();
            }
            // The panel alpha is 255 minus the seek bar progress, so a progress of 55 gives 200.
            // If the preference is missing or is not a seek bar, it stays at 127.
            int init2dMode = 127;
            if (panelFragment != null) {
                Preference pref2DMode = panelFragment.findPreference("panel_alpha");
                if ((pref2DMode != null) && (pref2DMode instanceof StrPreferenceXSeekBar)) {
                    init2dMode = 255 - ((StrPreferenceXSeekBar) pref2DMode).progress;
                }
            }
            // The stored theme value packs the theme number in its low 8 bits, and ThemeHelper
            // derives the hue from the same value. For example, 0x0203 gives theme number 3.
            int valueMode = ((StrPreferenceXTheme) preference).themeMode;

            if ((dialog == null) || !dialog.isShowing()) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                DVTheme themeView = (DVTheme) inflater.inflate(R.layout.dv_theme, null);
                themeView.setBackgroundResource(R.color.dialog_background);

                MainActivity mainActivity = getMainActivity();
                boolean isDark = false;
                if (mainActivity != null) {
                    isDark = mainActivity.darkTheme;
                }

                themeView.themeNumber = valueMode & 0xff;
                // themeStyleRes receives the number and the view's current resource id and gives
                // the style that applyTheme below works with.
                themeView.colorHue = ThemeHelper.hueShift(valueMode);
                themeView.themeResId = ThemeHelper.themeStyleRes(themeView.themeNumber, themeView.themeResId);
                themeView.darkMode = isDark;
                themeView.panelAlpha = init2dMode;

                // Integer division by 15, plus 12: a hue of 90 gives 6, so the secondary progress
                // is 18.
                int secondary = themeView.colorHue / 15;
                themeView.hueSeekBar.setSecondaryProgress(12 + secondary);
                themeView.applyTheme(themeView.themeNumber);

                Button buttonView = themeView.findViewById(R.id.dv_cancel);
                if (buttonView != null) {
                    // The cancel text color follows the activity's dark flag, using the light text
                    // color in dark mode and the dark one otherwise.
                    int colorId =  (themeView.darkMode ? R.color.dialog_text_light : R.color.dialog_text_dark);
                    buttonView.setTextColor(themeView.getContext().getColor(colorId));
                }
                // ButtonClickListener type 3 carries the theme view to the click handler.
                themeView.setListener(new ButtonClickListener(3, this, themeView));

                dialog = new Dialog(getContext());
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(layoutParams);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(themeView);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                // Unlike the grid dialogs, this dialog ignores outside touches and can only be
                // closed by back or by its own buttons.
                dialog.setOnCancelListener(new DialogCancelListener(2));
                dialog.show();
            }
        }

        return false;
    }

    /**
     * Each grid cell is an ImageView whose Integer tag is the value to store. The grid class
     * selects the preference, and the grid's own tag separates the two color grids. Any ImageView
     * click closes the dialog, even when no value is written; clicks on other views leave it open.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View selectedView, int pos, long id) {

        if (selectedView instanceof ImageView) {
            ImageView imageView = (ImageView) selectedView;

            if ((imageView.getTag() != null) && (imageView.getTag() instanceof Integer)) {
                if (adapterView instanceof StrMeshGridView) {
                    // The mesh value is written only through the simple fragment; if that fragment
                    // was never created, the selection is lost.
                    if (simpleFragment != null) {
                        Integer meshSelect = (Integer) imageView.getTag();
                        int sel = meshSelect.intValue();
                        Preference pref = simpleFragment.findPreference("overlay_fullmesh");
                        if ((pref != null) && (pref instanceof StrPreferenceXMeshType)) {
                            ((StrPreferenceXMeshType) pref).setMeshSetting(meshSelect);
                        }
                    }
                } else if (adapterView instanceof StrCursorGridView) {
                    if (simpleFragment != null) {
                        Integer iconSelect = (Integer) imageView.getTag();
                        int sel = iconSelect.intValue();
                        Preference pref = simpleFragment.findPreference("simple_cursoricon");
                        // The selected icon is stored first; the seek bar icon below is then
                        // derived from the same selection.
                        if ((pref != null) && (pref instanceof StrPreferenceXCursorType)) {
                            ((StrPreferenceXCursorType) pref).setCursorSetting(iconSelect);
                        }
                        pref = simpleFragment.findPreference("simple_cursoralpha");
                        if ((pref != null) && (pref instanceof StrPreferenceXSeekBar)) {
                            // Changing the cursor icon also shows the new icon on the alpha seek
                            // bar, mapped from the icon selection.
                            sel = Settings2.RecordSettings.getIconResource(sel);
                            ((StrPreferenceXSeekBar) pref).setIcon(sel);
                        }
                    }
                } else if (adapterView instanceof StrTagGridView) {
                    // Both color keys are looked up in the panel fragment. A grid whose tag is
                    // anything other than panel_countcolor updates appearance_tagcolor.
                    if (panelFragment != null) {
                        if ("panel_countcolor".equals(adapterView.getTag())) {
                            Integer tagSelect = (Integer) imageView.getTag();
                            Preference pref = panelFragment.findPreference("panel_countcolor");
                            if ((pref != null) && (pref instanceof StrPreferenceXTagColor)) {
                                ((StrPreferenceXTagColor) pref).setTagSetting(tagSelect);
                            }
                        } else {
                            Integer tagSelect = (Integer) imageView.getTag();
                            Preference pref = panelFragment.findPreference("appearance_tagcolor");
                            if ((pref != null) && (pref instanceof StrPreferenceXTagColor)) {
                                ((StrPreferenceXTagColor) pref).setTagSetting(tagSelect);
                            }
                        }
                    }
                }
            }

            // The grid dialog closes after any image selection, whether or not a preference was
            // found to update.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                dialog = null;
            }
        }

    }

    /**
     * Shows a grid in the shared dialog slot, unless a dialog is already showing. Grid dialogs,
     * unlike the others, close on an outside touch.
     */
    public final void showGridDialog(StrFullExtendGridView gridView) {
        if ((dialog == null) || !dialog.isShowing()) {
            gridView.setBackgroundResource(R.color.dialog_background);

            dialog = new Dialog(getContext());
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(gridView);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(new DialogCancelListener(3));
            dialog.show();
        }
    }

    /**
     * Enables or disables preferences that depend on another one's stored value. A null key runs
     * every rule, and a non-null key runs only the rules that name it. Each rule is skipped when
     * its source preference is missing or of another type, so one call on any sub-screen touches
     * only the preferences that screen holds.
     */
    public static void updateDependentPrefs(PreferenceFragmentCompat prefFragment, String key) {
        if (prefFragment == null) {
            return;
        }

        // Simple mode parts
        if ((key == null) || key.equals("simple_continuerec")) {
            Preference pref = prefFragment.findPreference("simple_continuerec");
            Preference prefDepend = prefFragment.findPreference("simple_inputgapsec");
            if ((pref != null) && (pref instanceof ListPreference)) {
                // Values 1 and 2 enable the input-gap setting. Value 0, any other number, or an
                // unparseable value (read as -1) disables it.
                int sel = parseIntOr(-1, ((ListPreference) pref).getValue());
                boolean dependFlag = (sel == 1) || (sel == 2);
                if (prefDepend != null) {
                    prefDepend.setEnabled(dependFlag);
                }
            }
        }

        // Precise mode parts
        if ((key == null) || key.equals("precise_continuerec")) {
            Preference pref = prefFragment.findPreference("precise_continuerec");
            Preference prefTime = prefFragment.findPreference("precise_inputgapsec");
            Preference prefImage = prefFragment.findPreference("precise_progimage");
            if ((pref != null) && (pref instanceof ListPreference)) {
                // Values 1 and 2 enable the time gap, but only 2 also enables the progress image.
                // For example, 1 enables the gap and disables the image.
                int sel = parseIntOr(-1, ((ListPreference) pref).getValue());
                boolean dependFlag = (sel == 1) || (sel == 2);
                if (prefTime != null) {
                    prefTime.setEnabled(dependFlag);
                }
                dependFlag = (sel == 2);
                if (prefImage != null) {
                    prefImage.setEnabled(dependFlag);
                }
            }
        }

        // Notification parts
        if ((key == null) || key.equals("notif_playprocess")) {
            Preference pref = prefFragment.findPreference("notif_playprocess");
            Preference prefSilent = prefFragment.findPreference("notif_silenttype");
            Preference prefToast = prefFragment.findPreference("unitetoast");
            if ((pref != null) && (pref instanceof ListPreference)) {
                int sel = parseIntOr(-1, ((ListPreference) pref).getValue());
                // Bits 0x1, 0x4 and 0x8 enable the silent type: 4 enables it, while 2 (0x2) leaves
                // it disabled. An unparseable value is read as -1, which sets every bit, so both
                // targets end up enabled.
                boolean dependFlag = (sel & 0xd) != 0;
                if (prefSilent != null) {
                    prefSilent.setEnabled(dependFlag);
                }
                // The toast option is enabled by any bit other than 0x10: 16 disables it, 17
                // enables it, and 0 disables it.
                dependFlag = (sel & ~0x10) != 0;
                if (prefToast != null) {
                    prefToast.setEnabled(dependFlag);
                }
            }
        }

        // Panel parts
        if ((key == null) || key.equals("panel_textsp")
                    || key.equals("panel_textmin")) {

            // The cast is unchecked, so both keys must be StrPreferenceXSeekBar instances in any
            // screen that contains them.
            StrPreferenceXSeekBar prefSp = (StrPreferenceXSeekBar) prefFragment.findPreference("panel_textsp");
            StrPreferenceXSeekBar prefMin = (StrPreferenceXSeekBar) prefFragment.findPreference("panel_textmin");
            if ((prefSp != null) && (prefMin != null)) {
                int spSize = prefSp.progress;
                int minSize = prefMin.progress;
                // Keeps the minimum text size below the main size. With a main size of 10 and a
                // minimum of 12, the minimum drops to 10; equal values are also rewritten.
                if (spSize <= minSize) {
                    prefMin.setProgress(spSize, true);
                }
            }
        }
        if ((key == null) || key.equals("panel_screenshot")
                    || key.equals("panel_resumeseq")) {

            Preference prefSeq = prefFragment.findPreference("panel_resumeseq");
            Preference prefShot = prefFragment.findPreference("panel_screenshot");
            Preference prefReup = prefFragment.findPreference("panel_replaceshot");

            boolean seqOn = false;
            boolean shotOn = false;
            if ((prefSeq != null) && (prefSeq instanceof ListPreference)) {
                // An unparseable value counts as 0, that is off. The replace option is enabled
                // only while both the resume sequence and the screenshot values are above 0.
                int sel = parseIntOr(0, ((ListPreference) prefSeq).getValue());
                seqOn = (sel > 0);
            }
            if ((prefShot != null) && (prefShot instanceof ListPreference)) {
                int sel = parseIntOr(0, ((ListPreference) prefShot).getValue());
                shotOn = (sel > 0);
            }

            if (prefReup != null) {
                prefReup.setEnabled(seqOn && shotOn);
            }
        }

        // System parts
        if ((key == null) || key.equals("sys_screentype")) {
            Preference pref = prefFragment.findPreference("sys_screentype");
            Preference size = prefFragment.findPreference("sys_screensize");
            if ((pref != null) && (pref instanceof ListPreference)) {
                int sel = parseIntOr(-1, ((ListPreference) pref).getValue());
                // Only screen types 1 and 2 allow editing the custom screen size.
                boolean dependFlag = (sel == 1) || (sel == 2);
                if (size != null) {
                    size.setEnabled(dependFlag);
                }
            }
        }
    }

    /**
     * Shows the current value as the summary. The two continue-recording lists use a fixed string
     * for values 0 to 2, and every other list uses its selected entry text. Text fields show their
     * text, categories recurse into their children, and other types are left unchanged.
     */
    public static void updateSummary(Preference objPref) {
        if (objPref == null) {
            return;
        }
        int resId = 0;

        if (objPref instanceof ListPreference) {
            ListPreference prefList = (ListPreference) objPref;
            if (prefList.getKey() != null) {
                if (prefList.getKey().equals("simple_continuerec")) {
                    // Unparseable values become -1, which matches no case, so the fallback below
                    // uses the entry text.
                    int sel = parseIntOr(-1, prefList.getValue());
                    switch (sel) {
                    case 0:
                        resId = R.string.simple_continuerec_0;
                        break;
                    case 1:
                        resId = R.string.simple_continuerec_1;
                        break;
                    case 2:
                        resId = R.string.simple_continuerec_2;
                        break;
                    }
                    if (resId != 0) {
                        Context context = prefList.getContext();
                        prefList.setSummary(context.getString(resId));
                    }
                } else if (prefList.getKey().equals("precise_continuerec")) {
                    int sel = parseIntOr(-1, prefList.getValue());
                    switch (sel) {
                    case 0:
                        resId = R.string.precise_continuerec_0;
                        break;
                    case 1:
                        resId = R.string.precise_continuerec_1;
                        break;
                    case 2:
                        resId = R.string.precise_continuerec_2;
                        break;
                    }
                    if (resId != 0) {
                        Context context = prefList.getContext();
                        prefList.setSummary(context.getString(resId));
                    }
                }
            }
            // Covers lists with other keys and the continue-recording lists with values outside 0
            // to 2. A value with no matching entry sets an empty summary.
            if (resId == 0) {
                prefList.setSummary((String) prefList.getEntry());
            }

        } else if (objPref instanceof EditTextPreference) {
            EditTextPreference prefText = (EditTextPreference) objPref;
            prefText.setSummary(prefText.getText());

        } else if (objPref instanceof PreferenceCategory) {
            PreferenceCategory prefGroup = (PreferenceCategory) objPref;
            // Recursion covers nested categories as well, which refreshAllPreferences does not
            // walk itself.
            for (int i = 0, s = prefGroup.getPreferenceCount(); i < s; ++i) {
                Preference pref = prefGroup.getPreference(i);
                SecondFrepSettingsFragment.updateSummary(pref);
            }
        } else if (objPref instanceof PreferenceScreen) {
            // nested screens keep their own summary
        }
    }

    /**
     * Returns the parsed number, or orValue when the text is null or not a valid int. For example,
     * "2" gives 2 and "abc" gives orValue.
     */
    public static int parseIntOr(int orValue, String value) {
        if (value == null) {
            return orValue;
        }
        int dest = orValue;
        try {
            dest = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return dest;
    }

    /**
     * Maps the six screen keys to their fragments, creating one when none is cached or when
     * recreate is true. Any other key returns null, which is how onPreferenceClick tells screen
     * keys from action keys.
     */
    public final PreferenceFragmentCompat getScreenFragment(String key, boolean recreate) {
        if (key == null) {
            return null;
        }
        if (key.equals("screen_panel")) {
            if (recreate || (panelFragment == null)) {
                panelFragment = new PanelPreferenceFragment();
            }
            return panelFragment;
        } else if (key.equals("screen_simple")) {
            if (recreate || (simpleFragment == null)) {
                simpleFragment = new SimplePreferenceFragment();
            }
            return simpleFragment;
        } else if (key.equals("screen_precise")) {
            if (recreate || (preciseFragment == null)) {
                preciseFragment = new PrecisePreferenceFragment();
            }
            return preciseFragment;
        } else if (key.equals("screen_notif")) {
            if (recreate || (notifFragment == null)) {
                notifFragment = new NotifPreferenceFragment();
            }
            return notifFragment;
        } else if (key.equals("screen_screen")) {
            if (recreate || (screenFragment == null)) {
                screenFragment = new ScreenPreferenceFragment();
            }
            return screenFragment;
        } else if (key.equals("screen_system")) {
            if (recreate || (systemFragment == null)) {
                systemFragment = new SystemPreferenceFragment();
            }
            return systemFragment;
        }
        return null;
    }

    /**
     * Returns the tag of the fragment in the right pane in two-pane mode, or in the single
     * container otherwise. It returns null when there is no view or the container is empty; for
     * example, in two-pane mode before any sub-screen is chosen.
     */
    public final String getCurrentKey() {
        if (getView() == null) {
            return null;
        }
        FragmentManager fragmentManager = null;
        Fragment fragment = null;

        if (getView().findViewById(R.id.settings_prefs2) != null) {
            fragmentManager = getChildFragmentManager();
            fragment = fragmentManager.findFragmentById(R.id.settings_prefs2);
            if (fragment != null) {
                return fragment.getTag();
            }
        } else {
            fragmentManager = getChildFragmentManager();
            fragment = fragmentManager.findFragmentById(R.id.settings_prefs);
            if (fragment != null) {
                return fragment.getTag();
            }
        }
        return null;
    }

    /**
     * Sends the changed key to all seven child fragments; refreshPreference skips any that were
     * never created.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences setPrefs, String key) {

        if (key == null) {
            return;
        }
        if (key.length() > 0) {
            SecondFrepSettingsFragment.refreshPreference(headerFragment, key);
            SecondFrepSettingsFragment.refreshPreference(panelFragment, key);
            SecondFrepSettingsFragment.refreshPreference(simpleFragment, key);
            SecondFrepSettingsFragment.refreshPreference(preciseFragment, key);
            SecondFrepSettingsFragment.refreshPreference(notifFragment, key);
            SecondFrepSettingsFragment.refreshPreference(screenFragment, key);
            SecondFrepSettingsFragment.refreshPreference(systemFragment, key);
        }
        // The header is looked up again on its own. An empty key skips the loop above but still
        // reaches this point, and updateSummary ignores a missing preference.
        if (headerFragment != null) {
            Preference objPref = headerFragment.findPreference(key);
            SecondFrepSettingsFragment.updateSummary(objPref);
        }
    }

    /**
     * Makes this fragment the click listener for the dialog and root-check keys. Keys absent from
     * the given manager are skipped, so each sub-screen can call this with its own manager and
     * bind only what it holds.
     */
    public final void bindPreferenceListeners(PreferenceManager prefMgr) {

        Preference pref = prefMgr.findPreference("check_rooted");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
        pref = prefMgr.findPreference("appearance_tagcolor");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
        pref = prefMgr.findPreference("overlay_fullmesh");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
        pref = prefMgr.findPreference("panel_longtaporder");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
        pref = prefMgr.findPreference("simple_cursoricon");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
        pref = prefMgr.findPreference("sys_screensize");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
        pref = prefMgr.findPreference("panel_countcolor");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
        pref = prefMgr.findPreference("theme");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
    }

    // Preference fragment of headers
    public static class HeaderPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * By the time super.onCreate returns, the preferences have been inflated, so summaries and
         * dependent states can be set before the first display.
         */
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SecondFrepSettingsFragment.refreshAllPreferences(this);
        }

        @Override
        public final void onResume() {
            super.onResume();
            // Refreshes again on every resume, so values changed elsewhere show up, and updates
            // currentKey to "head" or to the visible sub-screen.
            SecondFrepSettingsFragment.refreshAllPreferences(this);
            SecondFrepSettingsFragment.syncCurrentKey(getParentFragment());
        }

        /**
         * Loads the header list and sends its clicks to the parent fragment: the six screen keys
         * and the calibration, consent and accessibility actions. It also adjusts the consent
         * entry when there are no ads, and picks the screen entry's icon from the current
         * orientation.
         */
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String key) {
            // UI with framework associated with SharedPreferences interface
            PreferenceManager prefMgr = getPreferenceManager();
            // The file name must be set before inflating, so that the preferences read and write
            // the shared config file.
            prefMgr.setSharedPreferencesName("frep2config");

            setPreferencesFromResource(R.xml.pref_headers, key);
            Fragment fragment = getParentFragment();
            if ((fragment != null) && (fragment instanceof SecondFrepSettingsFragment)) {
                SecondFrepSettingsFragment parentFragment = (SecondFrepSettingsFragment) fragment;
                PreferenceManager currentMgr = getPreferenceManager();
                if (currentMgr != null) {
                    Preference pref;
                    // Bound to the first six keys of screenKeys.
                    for (int i = 0; i < 6; ++i) {
                        pref = currentMgr.findPreference(screenKeys[i]);
                        if (pref != null) {
                            pref.setOnPreferenceClickListener(parentFragment);
                        }
                    }
                    pref = currentMgr.findPreference("open_calib");
                    if (pref != null) {
                        pref.setOnPreferenceClickListener(parentFragment);
                    }
                    MainActivity mainActivity = parentFragment.getMainActivity();
                    pref = currentMgr.findPreference("open_eea");
                    if (pref != null) {
                        pref.setOnPreferenceClickListener(parentFragment);
                        // With no activity or no ad controller, the consent entry stays clickable
                        // but shows the no-ads icon and summary.
                        if ((mainActivity == null) || (mainActivity.adController == null)) {
                            pref.setIcon(R.drawable.ic_no_ads);
                            pref.setSummary(pref.getContext().getString(R.string.pref_eea_no_ads));
                        }
                    }
                    pref = currentMgr.findPreference("open_accc");
                    if (pref != null) {
                        pref.setOnPreferenceClickListener(parentFragment);
                    }
                    pref = currentMgr.findPreference("screen_screen");
                    if (pref != null) {
                        if (mainActivity != null) {
                            // The screen size is measured here and stored on the activity. The
                            // landscape icon is used when the width is at least the height, so a
                            // 1080 by 2400 screen gets the portrait variant.
                            mainActivity.screenSize = DisplayUtil.getScreenSize(mainActivity);
                            int res = (mainActivity.screenSize.x >= mainActivity.screenSize.y)
                                      ? R.drawable.ic_item_type9
                                      : R.drawable.ic_item_type9_b;
                            pref.setIcon(res);
                        }
                    }
                }
            }
        }
    }

    // Preference fragment of Panel parameter setting
    public static class PanelPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onResume() {
            super.onResume();
            // Every sub-screen refreshes summaries and dependent states on resume, then updates
            // the parent's currentKey.
            SecondFrepSettingsFragment.refreshAllPreferences(this);
            SecondFrepSettingsFragment.syncCurrentKey(getParentFragment());
        }

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String key) {
            PreferenceManager prefMgr = getPreferenceManager();
            prefMgr.setSharedPreferencesName("frep2config");

            // Like every sub-screen, this one writes to frep2config and lets the parent bind click
            // listeners for the custom preferences it contains.
            setPreferencesFromResource(R.xml.pref_panel, key);
            Fragment fragment = getParentFragment();
            if ((fragment != null) && (fragment instanceof SecondFrepSettingsFragment)) {
                SecondFrepSettingsFragment parentFragment = (SecondFrepSettingsFragment) fragment;
                parentFragment.bindPreferenceListeners(getPreferenceManager());
            }
        }
    }

    // Preference fragment of Simple operating setting
    public static class SimplePreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onResume() {
            super.onResume();
            SecondFrepSettingsFragment.refreshAllPreferences(this);
            SecondFrepSettingsFragment.syncCurrentKey(getParentFragment());
        }

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String key) {
            PreferenceManager prefMgr = getPreferenceManager();
            prefMgr.setSharedPreferencesName("frep2config");

            setPreferencesFromResource(R.xml.pref_simple, key);
            Fragment fragment = getParentFragment();
            if ((fragment != null) && (fragment instanceof SecondFrepSettingsFragment)) {
                SecondFrepSettingsFragment parentFragment = (SecondFrepSettingsFragment) fragment;
                parentFragment.bindPreferenceListeners(getPreferenceManager());
            }

            // After inflating, the alpha seek bar shows the icon that matches the stored cursor
            // selection, the same mapping onItemClick applies when the selection changes.
            SharedPreferences configPrefs = getPreferenceManager().getSharedPreferences();
            if (configPrefs != null) {
                // -1 means no cursor icon was stored, so the alpha seek bar keeps its own icon.
                int iconSel = configPrefs.getInt("simple_cursoricon", -1);
                if (iconSel >= 0) {
                    iconSel = Settings2.RecordSettings.getIconResource(iconSel);
                    Preference pref = findPreference("simple_cursoralpha");
                    if ((pref != null) && (pref instanceof StrPreferenceXSeekBar)) {
                        ((StrPreferenceXSeekBar) pref).setIcon(iconSel);
                    }
                }
            }
        }
    }

    // Preference fragment of Precise operating setting
    public static class PrecisePreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onResume() {
            super.onResume();
            SecondFrepSettingsFragment.refreshAllPreferences(this);
            SecondFrepSettingsFragment.syncCurrentKey(getParentFragment());
        }

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String key) {
            PreferenceManager prefMgr = getPreferenceManager();
            prefMgr.setSharedPreferencesName("frep2config");

            // Loads the precise-mode screen; its continue-recording list drives the gap and image
            // dependencies.
            setPreferencesFromResource(R.xml.pref_precise, key);
            Fragment fragment = getParentFragment();
            if ((fragment != null) && (fragment instanceof SecondFrepSettingsFragment)) {
                SecondFrepSettingsFragment parentFragment = (SecondFrepSettingsFragment) fragment;
                parentFragment.bindPreferenceListeners(getPreferenceManager());
            }
        }
    }

    // Preference fragment of Notification appearance setting
    public static class NotifPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onResume() {
            super.onResume();
            SecondFrepSettingsFragment.refreshAllPreferences(this);
            SecondFrepSettingsFragment.syncCurrentKey(getParentFragment());
        }

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String key) {
            PreferenceManager prefMgr = getPreferenceManager();
            prefMgr.setSharedPreferencesName("frep2config");

            // Loads the notification screen; its playprocess list drives the silent-type and toast
            // dependencies.
            setPreferencesFromResource(R.xml.pref_notif, key);
            Fragment fragment = getParentFragment();
            if ((fragment != null) && (fragment instanceof SecondFrepSettingsFragment)) {
                SecondFrepSettingsFragment parentFragment = (SecondFrepSettingsFragment) fragment;
                parentFragment.bindPreferenceListeners(getPreferenceManager());
            }
        }
    }

    // Preference fragment of Render and Screen setting
    public static class ScreenPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onResume() {
            super.onResume();
            SecondFrepSettingsFragment.refreshAllPreferences(this);
            SecondFrepSettingsFragment.syncCurrentKey(getParentFragment());
        }

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String key) {
            PreferenceManager prefMgr = getPreferenceManager();
            prefMgr.setSharedPreferencesName("frep2config");

            // Loads the render and screen settings and binds any custom preferences among them to
            // the parent.
            setPreferencesFromResource(R.xml.pref_screen, key);
            Fragment fragment = getParentFragment();
            if ((fragment != null) && (fragment instanceof SecondFrepSettingsFragment)) {
                SecondFrepSettingsFragment parentFragment = (SecondFrepSettingsFragment) fragment;
                parentFragment.bindPreferenceListeners(getPreferenceManager());
            }
        }
    }

    // Preference fragment of System setting
    public static class SystemPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public final void onResume() {
            super.onResume();
            SecondFrepSettingsFragment.refreshAllPreferences(this);
            SecondFrepSettingsFragment.syncCurrentKey(getParentFragment());
        }

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String key) {
            PreferenceManager prefMgr = getPreferenceManager();
            prefMgr.setSharedPreferencesName("frep2config");

            // Loads the system screen; its screen-type list drives whether the screen-size dialog
            // preference is enabled.
            setPreferencesFromResource(R.xml.pref_system, key);
            Fragment fragment = getParentFragment();
            if ((fragment != null) && (fragment instanceof SecondFrepSettingsFragment)) {
                SecondFrepSettingsFragment parentFragment = (SecondFrepSettingsFragment) fragment;
                parentFragment.bindPreferenceListeners(getPreferenceManager());
            }

            // sys_releasecapture is removed below API 34 (UPSIDE_DOWN_CAKE), so it only appears
            // where that level is available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Preference pref = findPreference("sys_releasecapture");
                if (pref != null) {
                    PreferenceGroup prefGroup = pref.getParent();
                    prefGroup.removePreference(pref);
                }
            }
            // wakeonbootup is removed from API 35 (VANILLA_ICE_CREAM) upward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Preference pref = findPreference("wakeonbootup");
                if (pref != null) {
                    PreferenceGroup prefGroup = pref.getParent();
                    prefGroup.removePreference(pref);
                }
            }
        }
    }
}
