package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Editor of a key step (types 6 and 7): a grid of the usual keys, and "other", a list of every
 * key name that asks before it takes one. The key code goes into flag, which picks the step's
 * icon, and into reservedInt, which the player presses.
 */
public class UnitEditorKeyView extends UnitEditorControl {
    public static final int[] KEY_CODES = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_CENTER, 0};
    public static final int[] KEY_ICONS = {R.drawable.ic_key_back, R.drawable.ic_key_home, R.drawable.ic_key_recents,
            R.drawable.ic_key_up, R.drawable.ic_key_down, R.drawable.ic_key_left, R.drawable.ic_key_right,
            R.drawable.ic_key_center, R.drawable.ic_key_other};
    public static final int[] KEY_NAMES = {R.string.key_back, R.string.key_home, R.string.key_recents,
            R.string.key_dpad_up, R.string.key_dpad_down, R.string.key_dpad_left, R.string.key_dpad_right,
            R.string.key_dpad_center, R.string.key_other};

    public String[] keyTexts = null;

    public UnitEditorKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getEditorType() {
        return 7;
    }

    @Override
    public boolean isMultiline() {
        return false;
    }

    @Override
    public void onFinishInflate() {
        final StrFullExtendGridView grid = findViewById(R.id.key_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return KEY_CODES.length;
            }

            @Override
            public Object getItem(int position) {
                return KEY_CODES[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ItemIconView view = convertView instanceof ItemIconView ? (ItemIconView) convertView
                        : (ItemIconView) LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item_tag_icon, parent, false);
                view.bindItem(KEY_ICONS[position], KEY_NAMES[position], KEY_CODES[position]);
                return view;
            }
        });
        grid.setOnItemClickListener(new ItemClickListener2(this, grid, 0));
        super.onFinishInflate();
    }

    @Override
    public void bindView(View view, AppEntry entry) {
        if (this.varState != null) {
            final TextView current = findViewById(R.id.key_current);
            current.setText(getResources().getString(R.string.key_current, keyName(this.varState.reservedInt != 0 ? this.varState.reservedInt : this.varState.flag)));
        }
        super.bindView(view, entry);
    }

    public final String keyName(int code) {
        for (int i = 0; i < KEY_CODES.length - 1; i++) {
            if (KEY_CODES[i] == code) return getResources().getString(KEY_NAMES[i]);
        }
        return KeyEvent.keyCodeToString(code);
    }

    /** Makes the key the step's key; an unchanged key changes nothing. */
    public final void selectKey(int code, String title) {
        if (this.varState == null || code <= 0) return;
        if (this.varState.reservedInt != code || this.varState.flag != code) {
            this.varState.reservedInt = code;
            this.varState.flag = code;
            setMemoryControlChanged(true);
        }
    }

    /** A key name chosen in the "other" list: asks before the step takes it. */
    @Override
    public boolean onMenuItemSelected(View v, int menuId, CharSequence label, boolean checked) {
        if (v == null || v.getId() != R.id.key_grid) {
            return super.onMenuItemSelected(v, menuId, label, checked);
        }
        final int code = label != null ? KeyEvent.keyCodeFromString(label.toString()) : 0;
        if (code <= 0 || this.activeDialog != null) return true;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.InteractionDialog);
        builder.setMessage(getResources().getString(R.string.key_confirm, label));
        builder.setPositiveButton(R.string.dialog_ok, new DialogActionListener(this, code, label.toString()));
        builder.setNegativeButton(R.string.dialog_cancel, new CancelListener3(this, 0));
        builder.setOnCancelListener(new DismissListener(this, 0));
        this.activeDialog = builder.create();
        this.activeDialog.show();
        return true;
    }
}
