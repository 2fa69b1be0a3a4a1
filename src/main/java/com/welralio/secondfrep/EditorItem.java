package com.welralio.secondfrep;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base class for editor rows. It listens to its own 'unit_skip' switch, which is wired in
 * onFinishInflate, and every call through the listener is skipped while state is null.
 */
public abstract class EditorItem extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    // edit panel listener of the owning fragment
    public ActionMenuFragment.EditPanelListener state = null;
    public boolean enabled = false;

    public EditorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // setting name into entry, does not change UI
    public static void setUnitName(AppEntry entry, String name) {
        if (entry == null || name == null) return;
        // When the title already matches, nothing is written, so firstEntry keeps whatever name it
        // has.
        if (entry.title != null && entry.title.equals(name)) return;

        entry.title = name;
        // Keeps the first entry's name in step with the title; an entry without one only gets the
        // title.
        if (entry.firstEntry != null)
            entry.firstEntry.name = name;
    }

    // set view with the given id hidden or shown
    public static void setViewHidden(View row, boolean hidden, int id) {
        View field = row.findViewById(id);
        if (field != null) {
            field.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    // get all units
    public ArrayList<AppEntry> getAllUnits() {
        if (state == null) return null;
        // Returns the fragment's own list, so changes made here show up in the fragment.
        return state.fragment.items;
    }

    /**
     * Return a shared (referenced) HashSet.
     *
     * @return set of used variables, or null without a listener
     */
    public HashSet<String> getUsedVariables() {
        if (state == null) return null;
        return state.fragment.selectedNames;
    }

    public abstract int getEditorType();

    // set editor compact or expanded
    public abstract void setCompactMode(boolean compact);

    /**
     * Enable or disable the EditText; when enabled, focus, select all and show keyboard.
     *
     * @param focus    true to enable and focus, false to disable and remove focus.
     * @param text     the EditText to change.
     * @param aToClose the icon shown next to the text (optional).
     */
    public final void setInputFocused(boolean focus, EditText text, ImageView aToClose) {
        if (text != null) {
            text.setEnabled(focus);

            if (focus) {
                // Text is selected and the keyboard shown only if focus was actually taken;
                // otherwise the text stays enabled with no keyboard.
                if (text.requestFocus()) {
                    text.selectAll();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        int frameCount = AppSettings.frameCount;
                        imm.showSoftInput(text, 0);
                    }
                }

                // The icon follows the mode: select-all while editing, exclude once disabled.
                if (aToClose != null)
                    aToClose.setImageResource(R.drawable.ic_select_all);
            } else {
                text.clearFocus();

                if (aToClose != null)
                    aToClose.setImageResource(R.drawable.exclude);
            }
        }
    }

    // forward the unit change to the edit panel listener
    public void notifyUnitsChanged(AppEntry origUnit, AppEntry newItem) {
        if (state != null)
            state.applyChanges(origUnit, newItem);
    }

    // general view is currently being bound to
    public void bindView(View view, AppEntry entry) {
        if (state != null) {
            // set skip box
            Switch outCheck = view.findViewById(R.id.unit_skip);
            if (outCheck != null) {
                // When hasAction changes the switch, the switch listener fires, but
                // onCheckedChanged sees the value already equal to hasAction and requests no
                // refresh.
                outCheck.setChecked(state.hasAction);
            }
        }
        if (state != null) {
            // let the edit panel listener bind the view
            state.bindView(view, entry);
        }
    }

    public void applyUnitOption(AppEntry entry, AppEntry progress, IconImage newItem) {
        if (state != null) {
            state.bindItem(entry, newItem);
        }
    }

    /**
     * @return the enabled flag of this editor.
     */
    public boolean isActive() {
        return enabled;
    }

    /**
     * Mark the content as changed (or not) through the edit panel listener.
     *
     * @param navigate passed on to the listener.
     */
    public void setContentChanged(boolean navigate) {
        if (state != null)
            state.requestRefresh(navigate);
    }

    /**
     * Enable or disable the 'skip on console' switch.
     *
     * @param enabled set to true to enable switch
     */
    public void setSkipConsoleEnabled(boolean enabled) {
        Switch view = findViewById(R.id.unit_skip);
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    public void setSkipConsoleTitle(int id) {
        Switch toggle = findViewById(R.id.unit_skip);
        if (toggle != null) {
            // A zero id hides the switch instead of setting its text.
            if (id != 0) {
                toggle.setText(id);
            } else {
                toggle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == null) return;

        if (buttonView.getId() == R.id.unit_skip) {
            // Only a real change updates hasAction and requests a refresh with navigate true; a
            // value equal to hasAction does nothing.
            if (state != null && state.hasAction != isChecked) {
                state.hasAction = isChecked;
                setContentChanged(true);
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        Switch outCheck = findViewById(R.id.unit_skip);
        if (outCheck != null) {
            outCheck.setOnCheckedChangeListener(this);
        }
    }

    // child view state is not restored
    @Override
    public final void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
    }
}
