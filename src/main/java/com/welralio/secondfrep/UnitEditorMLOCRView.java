package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.welralio.secondfrep.MenuSupport.MenuItemData;

import java.util.ArrayList;

/**
 * Editor of an ML OCR step (type 22): the text read from the area goes into a variable (cls). The
 * step keeps the language (reservedInt), the text to look for (content) and to leave out (pkg),
 * the word and character confidence (fromIndex: word | char << 8), the angle (toIndex), the area
 * ("imagerect:", unless flag 0x100 reads the whole screen) and the waits after success (flag 16)
 * and failure (flag 32).
 */
public class UnitEditorMLOCRView extends ImageUnitEditor {
    public static final int[] LANGUAGES = {R.string.ml_lang_0, R.string.ml_lang_1, R.string.ml_lang_2,
            R.string.ml_lang_3, R.string.ml_lang_4};
    public static final int WHOLE_SCREEN = 0x100;

    public ScriptLine.FlatRect region = null;

    public UnitEditorMLOCRView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getEditorType() {
        return 22;
    }

    @Override
    public boolean isMultiline() {
        return true;
    }

    /** The name of a language (engine) of the reader. */
    public static int getModeLabel(int lang) {
        return LANGUAGES[lang >= 0 && lang < LANGUAGES.length ? lang : 0];
    }

    /** A setting's value as the menus show it; 0 is "off". */
    public static String formatValue(int value, Resources res) {
        return value <= 0 ? res.getString(R.string.value_off) : String.valueOf(value);
    }

    /** The character confidence of the packed confidences (bits 8 to 15). */
    public static int getUpperValue(int packed) {
        return (packed >> 8) & 255;
    }

    public static boolean isWholeScreen(int flags) {
        return (flags & WHOLE_SCREEN) != 0;
    }

    /** The test's summary: on how many of the pictures text was read. */
    public static String getResultText(Resources res, int count, int extra) {
        return res.getString(R.string.ml_test_result, count, extra);
    }

    @Override
    public void onFinishInflate() {
        final AutoCompleteTextView variable = findViewById(R.id.ml_var);
        variable.setOnFocusChangeListener(new OcrFocusChangeListener(this, variable, 0));
        findViewById(R.id.ml_target).setOnFocusChangeListener(this);
        findViewById(R.id.ml_except).setOnFocusChangeListener(this);
        final int[] buttons = {R.id.ml_lang, R.id.ml_word, R.id.ml_char, R.id.ml_angle, R.id.ml_whole};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void applyUnitOption(AppEntry owner, AppEntry refer, IconImage icon) {
        super.applyUnitOption(owner, refer, icon);
        final String rect = this.varState != null ? this.varState.getImageRectText() : null;
        this.region = rect != null && rect.length() > 0 ? ScriptLine.parseRect(rect) : null;
        final ItemEditSwitchSec success = findViewById(R.id.ml_on_success);
        final ItemEditSwitchSec fail = findViewById(R.id.ml_on_fail);
        ((DVEditPoint) findViewById(R.id.ml_point)).bind(this, this.varState);
        if (this.varState != null) {
            success.setup(R.string.key_on_success, this.varState.getMs(true), this.varState.hasFlag(16), new EditorSwitchListener(this, 0));
            fail.setup(R.string.key_on_failed, this.varState.getMs(false), this.varState.hasFlag(32), new EditorSwitchListener(this, 1));
        }
    }

    @Override
    public void bindView(View view, AppEntry entry) {
        final ControlTable.Control state = this.varState;
        if (state != null) {
            final Resources res = getResources();
            setText(R.id.ml_var, state.cls);
            setText(R.id.ml_target, state.content);
            setText(R.id.ml_except, state.pkg);
            ((TextView) findViewById(R.id.ml_lang)).setText(getModeLabel(state.reservedInt));
            ((TextView) findViewById(R.id.ml_word)).setText(res.getString(R.string.ml_word_confidence, formatValue(state.fromIndex & 255, res)));
            ((TextView) findViewById(R.id.ml_char)).setText(res.getString(R.string.ml_char_confidence, formatValue(getUpperValue(state.fromIndex), res)));
            ((TextView) findViewById(R.id.ml_angle)).setText(res.getString(R.string.ml_angle, formatValue(state.toIndex, res)));
            ((TextView) findViewById(R.id.ml_whole)).setText(isWholeScreen(state.flag) ? R.string.ml_whole_screen : R.string.ml_area_only);
        }
        super.bindView(view, entry);
    }

    public final void setText(int id, String text) {
        final TextView view = findViewById(id);
        if (!view.hasFocus()) view.setText(text);
    }

    /** Sets or clears flag bits and marks the step changed. */
    public final void updateFlag(int bits, boolean on) {
        if (on) {
            this.varState.flag |= bits;
        } else {
            this.varState.flag &= ~bits;
        }
        setMemoryControlChanged(true);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (this.varState == null) {
            super.onClick(v);
        } else if (id == R.id.ml_lang) {
            final ArrayList<MenuItemData> items = new ArrayList<>();
            for (int i = 0; i < LANGUAGES.length; i++) {
                items.add(new MenuItemData(getResources().getText(LANGUAGES[i]), i + 1));
            }
            PopupMenuHelper.showListMenu(getContext(), v, this, 0, items, false, this, R.drawable.hilite_border);
        } else if (id == R.id.ml_word) {
            showSlider(v, 9, 100, this.varState.fromIndex & 255, R.string.ml_word_confidence);
        } else if (id == R.id.ml_char) {
            showSlider(v, 10, 100, getUpperValue(this.varState.fromIndex), R.string.ml_char_confidence);
        } else if (id == R.id.ml_angle) {
            showSlider(v, 11, 180, this.varState.toIndex, R.string.ml_angle);
        } else if (id == R.id.ml_whole) {
            updateFlag(WHOLE_SCREEN, !isWholeScreen(this.varState.flag));
        } else {
            super.onClick(v);
        }
    }

    public final void showSlider(View anchor, int sliderId, int max, int value, int label) {
        final StrSliderView slider = (StrSliderView) LayoutInflater.from(getContext()).inflate(R.layout.da_dialog_slider, null);
        slider.setup(0, max, value, label, new MemorySliderListener(this, sliderId));
        slider.setZeroLabel(R.string.value_off);
        PopupMenuHelper.showBelowAnchor(slider, this, anchor, this);
    }

    @Override
    public boolean onMenuItemSelected(View v, int menuId, CharSequence label, boolean checked) {
        if (v != null && v.getId() == R.id.ml_lang) {
            if (menuId > 0 && menuId - 1 != this.varState.reservedInt) {
                this.varState.reservedInt = menuId - 1;
                setMemoryControlChanged(true);
            }
            return true;
        }
        return super.onMenuItemSelected(v, menuId, label, checked);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        final int id = v.getId();
        if ((id == R.id.ml_target || id == R.id.ml_except) && this.varState != null) {
            if (!hasFocus) {
                final String text = ((EditText) v).getText().toString();
                if (id == R.id.ml_target && !text.equals(this.varState.content)) {
                    this.varState.content = text;
                    setMemoryControlChanged(false);
                } else if (id == R.id.ml_except && !text.equals(this.varState.pkg)) {
                    this.varState.pkg = text;
                    setMemoryControlChanged(false);
                }
            }
            return;
        }
        super.onFocusChange(v, hasFocus);
    }
}
