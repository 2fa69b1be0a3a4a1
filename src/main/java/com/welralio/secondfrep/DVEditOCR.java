package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The classic OCR dialog: the area dialog with the settings of the digit reader: the key colour
 * of the digits (0 finds it), the turn of the text (flag bits 2 and 4), reading from the right
 * (8), the decimal separator rule (0x700), the time separator rule (0x3000) and the widest
 * character in pixels. The digits read from the marked area show as it changes.
 */
public class DVEditOCR extends DVEditRect implements View.OnClickListener {
    public static final int[] DECIMAL_RULES = {0, 0x100, 0x200, 0x300, 0x400};
    public static final int[] TIME_RULES = {0, 0x1000, 0x2000, 0x3000};

    public int flags = 0;
    public int params = 0;
    public int rotation = 0;
    public int decimalRule = 0;
    public int timeRule = 0;
    public String resultText = null;
    public boolean reading = false;

    public DVEditOCR(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.edit_ocr_rotation).setOnClickListener(this);
        findViewById(R.id.edit_ocr_decimal).setOnClickListener(this);
        findViewById(R.id.edit_ocr_time).setOnClickListener(this);
        findViewById(R.id.edit_ocr_right).setOnClickListener(this);
    }

    /** Takes the settings of the step (type 20), or the defaults of a new one. */
    public final void setConfig(ControlTable.Control config) {
        this.flags = config != null && config.type == 20 ? config.flag : 0;
        this.params = config != null && config.type == 20 ? config.fromIndex : 0;
        this.rotation = (this.flags & 6) >> 1;
        this.decimalRule = this.flags & 0x700;
        this.timeRule = this.flags & 0x3000;
        ((CheckBox) findViewById(R.id.edit_ocr_right)).setChecked((this.flags & 8) != 0);
        final EditColorView color = findViewById(R.id.edit_ocr_color);
        if (config != null && config.type == 20 && config.reservedInt != 0) {
            color.setColorValue(config.reservedInt);
        }
        final int width = config != null ? config.readIntKey("widthpx:") : 0;
        ((EditText) findViewById(R.id.edit_ocr_width)).setText(width > 0 ? String.valueOf(width) : "");
        updateViews();
    }

    public final int getCharColor() {
        final EditColorView color = findViewById(R.id.edit_ocr_color);
        return color.readColor(0);
    }

    /** The step's flag: base with this dialog's turn, direction and separator rules. */
    public final int buildFlags(int base) {
        final boolean right = ((CheckBox) findViewById(R.id.edit_ocr_right)).isChecked();
        return (base & ~(0x6 | 0x8 | 0x700 | 0x3000)) | (this.rotation << 1) | (right ? 8 : 0) | this.decimalRule | this.timeRule;
    }

    /** The edge thresholds (fromIndex) that the step keeps. */
    public final int getRange1() {
        return this.params;
    }

    public final int getCharMaxWidthPx() {
        try {
            return Math.max(0, Integer.parseInt(((EditText) findViewById(R.id.edit_ocr_width)).getText().toString().trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The test's summary: on how many pictures digits were read, with the reading mode. */
    public static String getResultText(Resources res, int count, int flags) {
        return res.getString(R.string.ocr_test_result, count, getModeLabel(flags & 0xd0, res));
    }

    /** The font styles that the reader keeps to (bits 0x1000000 to 0x20000000), as +n and -n. */
    public static String getFilterLabel(int bits, Resources res) {
        if ((bits & 0x3f000000) == 0) return res.getString(R.string.ocr_font_any);
        final StringBuilder sb = new StringBuilder();
        for (int style = 0; style < 3; style++) {
            final int must = 0x1000000 << (style * 2);
            if ((bits & must) != 0) sb.append(" +").append(style + 1);
            if ((bits & (must << 1)) != 0) sb.append(" -").append(style + 1);
        }
        return res.getString(R.string.ocr_font_filter, sb.toString().trim());
    }

    /** The reading mode: edges (0x10), right to left (0x40), split wide characters (0x80). */
    public static String getModeLabel(int bits, Resources res) {
        final StringBuilder sb = new StringBuilder(res.getString((bits & 0x10) != 0 ? R.string.ocr_mode_edge : R.string.ocr_mode_color));
        if ((bits & 0x40) != 0) sb.append(", ").append(res.getString(R.string.ocr_mode_rtl));
        if ((bits & 0x80) != 0) sb.append(", ").append(res.getString(R.string.ocr_mode_split));
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.edit_ocr_rotation) {
            this.rotation = (this.rotation + 1) % 4;
        } else if (id == R.id.edit_ocr_decimal) {
            this.decimalRule = next(DECIMAL_RULES, this.decimalRule);
        } else if (id == R.id.edit_ocr_time) {
            this.timeRule = next(TIME_RULES, this.timeRule);
        }
        onSelectionChanged(null);
    }

    public static int next(int[] values, int current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) return values[(i + 1) % values.length];
        }
        return values[0];
    }

    /** Reads the marked area again with the current settings, off the UI thread. */
    @Override
    public void onSelectionChanged(Rect touch) {
        updateViews();
        final Selections.AppRef capture = captureResult(true);
        if (capture == null || this.reading || this.closed) return;
        this.reading = true;
        final ControlTable.Control step = AppEntry.newAction(20, 0);
        step.flag = buildFlags(this.flags);
        step.fromIndex = this.params;
        step.reservedInt = getCharColor();
        final int width = getCharMaxWidthPx();
        if (width > 0) step.setKeyValue("widthpx:", String.valueOf(width));
        final Resources res = getResources();
        final TaskMonitor monitor = new TaskMonitor(getContext().getApplicationContext());
        new Thread(() -> {
            final DecodedImage stored = ImageDecoder.decode(capture);
            final OcrRecognizer.OcrParam read = stored == null ? null
                    : OcrRecognizer.recognizeBitmap(this.image.bitmap, 1, capture, step, stored, res, monitor, false);
            this.resultText = read != null && OcrRecognizer.normalizeText(read, step) ? read.text : null;
            this.reading = false;
            if (!this.closed) this.handler.post(new ActionRunnable2(this, 1));
        }, "OCRPREVIEW").start();
    }

    @Override
    public void updateViews() {
        super.updateViews();
        final Resources res = getResources();
        ((TextView) findViewById(R.id.edit_ocr_rotation)).setText(ControlTable.Control.rotationLabel(this.rotation, res));
        ((TextView) findViewById(R.id.edit_ocr_decimal)).setText(res.getStringArray(R.array.ocr_decimal_rules)[this.decimalRule >> 8]);
        ((TextView) findViewById(R.id.edit_ocr_time)).setText(res.getStringArray(R.array.ocr_time_rules)[this.timeRule >> 12]);
        ((TextView) findViewById(R.id.edit_ocr_result)).setText(this.resultText != null ? this.resultText : res.getString(R.string.ocr_nothing_read));
    }
}
