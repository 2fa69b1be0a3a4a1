/*
 * Edits the current ActionItem of the parent flow screen. updateInfoViews and bindRowIcons draw
 * the entry's flags, attributes, count, tag and color into the layout. The click, switch, focus,
 * editor-action, grid and popup-menu listeners write the user's choices back into those same
 * fields. Most edit handlers compare the value before and after, call markModified when it
 * changed, then call refreshParentEntry. The app, type and tag-color grids get their adapters on
 * first display and share onItemClick, which tells them apart by the clicked view's class and the
 * grid id. onCreateView must run first, because it assigns fabAdd and detailPanel.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.icu.text.DateFormat;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class AppFilterFragment extends MacroFlowFragment.SubFragment implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, PopupMenuHelper.MenuActionListener {

    /**
     * Add button. It is visible exactly when the detail panel is hidden (see setPanelVisible), and
     * updateInfoViews picks its icon from entry.isReady().
     */
    public FloatingActionButton fabAdd;
    /**
     * Panel holding the close_* buttons. It stays null when the layout has no
     * layout_fragment_detail, and onCreateView then wires none of those buttons.
     */
    public FrameLayout detailPanel;
    /**
     * When true, the created, updated and last-used lines are added only while fewer than two info
     * lines have been counted. Tapping the title or the featured button toggles it.
     */
    public boolean collapseInfo = true;
    /**
     * bindRowIcons sets this from the screen size each time the tilt row is drawn. Width >= height
     * counts as landscape, so a square screen does too. The previous value is kept when no
     * activity is attached.
     */
    public boolean isLandscape = false;

    /**
     * Draws the count row, where a negative count means no limit and 1 means run once. Without
     * spinner mode, counts up to 1 show the mode icon: -1 gives the infinite icon with the field
     * hidden, and 0 or 1 give the once icon with "1" in the field. Spinner mode, or any count
     * above 1, shows the editable field and its clear button; for example 5 shows "5" and -1 shows
     * an empty field.
     */
    public static void updateCountControls(View view, boolean spinnerMode, int currentCount) {
        ImageView buttonSpinner = view.findViewById(R.id.button_editor_count_spinner);
        EditText countField = view.findViewById(R.id.field_editor_count);
        ImageView clearButton = view.findViewById(R.id.button_editor_count);
        TextView checkBox = view.findViewById(R.id.text_editor_count_mode);

        if (spinnerMode == false && currentCount <= 1) {
            // Only negative counts reach this branch: 0 and 1 go to the else, and counts above 1
            // never enter the outer if.
            if (currentCount != 0 && currentCount != 1) {
                // No count limit
                buttonSpinner.setImageResource(R.drawable.control_count_infinite);
                buttonSpinner.setVisibility(View.VISIBLE);
                checkBox.setText(R.string.info_entry_count_none);
                countField.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
            } else {
                // Run once
                buttonSpinner.setImageResource(R.drawable.control_count_once);
                buttonSpinner.setVisibility(View.VISIBLE);
                checkBox.setText(R.string.info_entry_count_unchecked);
                countField.setText("1");
                countField.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.GONE);
            }
        } else {
            buttonSpinner.setVisibility(View.GONE);
            checkBox.setText(R.string.info_entry_count_none);

            if (currentCount > 0) {
                countField.setText(String.valueOf(currentCount));
            } else {
                countField.setText("");
            }

            countField.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the child with the given id when invert is true and shows it otherwise. An id that is
     * not found in the view is ignored.
     */
    public static void setVisibilityInverted(View view, boolean invert, int id) {
        View child = view.findViewById(id);
        if (child != null) {
            child.setVisibility(invert == true ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The field's enabled state is what marks it as being edited; toggleEditor and the group-edit
     * click both test isEnabled. Starting an edit selects all text and asks for the soft keyboard,
     * but only if the field took focus. Stopping clears focus, which lets onFocusChange commit the
     * typed value. A null field leaves the button untouched.
     */
    public final void setSearchFieldEditing(boolean editing, EditText edit, ImageView button) {
        if (edit != null) {
            edit.setEnabled(editing);
            if (editing == true) {
                // Move focus and select the whole text
                if (edit.requestFocus() == true) {
                    edit.selectAll();

                    InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(edit, 0);
                    }
                }

                if (button != null) {
                    button.setImageResource(R.drawable.control_cancel_change);
                }
            } else {
                edit.clearFocus();

                if (button != null) {
                    button.setImageResource(R.drawable.control_edit);
                }
            }
        }
    }

    /**
     * Redraws the count row from the entry's stored count, then starts (spinnerMode true) or ends
     * editing of the count field. Does nothing without a view or an entry.
     */
    public final void refreshCountRow(boolean spinnerMode) {
        View view = getView();
        ActionItem entry = getCurrentEntry();
        if (view != null && entry != null) {
            updateCountControls(view, spinnerMode, entry.count);

            EditText edit = view.findViewById(R.id.field_editor_count);
            ImageView button = view.findViewById(R.id.button_editor_count);

            // Ending the edit here clears focus from the count field, so onFocusChange stores
            // whatever text the field holds at that moment.
            setSearchFieldEditing(spinnerMode, edit, button);
        }
    }

    /**
     * The panel and the add button are shown alternately, never both at once.
     */
    public final void setPanelVisible(boolean visible) {
        detailPanel.setVisibility(visible == true ? View.VISIBLE : View.GONE);
        fabAdd.setVisibility(visible != true ? View.VISIBLE : View.GONE);
    }

    /**
     * Draws the whole editor from getCurrentEntry into the given view, which may be the freshly
     * inflated one from onCreateView before getView returns it. Global entries get a reduced
     * layout with only the row icons. Other entries also get the info lines, count row, start
     * mode, foreground strip, resume link, always-on switch, notification options and option
     * switches. The color bar, tag tint and tag text are drawn for both kinds.
     */
    public final void updateInfoViews(View view) {
        ActionItem entry = getCurrentEntry();
        if (view != null && entry != null) {
            // Global entries hide every row tied to a single app, and their type text stops
            // reacting to clicks.
            if (entry.isGlobal()) {
                view.findViewById(R.id.text_fragment_editor_title).setVisibility(View.GONE);
                view.findViewById(R.id.button_entry_info_featured).setVisibility(View.GONE);
                view.findViewById(R.id.button_editor_icon).setVisibility(View.GONE);
                view.findViewById(R.id.layout_fragment_editor_custom_window).setVisibility(View.GONE);
                view.findViewById(R.id.text_fragment_editor_type).setOnClickListener(null);
                view.findViewById(R.id.text_fragment_editor_type).setClickable(false);
                view.findViewById(R.id.layout_fragment_editor_infomation).setVisibility(View.GONE);
                view.findViewById(R.id.layout_fragment_editor_options).setVisibility(View.GONE);
                view.findViewById(R.id.text_fragment_editor_preview_resume).setVisibility(View.GONE);
                view.findViewById(R.id.button_fg_bar_enabled).setVisibility(View.GONE);
                bindRowIcons(view, entry);
            } else {
                // Title bar lines
                TextView titleView = view.findViewById(R.id.text_fragment_editor_title);
                // lineCount counts every available info line, including lines left out while
                // collapsed. It later decides whether the featured button is shown.
                int lineCount;
                if (titleView != null) {
                    String str;
                    // A status line appears only when the active and locked states agree. Entries
                    // that are active but unlocked, or locked but inactive, get no status line.
                    if (entry.isActive() && entry.isLocked()) {
                        str = getString(R.string.info_entry_message_both);
                    } else if (!entry.isActive() && !entry.isLocked()) {
                        str = getString(R.string.info_entry_message_neither);
                    } else {
                        str = "";
                    }
                    if (str.length() > 0) {
                        lineCount = 1;
                    } else {
                        lineCount = 0;
                        str = "";
                    }

                    // Each new line is put in front of the previous text
                    if (entry.repeat >= 1) {
                        // Because each line is prepended, the screen lists the last-used line
                        // first and the status message last. Example with collapseInfo true, no
                        // status, repeat 3, and created, updated and used all set: repeat makes 1
                        // line, created makes 2, and updated and used are counted but skipped,
                        // giving lineCount 4 with two visible lines. The repeat line is added
                        // regardless of collapse.
                        str = getResources().getQuantityString(R.plurals.info_entry_note_slot_condition, entry.repeat, entry.repeat) + (lineCount > 0 ? "\n" : "") + str;
                        lineCount++;
                    }

                    // One DateFormat instance, in the locale's default short style, formats all
                    // three timestamps.
                    DateFormat formatter = DateFormat.getInstance();

                    if (entry.created > 0L) {
                        if (lineCount < 2 || collapseInfo == false) {
                            str = getString(R.string.info_entry_date_created, formatter.format(new Date(entry.created))) + (lineCount > 0 ? "\n" : "") + str;
                        }
                        lineCount++;
                    }

                    long updatedTime = entry.updated;
                    // An update time equal to the creation time is treated as never updated, so no
                    // separate line is shown.
                    if (updatedTime > 0L && updatedTime != entry.created) {
                        if (lineCount < 2 || collapseInfo == false) {
                            str = getString(R.string.info_entry_date_updated, formatter.format(new Date(entry.updated))) + (lineCount > 0 ? "\n" : "") + str;
                        }
                        lineCount++;
                    }

                    if (entry.lastUsed > 0L) {
                        if (lineCount < 2 || collapseInfo == false) {
                            str = getString(R.string.info_entry_date_used, formatter.format(new Date(entry.lastUsed))) + (lineCount > 0 ? "\n" : "") + str;
                        }
                        lineCount++;
                    }

                    titleView.setText(str);
                    // The title is hidden when no line at all applies.
                    titleView.setVisibility(lineCount > 0 ? View.VISIBLE : View.GONE);
                } else {
                    lineCount = 0;
                }

                ImageView featuredView = view.findViewById(R.id.button_entry_info_featured);
                if (featuredView != null) {
                    // With more than two counted lines, some are hidden while collapsed, so the
                    // featured button offers the expanded view. It also stays visible once the
                    // view is expanded.
                    featuredView.setVisibility(lineCount > 2 ? View.VISIBLE : View.GONE);
                }

                bindRowIcons(view, entry);

                // Every redraw puts the count row back in its non-spinner look for the stored
                // count.
                updateCountControls(view, false, entry.count);

                if ((LinearLayout) view.findViewById(R.id.layout_fragment_editor_start_mode) != null) {
                    ImageView iconView = view.findViewById(R.id.image_fragment_editor_start_mode);
                    TextView labelView = view.findViewById(R.id.text_fragment_editor_start_mode);
                    // A skip value of 2, which the start-mode click toggles against 1, selects the
                    // first icon and label of each pair.
                    boolean delayedStart = entry.skip == 2;
                    if (iconView != null) {
                        iconView.setImageResource(delayedStart == true ?
                                R.drawable.dialog_option_countpreset : R.drawable.dialog_option_delayedstart);
                    }
                    if (labelView != null) {
                        labelView.setText(delayedStart == true ?
                                R.string.menu_editor_option_sub : R.string.menu_editor_option_count);
                    }
                }

                // Foreground window options
                View fixedStrip = view.findViewById(R.id.layout_fragment_editor_custom_fg);
                // The strip is filled only for ready, non-global entries with a foreground.
                // Otherwise everything down to the strip's visibility call is skipped.
                boolean foreground = entry.isReady() && !entry.isGlobal() && entry.hasForeground();
                boolean defaultMode;
                if (foreground == true) {
                    // Bits 4-5 of attributes choose the bar size. 16 is small with its own label,
                    // 32 is large with its own label, 0 follows the PanelSettings trigger, and 48
                    // is treated as small with the default label.
                    int mode = entry.attributes & 0x30;
                    int defaultSizeMode = Settings2.PanelSettings.getTrigger(requireContext());
                    int labelId = R.string.info_entry_pixelmode_default;
                    boolean largeSize;
                    if (mode != 0) {
                        if (mode == 16) {
                            labelId = R.string.info_entry_pixelmode_0;
                            largeSize = false;
                        } else if (mode != 32) {
                            largeSize = false;
                        } else {
                            labelId = R.string.info_entry_pixelmode_1;
                            largeSize = true;
                        }
                    } else if (defaultSizeMode == 0 || defaultSizeMode == 1) {
                        largeSize = false;
                    } else {
                        largeSize = true;
                    }
                    boolean vertical;
                    // A trigger setting of 0 overrides any stored size and forces default mode.
                    // That mode also shows the note under the strip and prefixes the preview label
                    // with "*". For example, mode 32 with trigger 2 gives a large bar, not
                    // vertical, with the landscape text.
                    if (defaultSizeMode != 0) {
                        vertical = !largeSize;
                        defaultMode = false;
                    } else {
                        defaultMode = true;
                        largeSize = false;
                        vertical = false;
                    }
                    // The vertical button is lit for the vertical (small) bar, the horizontal one for
                    // the large bar; in default mode neither is.
                    int verticalBackground = vertical ? R.drawable.button_highlight_selected : R.drawable.button_highlight_clear;
                    int horizontalBackground = largeSize ? R.drawable.button_highlight_selected : R.drawable.button_highlight_clear;
                    int orientationText = vertical ? R.string.info_entry_fg_portrait : R.string.info_entry_fg_landscape;

                    TextView textView = view.findViewById(R.id.text_fragment_editor_preview);
                    if (textView != null) {
                        String label = getString(R.string.info_entry_pixel_preview);
                        int iconId;
                        if (defaultMode) {
                            label = "*" + label;
                            // Icon id 0 removes the compound drawable, so default mode shows the
                            // label alone.
                            iconId = 0;
                        } else {
                            // The shifted constants are size arguments for ActionItem.iconForSize:
                            // 5 << 20 = 5242880 for large and 3 << 20 = 3145728 for small.
                            iconId = ActionItem.iconForSize(largeSize ? 5 << 20 : 3 << 20);
                        }

                        textView.setText(label);
                        textView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
                    }
                    textView = view.findViewById(R.id.text_fragment_editor_group_geometry);
                    if (textView != null) {
                        String label = entry.tag;
                        if (label == null) {
                            textView.setText("");
                        } else {
                            textView.setText(label);
                        }

                        // A color of 0 means the entry has no color of its own, so the panel's
                        // tagColor is used. The color bar and tag image further down use the same
                        // fallback.
                        int tintColor = entry.color;
                        textView.setCompoundDrawableTintList(ColorStateList.valueOf((tintColor == 0) ? Settings2.PanelSettings.tagColor : tintColor));
                    }

                    View button = view.findViewById(R.id.button_fg_bar_vertical);
                    if (button != null) {
                        button.setBackgroundResource(verticalBackground);
                    }
                    button = view.findViewById(R.id.button_fg_bar_horizontal);
                    if (button != null) {
                        button.setBackgroundResource(horizontalBackground);
                    }
                    TextView textForeground = view.findViewById(R.id.button_fg_bar_pixel);
                    if (textForeground != null) {
                        textForeground.setText(orientationText);
                    }
                    textForeground = view.findViewById(R.id.button_fg_bar_decoration);
                    if (textForeground != null) {
                        textForeground.setText(labelId);
                    }
                } else {
                    defaultMode = false;
                }
                // Visibility is set after the branch, so the strip is hidden again when an entry
                // no longer has a foreground.
                fixedStrip.setVisibility(foreground == true ? View.VISIBLE : View.GONE);

                View noteView = view.findViewById(R.id.text_fg_bar_note);
                if (noteView != null) {
                    // The note appears only when the trigger setting forced default mode;
                    // defaultMode stays false whenever the strip is hidden.
                    noteView.setVisibility(defaultMode == true ? View.VISIBLE : View.GONE);
                }

                View resumeView = view.findViewById(R.id.text_fragment_editor_preview_resume);
                if (resumeView != null) {
                    // Starts from ready and non-global. Unless the setting shows it always, an
                    // entry with no intent also needs at least one selected key in the parent's
                    // sequence editor list. A parent that is not a MacroFlowFragment leaves the
                    // first result unchanged.
                    boolean showResume = entry.isReady() && !entry.isGlobal();
                    if (showResume && !AppSettings.resumeAlwaysShown) {
                        String target = entry.intent;
                        if (target == null || target.length() <= 0) {
                            // Without a target, only offer it while the parent has a selection
                            Fragment parent = getParentFragment();
                            if (parent instanceof MacroFlowFragment) {
                                SecondFrepFragment sequenceEditor = ((MacroFlowFragment) parent).sequenceEditor;
                                if (sequenceEditor != null && sequenceEditor.listAdapter != null) {
                                    HashSet<AppEntry> set = sequenceEditor.listAdapter.selectedKeys;
                                    showResume = set != null && set.size() > 0;
                                } else {
                                    showResume = false;
                                }
                            }
                        }
                    }
                    resumeView.setVisibility(showResume == true ? View.VISIBLE : View.GONE);
                }

                Switch switchCheck = view.findViewById(R.id.button_fg_bar_enabled);
                if (switchCheck != null) {
                    MainActivity mainActivity = getMainActivity();
                    if (mainActivity != null) {
                        // The switch shows only for ready, non-global, unrestricted entries, while
                        // the service or remote mode is enabled and the system state is available.
                        // Its checked state and airplane icon follow isAlwaysOn either way.
                        // Without an activity the switch is hidden.
                        boolean showing = entry.isReady() && !entry.isGlobal() && !entry.isRestricted()
                                && (mainActivity.serviceEnabled || mainActivity.remoteEnabled)
                                && Settings2.SystemSettings.isAvailable(mainActivity.systemState);
                        switchCheck.setChecked(entry.isAlwaysOn());
                        switchCheck.setCompoundDrawablesWithIntrinsicBounds(
                                (entry.isAlwaysOn() == true) ? R.drawable.control_airplane_enabled : R.drawable.control_airplane_disabled,
                                0, 0, 0);
                        switchCheck.setVisibility(showing == true ? View.VISIBLE : View.GONE);
                    } else {
                        switchCheck.setVisibility(View.GONE);
                    }
                }

                // Status bar notification
                if (entry.isLocked()) {
                    // Locked entries hide the whole notification block and leave its texts as they
                    // were.
                    view.findViewById(R.id.layout_fragment_editor_notice).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.layout_fragment_editor_notice).setVisibility(View.VISIBLE);

                    int flags = entry.flags;
                    // Bits 9-10 hold the notify condition and bits 6-7 the alert setting. Only the
                    // exact pattern 0x80 counts as alert, so 0x40 or 0xc0 read as none.
                    int conditions = flags & 0x600;
                    boolean alertCheck = (flags & 0xc0) == 128;

                    TextView countButton = view.findViewById(R.id.field_editor_notice);
                    countButton.setText(((alertCheck == true) ? R.string.info_entry_notify_alert : R.string.info_entry_notify_none));
                    countButton.setCompoundDrawablesWithIntrinsicBounds((alertCheck == true) ?
                            R.drawable.control_mark_notificate : 0, 0, 0, 0);

                    countButton = view.findViewById(R.id.button_editor_notice);
                    boolean _success;
                    // Only 512 and 1024 pick a specific condition and get the marker icon. Both 0
                    // and 0x600 show "either" without an icon.
                    switch (conditions) {
                        case 512:
                            countButton.setText(R.string.info_entry_notify_condition_noerror);
                            _success = true;
                            break;
                        case 1024:
                            countButton.setText(R.string.info_entry_notify_condition_error);
                            _success = true;
                            break;
                        default:
                            countButton.setText(R.string.info_entry_notify_condition_either);
                            _success = false;
                            break;
                    }
                    countButton.setCompoundDrawablesWithIntrinsicBounds((_success == true) ?
                            R.drawable.control_mark_notificate : 0, 0, 0, 0);
                }

                // Re-bind the switches without firing their listeners
                CompoundButton modeSwitch = view.findViewById(R.id.switch_editor_option_mode);
                if (modeSwitch != null) {
                    // A stored mode of 0 reads as 1, so the switch is checked only for 2 or 3.
                    int mode = entry.attributes & 3;
                    if (mode == 0) {
                        mode = 1;
                    }
                    boolean checked = mode == 2 || mode == 3;
                    boolean changed = checked != modeSwitch.isChecked();
                    // onCheckedChanged writes the mode back. With stored mode 2 the switch turns
                    // checked, and a firing listener would rewrite the mode as 3 and mark the
                    // entry modified just from a redraw. When the state is unchanged, setChecked
                    // fires nothing, so the listener can stay attached.
                    if (changed) {
                        modeSwitch.setOnCheckedChangeListener(null);
                    }
                    modeSwitch.setChecked(checked);
                    if (changed) {
                        modeSwitch.setOnCheckedChangeListener(this);
                    }
                }
                CompoundButton reverseSwitch = view.findViewById(R.id.button_fg_vertical_reverse);
                if (reverseSwitch != null) {
                    // Bit 11 (0x800) holds the reverse setting; its listener is detached around
                    // setChecked for the same reason as the mode switch.
                    boolean checked = (entry.flags & 0x800) == 2048;
                    boolean changed = checked != reverseSwitch.isChecked();
                    if (changed) {
                        reverseSwitch.setOnCheckedChangeListener(null);
                    }
                    reverseSwitch.setChecked(checked);
                    if (changed) {
                        reverseSwitch.setOnCheckedChangeListener(this);
                    }
                }
            }

            // Drawn for global entries too, like the color bar, tag tint and tag text below.
            fabAdd.setImageResource(entry.isReady() == true ? R.drawable.control_list_add_enabled : R.drawable.control_list_add);

            View colorBar = view.findViewById(R.id.primary_fragment_viewer);
            int color = entry.color;
            if (color == 0) {
                color = Settings2.PanelSettings.tagColor;
            }
            colorBar.setBackgroundColor(color);

            ImageView imageView = view.findViewById(R.id.image_fragment_editor_group_tag);
            color = entry.color;
            imageView.setImageTintList(ColorStateList.valueOf((color == 0) ? Settings2.PanelSettings.tagColor : color));

            EditText titleEntryView = view.findViewById(R.id.field_editor_group);
            titleEntryView.setText(entry.tag);
        }
    }

    /**
     * Draws the row icons shared by global and ordinary entries. The low two bits of flags pick
     * the app target: 0 is none, 1 is any app, and 2 or 3 is a specific class and package looked
     * up in the AppInfoCache. Mode 0 or a global entry hides the color icon, the tilt row and the
     * screen-mode row. The type text is hidden only for mode 0 on a non-global entry.
     */
    public final void bindRowIcons(View view, ActionItem entry) {
        if (view != null) {
            TextView typeSummary = view.findViewById(R.id.text_fragment_editor_type);
            ImageView colorIcon = view.findViewById(R.id.button_editor_icon);
            ImageView summaryIcon = view.findViewById(R.id.image_fragment_editor_icon);
            TextView packageName = view.findViewById(R.id.text_fragment_editor_group_app);
            TextView classTypeSummary = view.findViewById(R.id.text_fragment_editor_state);
            View orientationContainer = view.findViewById(R.id.layout_fragment_editor_custom_window);
            View screenModeContainer = view.findViewById(R.id.button_scr_bar);
            int mode = entry.flags & 3;
            boolean dirty = mode == 0;
            boolean disableToggle = entry.isGlobal();
            if (typeSummary != null) {
                int typeId = ActionItem.getType(entry);
                typeSummary.setText(ActionItem.getTypeText(typeId));
                typeSummary.setCompoundDrawablesWithIntrinsicBounds(ActionItem.getTypeIcon(typeId), 0, 0, 0);
                typeSummary.setVisibility(dirty == true && disableToggle != true ? View.GONE : View.VISIBLE);
            }
            if (colorIcon != null) {
                colorIcon.setVisibility(dirty == true || disableToggle == true ? View.GONE : View.VISIBLE);
            }
            if (summaryIcon != null) {
                if (mode == 0) {
                    summaryIcon.setImageResource(R.drawable.control_classtype_empty);
                } else if (mode == 1) {
                    summaryIcon.setImageResource(android.R.drawable.sym_def_app_icon);
                } else if (mode == 2 || mode == 3) {
                    AppInfoCache appInfoCache = getMainActivity().getAppInfoCache();
                    // The cache key combines class and package name. The default app icon is shown
                    // until an icon is cached.
                    Drawable drawable = appInfoCache.getIcon(AppInfoCache.makeKey(entry.className, entry.packageName));
                    if (drawable != null) {
                        summaryIcon.setImageDrawable(drawable);
                    } else {
                        summaryIcon.setImageResource(android.R.drawable.sym_def_app_icon);
                    }
                }
            }
            if (packageName != null) {
                if (mode == 0) {
                    packageName.setText(R.string.info_entry_classtype_empty_1);
                } else if (mode == 1) {
                    packageName.setText(disableToggle == true ? R.string.class_type_reading : R.string.type_1_message_otherapp);
                } else if (mode == 2 || mode == 3) {
                    AppInfoCache appInfoCache = getMainActivity().getAppInfoCache();
                    // Falls back to the raw package name until a label is cached.
                    CharSequence name = appInfoCache.getCachedLabel(AppInfoCache.makeKey(entry.className, entry.packageName));
                    if (name == null) {
                        packageName.setText(entry.packageName);
                    } else {
                        packageName.setText(name);
                    }
                }
            }
            // Tilt
            if (orientationContainer != null) {
                ImageView compassImage = view.findViewById(R.id.image_fragment_editor_attitude);
                TextView compassText = view.findViewById(R.id.text_fragment_editor_attitude);
                // Bit 12 (0x1000) turns tilt on. The degrees come from the stored orientation, and
                // the image is rotated by the negative angle. The text shows the angle truncated
                // to an int, so 45.7 shows 45.
                if ((entry.flags & 0x1000) != 0) {
                    float fval = FileUtils.rotationToDegrees(entry.getOrientation());
                    if (compassImage != null) {
                        MainActivity main = getMainActivity();
                        if (main != null) {
                            // Refreshing the activity's screenSize here keeps isLandscape current
                            // after rotation, since onConfigurationChanged redraws through
                            // updateInfoViews.
                            Point size = DisplayUtil.getScreenSize(main);
                            main.screenSize = size;
                            isLandscape = (size.x < size.y) ? false : true;
                        }
                        compassImage.setImageResource(isLandscape != false ? R.drawable.control_attitude_surface_horizontal : R.drawable.control_attitude_surface_vertical);
                        compassImage.setRotation(-fval);
                    }
                    if (compassText != null) {
                        compassText.setText(getString(R.string.info_entry_tilt_status, Integer.valueOf((int) fval)));
                    }
                } else {
                    if (compassImage != null) {
                        compassImage.setImageResource(R.drawable.control_gps_not_fixed);
                    }
                    if (compassText != null) {
                        compassText.setText(R.string.info_entry_tilt_none);
                    }
                }
                orientationContainer.setVisibility(dirty == true || disableToggle == true ? View.GONE : View.VISIBLE);
            }
            // Screen mode
            if (screenModeContainer != null) {
                ImageView modeImage = view.findViewById(R.id.image_fragment_editor_mode);
                TextView modeText = view.findViewById(R.id.text_fragment_editor_mode);

                // Only 256, 512, 1024 and 2048 have their own image. Any other value, including 0
                // from the default menu item, shows the default image and the default text.
                int modeCode = entry.getScreenMode();
                int imageId;
                switch (modeCode) {
                    case 256:
                        imageId = R.drawable.control_mode_mono;
                        break;

                    case 512:
                        imageId = R.drawable.control_mode_level;
                        break;

                    case 1024:
                        imageId = R.drawable.control_mode_color;
                        break;

                    case 2048:
                        imageId = R.drawable.control_mode_chroma;
                        break;

                    default:
                        imageId = R.drawable.control_image_surface_mono;
                        break;
                }
                if (modeImage != null) {
                    modeImage.setImageResource(imageId);
                }
                if (modeText != null) {
                    // Comparing the chosen image id is how the default case is picked out for the
                    // text.
                    modeText.setText((imageId == R.drawable.control_image_surface_mono) ? R.string.info_entry_screenmode_default : R.string.info_entry_screenmode_full);
                }
                screenModeContainer.setVisibility(dirty == true || disableToggle == true ? View.GONE : View.VISIBLE);
            }
            if (classTypeSummary != null) {
                classTypeSummary.setText(disableToggle == true ? R.string.info_entry_classtype_empty_3 : R.string.info_entry_classtype_empty_4);
            }
        }
    }

    /**
     * Stores a new count after normalizing it: 0 becomes 1 and any negative value becomes -1. For
     * example, -7 stores -1 and shows an empty field. The entry is marked modified only when the
     * stored value changes, but the field text is updated either way. Does nothing without an
     * entry.
     */
    public final void setCountValue(int newCount) {
        if (getCurrentEntry() == null) {
            return;
        }

        if (newCount == 0) {
            newCount = 1;
        } else if (newCount < 0) {
            newCount = -1;
        }

        if (newCount != getCurrentEntry().count) {
            markModified();
        }
        getCurrentEntry().count = newCount;

        View view = getView();
        if (view != null) {
            EditText field = view.findViewById(R.id.field_editor_count);
            if (field != null) {
                if (newCount > 0) {
                    field.setText(String.valueOf(newCount));
                } else {
                    field.setText("");
                }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        // fabAdd is looked up first, because updateInfoViews at the end of this method sets its
        // icon.
        View result = aInflater.inflate(R.layout.fragment_app_filter, aContainer, false);
        fabAdd = result.findViewById(R.id.button_entry_add);
        // The close buttons are wired only when the panel exists. The panel starts hidden, with
        // the add button showing.
        if ((detailPanel = (FrameLayout) result.findViewById(R.id.layout_fragment_detail)) != null) {
            result.findViewById(R.id.button_panel_close_ok).setOnClickListener(this);
            result.findViewById(R.id.button_panel_close_ng).setOnClickListener(this);
            result.findViewById(R.id.button_panel_close_all).setOnClickListener(this);
            result.findViewById(R.id.button_panel_close_del).setOnClickListener(this);
            result.findViewById(R.id.button_panel_close_any).setOnClickListener(this);
            detailPanel.setVisibility(View.GONE);
        }
        fabAdd.setVisibility(View.VISIBLE);
        fabAdd.setOnClickListener(this);

        result.findViewById(R.id.text_fragment_editor_title).setOnClickListener(this);
        result.findViewById(R.id.button_entry_info_featured).setOnClickListener(this);
        result.findViewById(R.id.image_fragment_editor_group_tag).setOnClickListener(this);
        result.findViewById(R.id.button_editor_group_edit).setOnClickListener(this);
        // The group field commits its text on focus loss in onFocusChange, not through a click.
        result.findViewById(R.id.field_editor_group).setOnFocusChangeListener(this);
        result.findViewById(R.id.button_list_application).setOnClickListener(this);

        result.findViewById(R.id.layout_fragment_editor_custom_window).setOnClickListener(this);
        // The tilt row takes a click, which toggles tilt on and off, and a long click, which opens
        // the tilt mode menu.
        result.findViewById(R.id.layout_fragment_editor_custom_window).setOnLongClickListener(this);

        result.findViewById(R.id.text_fragment_editor_type).setOnClickListener(this);
        result.findViewById(R.id.button_editor_icon).setOnClickListener(this);
        result.findViewById(R.id.button_scr_bar).setOnClickListener(this);
        result.findViewById(R.id.button_editor_count_spinner).setOnClickListener(this);
        result.findViewById(R.id.button_editor_count).setOnClickListener(this);
        result.findViewById(R.id.button_editor_count_once).setOnClickListener(this);
        result.findViewById(R.id.button_editor_count_edit).setOnClickListener(this);
        result.findViewById(R.id.button_editor_count_infinite).setOnClickListener(this);
        result.findViewById(R.id.layout_fragment_editor_start_mode).setOnClickListener(this);

        // The count field commits on focus loss and can also end editing from the keyboard action.
        EditText field = result.findViewById(R.id.field_editor_count);
        if (field != null) {
            field.setOnFocusChangeListener(this);
            field.setOnEditorActionListener(this);
        }

        result.findViewById(R.id.button_fg_bar_decoration).setOnClickListener(this);
        result.findViewById(R.id.text_fragment_editor_state).setOnClickListener(this);
        result.findViewById(R.id.text_fragment_editor_preview_resume).setOnClickListener(this);
        ((Switch) result.findViewById(R.id.switch_editor_option_mode)).setOnCheckedChangeListener(this);
        ((Switch) result.findViewById(R.id.button_fg_vertical_reverse)).setOnCheckedChangeListener(this);
        result.findViewById(R.id.button_fg_bar_enabled).setOnClickListener(this);
        result.findViewById(R.id.field_editor_notice).setOnClickListener(this);
        result.findViewById(R.id.button_editor_notice).setOnClickListener(this);
        result.findViewById(R.id.text_fragment_editor_count).setOnClickListener(this);
        result.findViewById(R.id.text_fragment_editor_notice_header).setOnClickListener(this);

        // Tip texts are hidden when hints are turned off.
        boolean gone = !AppSettings.showHints;
        setVisibilityInverted(result, gone, R.id.text_tip_pickup);
        setVisibilityInverted(result, gone, R.id.text_tip_notice);
        setVisibilityInverted(result, gone, R.id.text_tip_bulk);
        setVisibilityInverted(result, gone, R.id.text_tip_foreground);
        setVisibilityInverted(result, gone, R.id.text_tip_resume);

        // Passing the inflated view draws the initial state, since getView still returns null
        // until this method returns.
        updateInfoViews(result);

        return result;
    }

    /**
     * Applies a pick from the app grid or the app selector to the low two flag bits. null or
     * "#anyapp" sets mode 1 and "#none" sets 0. "#other" opens the selector, whose answer returns
     * through onShortcutCreated. Any other key sets mode 3 with the key's package and an empty
     * class name.
     */
    public final void applySelectedPackage(ActionItem entry, String package_) {
        if (entry == null) {
            return;
        }

        int currentType = entry.flags;
        if (package_ != null && !"#anyapp".equals(package_)) {
            if ("#other".equals(package_)) {
                // onShortcutCreated matches the "FSdispapp" class name to route the selected
                // package back here.
                showAppSelector(false, "FSdispapp", 3);
            } else if ("#none".equals(package_)) {
                if (currentType != (entry.flags &= ~3)) {
                    markModified();
                }
                refreshParentEntry();
            } else {
                entry.flags = entry.flags & ~3 | 3;

                String className = entry.className;
                // Any class name other than "" counts as a change, null included, because it is
                // cleared below. Only when it was already "" does the package comparison decide.
                // Example: class "", the same package and mode already 3 give no markModified.
                boolean assignClassName = className == null || className.length() > 0;
                entry.className = "";
                String newPackageName = AppInfoCache.getPackageOf(package_);
                boolean changed = assignClassName != false ?
                        assignClassName : !(entry.packageName != null && entry.packageName.equals(newPackageName));
                entry.packageName = newPackageName;

                if (changed == true || currentType != entry.flags) {
                    markModified();
                }
                refreshParentEntry();
            }
        } else {
            // For example, flags 0x83 become 0x81 and are marked modified, while 0x81 stays
            // unmarked.
            if (currentType != (entry.flags = entry.flags & ~3 | 1)) {
                markModified();
            }
            refreshParentEntry();
        }
    }

    /**
     * Shows or hides the app grid, building its adapter on the first call even when hiding. The
     * list is "#none" (non-global entries only), "#anyapp", up to five recent packages with the
     * entry's own package first, then "#other". Showing it hides the sort grid; that call passes
     * false, so the two methods never call each other back and forth.
     */
    public final void setAppListVisible(boolean visible) {
        View view = getView();
        if (view == null) {
            return;
        }

        StrFullExtendGridView gridView = view.findViewById(R.id.layout_fragment_app_grid);
        // Without an entry there is nothing to build the list from, but a list that is already
        // built can still be shown or hidden.
        if (gridView == null || (gridView.getAdapter() == null && getCurrentEntry() == null)) {
            return;
        }

        // Build the list on first use
        if (gridView.getAdapter() == null) {
            boolean globalMode = getCurrentEntry().isGlobal();

            AppListAdapter adapter = new AppListAdapter(requireContext(), globalMode);
            if (globalMode != true) {
                adapter.add("#none");
            }
            adapter.add("#anyapp");

            // Recently used packages
            FrepSession database = getMainActivity().getDatabase();
            ArrayList<String> recentList = null;
            // ensureOpen and endOperation bracket the query. When ensureOpen fails, recentList
            // stays null and only the fixed items appear.
            if (database != null && database.ensureOpen(500)) {
                recentList = new ArrayList<>();
                String limitVal = String.valueOf(5);

                if (database.isDatabaseReady()) {
                    SQLiteDatabase db = database.database;
                    // limitVal is "5", so the query returns at most five rows.
                    String limit = limitVal != null && limitVal.length() == 0 ? null : limitVal;
                    // Reads distinct package names from the "finger" table, most recently updated
                    // first. Null and empty names are dropped below.
                    Cursor cursor = db.query(true, "finger", new String[]{"str_pkg"}, null, null, null, null,
                            "i_updated DESC", limit);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int count = cursor.getCount();
                        for (int i = 0; i < count; i++) {
                            String string = cursor.getString(0);
                            if (string != null && string.length() > 0) {
                                recentList.add(string);
                            }
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                }

                database.endOperation();
            }

            // Put the current app first
            String appName = getCurrentEntry().packageName;
            if (recentList != null && appName != null && appName.length() > 0) {
                // Example: recent [a, b, c, d, e] with own package c gives [c, a, b, d, e]. Own
                // package x, not in the list, gives [x, a, b, c, d] after the sixth item is cut. A
                // package already at the front is left as is.
                int lastIndex = recentList.indexOf(appName);
                if (lastIndex > 0) {
                    recentList.remove(lastIndex);
                }
                if (lastIndex != 0) {
                    recentList.add(0, appName);
                }
                if (recentList.size() > 5) {
                    recentList.remove(5);
                }
            }

            if (recentList != null) {
                for (int i = 0, fin = recentList.size(); i < fin; i++) {
                    if (recentList.get(i) != null) {
                        // Keys are built with an empty class part. Adding a real key also queues
                        // it in the AppInfoCache, and startLoading below begins fetching its label
                        // and icon.
                        adapter.add(AppInfoCache.makeKey("", recentList.get(i)));
                    }
                }
            }

            adapter.add("#other");

            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);

            if (getMainActivity().getAppInfoCache().hasPending()) {
                getMainActivity().getAppInfoCache().startLoading();
            }
        }

        gridView.setVisibility(visible == true ? View.VISIBLE : View.GONE);

        if (visible == true) {
            setSortListVisible(false);
            scrollToView(R.id.layout_fragment_app_grid, false);
        }
    }

    /**
     * Shows or hides the type grid, whose items are the type ids 1, 2 and 4 drawn by
     * SortModeAdapter. Like the app grid, it is built on the first call, and showing it hides the
     * app grid.
     */
    public final void setSortListVisible(boolean visible) {
        View view = getView();
        if (view == null) {
            return;
        }

        StrFullExtendGridView gridView = view.findViewById(R.id.layout_fragment_sort_grid);
        if (gridView == null) {
            return;
        }

        if (gridView.getAdapter() == null) {
            Context context = requireContext();
            SortModeAdapter adapter = new SortModeAdapter(context, 0);
            // The inflater must be set before the grid asks for views, because
            // SortModeAdapter.getView uses it directly.
            adapter.inflater = null;
            adapter.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adapter.add(1);
            adapter.add(2);
            adapter.add(4);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
        }

        gridView.setVisibility(visible == true ? View.VISIBLE : View.GONE);

        if (visible == true) {
            setAppListVisible(false);
            scrollToView(R.id.layout_fragment_sort_grid, false);
        }
    }

    /**
     * Shows or hides the menu bar and the start-mode row. Showing also redraws the count row in
     * its non-spinner look from the current count (0 without an entry) and scrolls the info
     * section to the top.
     */
    public final void setEditorVisible(boolean visible) {
        View view = getView();
        if (view == null) {
            return;
        }

        if (visible == true) {
            ActionItem entry = getCurrentEntry();
            updateCountControls(view, false, ((entry != null) ? entry.count : 0));
        }

        View menuBar = view.findViewById(R.id.layout_fragment_editor_menubar);
        if (menuBar != null) {
            menuBar.setVisibility(visible == true ? View.VISIBLE : View.GONE);
        }

        View startModeLayout = view.findViewById(R.id.layout_fragment_editor_start_mode);
        if (startModeLayout != null) {
            startModeLayout.setVisibility(visible != true ? View.GONE : View.VISIBLE);
        }

        if (visible == true) {
            scrollToView(R.id.layout_fragment_editor_infomation, true);
        }
    }

    /**
     * On the first call the tag grid is set up by setTagAdapter(2). Its clicks go to onItemClick
     * like those of the other grids.
     */
    public final void setTagGridVisible(boolean visible) {
        View view = getView();
        if (view == null) {
            return;
        }

        StrTagGridView gridView = view.findViewById(R.id.layout_fragment_tag_grid);
        if (gridView == null) {
            return;
        }

        if (gridView.getAdapter() == null) {
            gridView.setTagAdapter(2);
            gridView.setOnItemClickListener(this);
        }

        gridView.setVisibility(visible == true ? View.VISIBLE : View.GONE);
    }

    /**
     * With edit true and the count field enabled, only the count edit is ended, its value being
     * committed on focus loss, and the menu bar is left alone. Otherwise the menu bar's visibility
     * is flipped.
     */
    public final void toggleEditor(boolean edit) {
        View view = getView();
        if (view == null) {
            return;
        }

        View menuBar = view.findViewById(R.id.layout_fragment_editor_menubar);
        if (menuBar == null) {
            return;
        }

        if (edit == true) {
            // While the count is being edited, only end the editing
            EditText countField = view.findViewById(R.id.field_editor_count);
            if (countField != null && countField.isEnabled() == true) {
                setSearchFieldEditing(false, countField, (ImageView) view.findViewById(R.id.button_editor_count));
                return;
            }
        }

        setEditorVisible(menuBar.getVisibility() == View.GONE);
    }

    @Override
    public final void onPause() {
        // Closes any open popup, so no popup menu stays open while the fragment is paused.
        PopupMenuHelper.dismiss();
        super.onPause();
    }

    /**
     * Posts the scroll so it runs after the pending layout pass, when the target's position is
     * known. Nothing happens without a view, a target or the scroll view.
     */
    public final void scrollToView(int viewId, boolean toTop) {
        View myView = getView();
        if (myView == null) {
            return;
        }
        View targetView = myView.findViewById(viewId);
        if (targetView != null) {
            NestedScrollView scrollView = myView.findViewById(R.id.parent_fragment_editor_preview);
            if (scrollView != null) {
                scrollView.post(new ScrollToViewTask(targetView, scrollView, toTop));
            }
        }
    }

    /**
     * On resume: loads the entry if needed, sets bits 0 and 1 of the user state flags to 1 and
     * redraws the view.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // Lets the parent load an entry when none is set, so the redraw below has data.
        if (getCurrentEntry() == null && getParentFragment() instanceof MacroFlowFragment) {
            ((MacroFlowFragment) getParentFragment()).loadCurrentEntry();
        }

        refreshParentEntry();

        AppSettings.FidState userState = getFidState();
        // Only the low two bits change, and they are set to the value 1: for example, flags 0b1110
        // become 0b1101.
        userState.flags = 1 | userState.flags & ~3;

        updateInfoViews(getView());
    }

    @Override
    public final void onParentHidden() {
        // Makes the app grid rebuild its items from the AppInfoCache's current labels and icons.
        View myView = getView();
        if (myView != null) {
            GridView gridView = myView.findViewById(R.id.layout_fragment_app_grid);
            if (gridView != null && gridView.getAdapter() != null && (gridView.getAdapter() instanceof AppListAdapter)) {
                ((AppListAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    @Override
    public final boolean onBackPressed() {
        // Back closes an open detail panel and is consumed; otherwise it is left to the caller.
        if (detailPanel.getVisibility() != View.GONE) {
            setPanelVisible(false);
            return true;
        }
        return false;
    }

    @Override
    public final void onFunctionShown(String macroId, boolean showing) {
    }

    @Override
    public final void onDismissed() {
    }

    @Override
    public final boolean handleMenuItem(MenuItem item) {
        return false;
    }

    @Override
    public final void onShortcutCreated(String className, CharSequence label, String package_, String privilege) {
        // Handles only answers from the app selector opened in applySelectedPackage; other
        // shortcuts are ignored.
        if ("FSdispapp".equals(className) == true) {
            applySelectedPackage(getCurrentEntry(), package_);
        }
    }

    @Override
    public final boolean onEntryChanged(ActionItem entry, String fieldKey) {
        // Redraws on every change, whatever the field key, and returns false.
        updateInfoViews(getView());
        return false;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == null) {
            return;
        }
        ActionItem entry = getCurrentEntry();
        if (entry == null) {
            return;
        }
        int resId = buttonView.getId();
        // Checked stores 3 and unchecked stores 1 in the low two attribute bits. For example,
        // attributes 0x32 become 0x33 when checked and are marked modified, while 0x33 checked is
        // left unmarked.
        if (resId == R.id.switch_editor_option_mode) {
            int options = entry.attributes;
            int mode = (isChecked == true) ? 3 : 1;
            if ((options & 3) != mode) {
                entry.attributes = options & ~3 | mode;
                markModified();
            }

            refreshParentEntry();

        } else if (resId == R.id.button_fg_vertical_reverse) {
            // Bit 11 mirrors the switch. refreshParentEntry runs even when nothing changed.
            int flags = entry.flags;
            boolean reverse = (flags & 0x800) == 2048;
            if (reverse != isChecked) {
                if (isChecked == true) {
                    entry.flags = flags | 0x800;
                } else {
                    entry.flags = flags & ~0x800;
                }
                markModified();
            }

            refreshParentEntry();
        }
    }

    @Override
    public final void onClick(View view) {
        if (view == null) {
            return;
        }

        // Add button
        if (view == fabAdd) {
            // The add button moves on to the sequence editor only for a ready entry. Otherwise it
            // opens the detail panel with its close buttons.
            ActionItem entry = getCurrentEntry();
            if (entry != null && entry.isReady() == true) {
                setPanelVisible(false);
                Fragment parent = getParentFragment();
                if (parent instanceof MacroFlowFragment) {
                    ((MacroFlowFragment) parent).showSequenceEditor();
                }
            } else {
                setPanelVisible(true);
            }
        } else {
            int resId = view.getId();
            // Toggling collapseInfo switches between showing at most two info lines and showing
            // all of them.
            if (resId == R.id.text_fragment_editor_title || resId == R.id.button_entry_info_featured) {
                // With the player running the preview makes room for the info.
                if (getMainActivity().serviceEnabled && isPreviewShown()) {
                    togglePreview();
                }
                collapseInfo = !collapseInfo;
                updateInfoViews(getView());
            } else if (resId == R.id.button_editor_group_edit) {
                View v = getView();
                if (v != null) {
                    EditText edit = v.findViewById(R.id.field_editor_group);
                    ImageView button = v.findViewById(R.id.button_editor_group_edit);
                    if (edit != null && button != null) {
                        // The field's enabled state tells whether editing is on. Ending the edit
                        // also hides the tag grid, and the lost focus commits the name in
                        // onFocusChange.
                        boolean editing = edit.isEnabled();
                        setSearchFieldEditing(editing != true, edit, button);

                        if (editing == true) {
                            setTagGridVisible(false);
                        }
                    }
                }
            } else if (resId == R.id.image_fragment_editor_group_tag) {
                View v = getView();
                if (v != null) {
                    View gridView = v.findViewById(R.id.layout_fragment_tag_grid);
                    if (gridView != null) {
                        setTagGridVisible(gridView.getVisibility() == View.GONE);
                    }
                }
            } else if (resId == R.id.button_editor_icon || resId == R.id.text_fragment_editor_type) {
                View v = getView();
                if (v != null) {
                    View gridView = v.findViewById(R.id.layout_fragment_sort_grid);
                    if (gridView != null) {
                        setSortListVisible(gridView.getVisibility() == View.GONE);
                    }
                }
            } else if (resId == R.id.button_list_application) {
                View v = getView();
                if (v != null) {
                    View gridView = v.findViewById(R.id.layout_fragment_app_grid);
                    if (gridView != null) {
                        setAppListVisible(gridView.getVisibility() == View.GONE);
                    }
                }
            } else if (resId == R.id.button_editor_count_spinner) {
                // The spinner always flips the menu bar, while the count button first ends a
                // running count edit.
                toggleEditor(false);
            } else if (resId == R.id.button_editor_count) {
                toggleEditor(true);
            } else if (resId == R.id.button_editor_count_once) {
                // setCountValue runs before refreshCountRow, so the count field already holds the
                // new text when ending the edit makes onFocusChange read it back: "1" here, and ""
                // (meaning -1) for the infinite button.
                setCountValue(1);
                refreshCountRow(false);
                refreshParentEntry();
            } else if (resId == R.id.button_editor_count_edit) {
                // Starts editing the count field, with focus and the soft keyboard.
                refreshCountRow(true);
            } else if (resId == R.id.button_editor_count_infinite) {
                setCountValue(-1);
                refreshCountRow(false);
                refreshParentEntry();
            } else if (resId == R.id.button_fg_bar_decoration) {
                ActionItem entry = getCurrentEntry();
                if (entry != null) {
                    int options = entry.attributes;
                    int mode = options & 0x30;
                    // Cycles 0 -> 16 -> 32 -> 0
                    if (options != (entry.attributes = options & ~0x30 | (mode != 0 ? (mode != 16 ? 0 : 32) : 16))) {
                        markModified();
                    }
                    refreshParentEntry();
                }
            } else if (resId == R.id.text_fragment_editor_state) {
                Fragment parent = getParentFragment();
                if (parent instanceof MacroFlowFragment) {
                    ((MacroFlowFragment) parent).showSequenceEditor();
                }
            } else if (resId == R.id.text_fragment_editor_preview_resume) {
                showSyncInfoDialog();
            } else if (resId == R.id.text_fragment_editor_count) {
                View v = getView();
                if (v != null) {
                    // Expands or collapses the count details. The arrow icon follows, and
                    // expanding scrolls the section to the top.
                    boolean show = v.findViewById(R.id.layout_fragment_editor_count_detail).getVisibility() == View.GONE;
                    View v2 = getView();
                    if (v2 != null) {
                        v2.findViewById(R.id.layout_fragment_editor_count_detail).setVisibility((show == true) ? View.VISIBLE : View.GONE);
                        ((TextView) v2.findViewById(R.id.text_fragment_editor_count)).setCompoundDrawablesWithIntrinsicBounds(
                                (show == true) ? R.drawable.common_paragraph_open_arrow : R.drawable.common_paragraph_close_arrow,
                                0, 0, 0);
                        if (show == true) {
                            scrollToView(R.id.layout_fragment_editor_count, true);
                        }
                    }
                }
            } else if (resId == R.id.text_fragment_editor_notice_header) {
                View v = getView();
                if (v != null) {
                    // Same expand and collapse behavior for the notification details.
                    boolean show = v.findViewById(R.id.layout_fragment_editor_notice_detail).getVisibility() == View.GONE;
                    View v2 = getView();
                    if (v2 != null) {
                        v2.findViewById(R.id.layout_fragment_editor_notice_detail).setVisibility((show == true) ? View.VISIBLE : View.GONE);
                        ((TextView) v2.findViewById(R.id.text_fragment_editor_notice_header)).setCompoundDrawablesWithIntrinsicBounds(
                                (show == true) ? R.drawable.common_paragraph_open_arrow : R.drawable.common_paragraph_close_arrow,
                                0, 0, 0);
                        if (show == true) {
                            scrollToView(R.id.layout_fragment_editor_notice, true);
                        }
                    }
                }
            } else if (resId == R.id.layout_fragment_editor_custom_window) {
                ActionItem entry = getCurrentEntry();
                if (entry != null && !entry.isGlobal()) {
                    int flags = entry.flags;
                    // Toggles tilt on non-global entries only, and marks the entry modified on
                    // every toggle.
                    if ((flags & 0x1000) == 0) {
                        entry.flags = flags | 0x1000;
                    } else {
                        entry.flags = flags & ~0x1000;
                    }
                    markModified();
                    refreshParentEntry();
                }
            } else if (resId == R.id.button_scr_bar) {
                // The chosen item arrives in onMenuItemSelected with this row as its anchor.
                PopupMenuHelper.showMenuAnchored(requireContext(), view, getView(), R.menu.menu_editor_screenmode, null, false, null, this, 3, R.drawable.button_solid_rectangle_default);
            } else if (resId == R.id.layout_fragment_editor_start_mode) {
                ActionItem entry = getCurrentEntry();
                if (entry != null && !entry.isGlobal()) {
                    // Any skip value other than 2 becomes 2, and 2 becomes 1: for example 0 → 2 →
                    // 1 → 2.
                    entry.skip = entry.skip != 2 ? 2 : 1;
                    markModified();
                    refreshParentEntry();
                }
            } else if (resId == R.id.field_editor_notice) {
                ActionItem entry = getCurrentEntry();
                if (entry != null) {
                    int type = entry.flags;
                    // Alert is on only for the exact pattern 0x80. A tap from 0x80 clears bits 6-7
                    // to 0, and a tap from 0, 0x40 or 0xc0 sets 0x80.
                    boolean alert = (type & 0xc0) != 128;
                    int cleared = entry.flags = type & ~0xc0;
                    if (alert) {
                        entry.flags = cleared | 0x80;
                    }
                    if (type != entry.flags) {
                        markModified();
                    }
                    refreshParentEntry();
                }
            } else if (resId == R.id.button_editor_notice) {
                ActionItem entry = getCurrentEntry();
                if (entry != null) {
                    int type = entry.flags;
                    int conditions = type & 0x600;
                    // Cycles either -> 512 -> 1024 -> either
                    if (type != (entry.flags = type & ~0x600 | (conditions != 512 ? (conditions != 1024 ? 512 : 0) : 1024))) {
                        markModified();
                    }
                    refreshParentEntry();
                }
            } else if (resId == R.id.button_panel_close_ok) {
                View v = getView();
                if (v != null) {
                    // Opens group name editing together with the tag grid, closes the other lists,
                    // then scrolls to the tag row.
                    setSearchFieldEditing(true, (EditText) v.findViewById(R.id.field_editor_group),
                            (ImageView) v.findViewById(R.id.button_editor_group_edit));
                    setTagGridVisible(true);
                    setAppListVisible(false);
                    setSortListVisible(false);
                    setEditorVisible(false);
                    scrollToView(R.id.layout_fragment_editor_group_tag, false);
                }
            } else if (resId == R.id.button_panel_close_ng) {
                View v = getView();
                if (v != null) {
                    // Ending the edit commits the group name through focus loss before the tag
                    // grid and editor close.
                    setSearchFieldEditing(false, (EditText) v.findViewById(R.id.field_editor_group),
                            (ImageView) v.findViewById(R.id.button_editor_group_edit));
                    setTagGridVisible(false);
                    setEditorVisible(false);
                    scrollToView(R.id.layout_fragment_editor_group, false);
                }
            } else if (resId == R.id.button_panel_close_all) {
                // Shows the editor section and closes all three grids.
                setEditorVisible(true);
                setAppListVisible(false);
                setTagGridVisible(false);
                setSortListVisible(false);
                scrollToView(R.id.layout_fragment_editor_infomation, false);
            } else if (resId == R.id.button_panel_close_del) {
                Fragment parent = getParentFragment();
                if (parent instanceof MacroFlowFragment) {
                    ((MacroFlowFragment) parent).showSequenceEditor();
                }
            } else if (resId == R.id.button_fg_bar_enabled) {
                ActionItem entry = getCurrentEntry();
                if (entry != null) {
                    if (entry.isAlwaysOn()) {
                        // 0xefffffff clears bit 28, the same bit that 0x10000000 sets; isAlwaysOn
                        // decides which of the two runs.
                        entry.flags &= 0xefffffff;
                    } else {
                        entry.flags |= 0x10000000;
                    }
                    markModified();
                    refreshParentEntry();
                }
            }

            // Every click except the add button ends here by closing the detail panel. That
            // includes clicks on the panel's own buttons and on views that match no branch.
            setPanelVisible(false);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);
        // Redraws after a configuration change, so bindRowIcons recomputes isLandscape and the
        // tilt image.
        updateInfoViews(getView());
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == null) {
            return false;
        }

        // Returning false leaves the keyboard action to its default handling, even after the edit
        // is ended.
        if (v instanceof EditText && v.getId() == R.id.field_editor_count && AppSettings.closeOnEditorAction) {
            setSearchFieldEditing(false, (EditText) v, (ImageView) getView().findViewById(R.id.button_editor_count));
        }

        return false;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (v == null) {
            return;
        }

        boolean isEdit = v instanceof EditText;
        if (isEdit && v.getId() == R.id.field_editor_group) {
            // On focus loss the text becomes the entry's tag, marked modified only when it
            // differs, and editing ends even when nothing changed. A null text skips storing but
            // still refreshes the parent.
            if (hasFocus == false) {
                EditText edit = (EditText) v;
                Editable editable = edit.getText();
                if (editable != null) {
                    String newName = editable.toString();
                    if (newName.equals(getCurrentEntry().tag) != true) {
                        markModified();
                    }
                    getCurrentEntry().tag = newName;

                    setSearchFieldEditing(false, edit, (ImageView) getView().findViewById(R.id.button_editor_group_edit));
                }
                refreshParentEntry();
            }
        } else if (isEdit && v.getId() == R.id.field_editor_count && hasFocus != true) {
            Editable editable = ((EditText) v).getText();
            String edited = editable != null ? editable.toString() : null;
            // An empty field means no count limit
            int newCount = -1;
            if (edited != null && edited.length() > 0) {
                // "5" gives 5, "0" gives 1 and "-3" keeps -1. Text that does not parse as an int,
                // such as a value beyond int range, gives 1.
                try {
                    int value = Integer.valueOf(edited);
                    if (value != 0) {
                        if (value >= 0) {
                            newCount = value;
                        }
                    } else {
                        newCount = 1;
                    }
                } catch (NumberFormatException c) {
                    newCount = 1;
                }
            }

            // setCountValue applies the 0 and negative rules again, and marks the entry modified
            // only if the count changed.
            setCountValue(newCount);

            refreshParentEntry();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
        if (aView == null) {
            return;
        }

        // Color tag
        if (aView instanceof ImageView) {
            // A clicked ImageView is treated as a color item. Its Integer tag becomes the entry
            // color, and views without such a tag are ignored.
            View modified = (ImageView) aView;

            if (modified.getTag() != null && (modified.getTag() instanceof Integer)) {
                int newColor = (Integer) modified.getTag();
                if (newColor != getCurrentEntry().color) {
                    markModified();
                }
                getCurrentEntry().color = newColor;
                refreshParentEntry();
            }
        } else if (aView instanceof ItemIconView && aParent != null) {
            // Item icon views are routed by grid id. App grid picks go through
            // applySelectedPackage, and type grid picks go through ActionItem.applyType, whose
            // result decides markModified.
            int adapterId = aParent.getId();
            if (adapterId == R.id.layout_fragment_app_grid) {
                applySelectedPackage(getCurrentEntry(), ((ItemIconView) aView).getTagString());
            } else if (adapterId == R.id.layout_fragment_sort_grid) {
                if (ActionItem.applyType(getCurrentEntry(), ((ItemIconView) aView).getTagId())) {
                    markModified();
                }
                refreshParentEntry();
            }
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        if (v == null) {
            return false;
        }

        // Opens the tilt mode menu. Returning false means the long click is not reported as
        // consumed.
        if (v.getId() == R.id.layout_fragment_editor_custom_window) {
            PopupMenuHelper.showMenuAnchored(requireContext(), v, getView(), R.menu.menu_editor_tilt, null, false, null, this, 3, R.drawable.button_solid_rectangle_default);
        }

        return false;
    }

    @Override
    public final boolean onMenuItemSelected(View anchor, int itemId, CharSequence storageTarget, boolean message) {
        if (anchor != null) {
            int resId = anchor.getId();
            int action = -1;

            // Tilt mode
            if (resId == R.id.layout_fragment_editor_custom_window) {
                if (itemId == R.id.menu_item_full_screen) {
                    action = 0;
                } else if (itemId == R.id.menu_item_bar_horizontal) {
                    action = 1;
                } else if (itemId == R.id.menu_item_bar_vertical) {
                    action = 2;
                } else if (itemId == R.id.menu_item_ignore_window) {
                    action = 3;
                }

                if (action >= 0) {
                    int tiltMode = action & 3;

                    ActionItem entry = getCurrentEntry();
                    if (entry == null) {
                        return false;
                    }

                    int flags = entry.flags;
                    // The action 0 to 3 goes into bits 13-14, and choosing any mode also sets bit
                    // 12 to turn tilt on. For example, action 2 on flags 0 gives 0x4000 | 0x1000 =
                    // 0x5000. The entry is refreshed only when the flags changed.
                    int settings = tiltMode << 13 | (flags & ~0x6000 | 0x1000);
                    if (settings != flags) {
                        entry.flags = settings;
                        markModified();
                        refreshParentEntry();
                    }
                }
                // Screen mode
            } else if (resId == R.id.button_scr_bar) {
                if (itemId == R.id.menu_item_screenmode_default) {
                    action = 0;
                } else if (itemId == R.id.menu_item_screenmode_color) {
                    action = 1024;
                } else if (itemId == R.id.menu_item_screenmode_chroma) {
                    action = 2048;
                } else if (itemId == R.id.menu_item_screenmode_mono) {
                    action = 256;
                } else if (itemId == R.id.menu_item_screenmode_level) {
                    action = 512;
                }

                ActionItem entry = getCurrentEntry();
                // Skips when the chosen mode is already stored. Bits 8-11 are cleared first, so
                // the default choice leaves them all zero, and other attribute bits are kept. For
                // example, attributes 0x400 with mono chosen become 0x100.
                if (entry != null && action >= 0 && entry.getScreenMode() != action) {
                    int cleared = entry.attributes &= ~0xf00;
                    if (action != 0) {
                        entry.attributes = cleared | action;
                    }
                    markModified();
                    refreshParentEntry();
                }
            }
        }

        return false;
    }

    /**
     * Draws each type id as an ItemIconView with its type icon, text and id, which onItemClick
     * reads back through getTagId. A recycled view is reused only when it is an ItemIconView.
     */
    public final class SortModeAdapter extends ArrayAdapter<Integer> {
        /**
         * Must be assigned before the first getView call; setSortListVisible sets it.
         */
        public LayoutInflater inflater;

        public SortModeAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            Integer sortMode = getItem(position);

            ItemIconView view;

            if (convertView != null && convertView instanceof ItemIconView) {
                view = (ItemIconView) (convertView);
            } else {
                view = (ItemIconView) (inflater.inflate(R.layout.group_item_tag_icon, parent, false));
            }

            if (sortMode != null) {
                view.bindItem(ActionItem.getTypeIcon(sortMode), ActionItem.getTypeText(sortMode), sortMode);
                view.setBackgroundResource(R.drawable.button_half_color_yellow);
            }

            return view;
        }
    }

    /**
     * Lists app keys plus the special items "#none", "#anyapp" and "#other", drawing real keys
     * from the AppInfoCache.
     */
    public final class AppListAdapter extends ArrayAdapter<String> {
        public LayoutInflater inflater = null;
        /**
         * Copied from the entry's global flag; it decides which text the "#anyapp" item shows.
         */
        public boolean anyAppAllowed = false;

        public AppListAdapter(Context context, boolean globalMode) {
            super(context, 0);

            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            anyAppAllowed = globalMode;
        }

        @Override
        public final void add(String object) {
            // Keys starting with "#" are special items and are not queued for loading.
            super.add(object);

            // Start loading label and icon of real package entries
            if (object != null && object.length() > 0 && !object.startsWith("#")) {
                AppFilterFragment.this.getMainActivity().getAppInfoCache().addPending(object);
            }
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            String packageName = getItem(position);

            ItemIconView tagView;

            if (convertView != null && convertView instanceof ItemIconView) {
                tagView = (ItemIconView) (convertView);
            } else {
                tagView = (ItemIconView) (this.inflater.inflate(R.layout.group_item_tag_icon, parent, false));
            }

            // A null item is drawn like "#anyapp".
            if (packageName != null && "#anyapp".equals(packageName) != true) {
                if ("#other".equals(packageName) == true) {
                    tagView.bindResource(R.drawable.tag, R.string.dialog_menu_common_other, "#other");

                } else if ("#none".equals(packageName) == true) {
                    tagView.bindResource(R.drawable.control_classtype_empty, R.string.info_entry_classtype_empty_1, "#none");

                } else {
                    AppInfoCache appCache = AppFilterFragment.this.getMainActivity().getAppInfoCache();
                    Drawable iconDrawable = appCache.getIcon(packageName);
                    CharSequence name = appCache.getCachedLabel(packageName);
                    // Without a cached label, the package part of the key is shown, or the
                    // activity part when that is empty.
                    if (name == null) {
                        String current = AppInfoCache.getPackageOf(packageName);
                        name = current;
                        if (current.length() <= 0) {
                            name = AppInfoCache.getActivityOf(packageName);
                        }
                    }

                    // Without a cached icon, the default app icon is used together with the label;
                    // with one, the drawable is bound directly.
                    if (iconDrawable == null) {
                        tagView.bindLabel(android.R.drawable.sym_def_app_icon, name.toString(), packageName);
                    } else {
                        tagView.bindDrawable((name != null) ? name.toString() : "", packageName, iconDrawable);
                    }
                }
            } else {
                tagView.bindResource(android.R.drawable.sym_def_app_icon, (anyAppAllowed == true) ? R.string.class_type_reading : R.string.type_1_message_otherapp, "#anyapp");
            }

            return tagView;
        }
    }
}
