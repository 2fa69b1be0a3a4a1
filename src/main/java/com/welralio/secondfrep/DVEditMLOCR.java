package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The ML OCR dialog: the area dialog with the settings of the text reader: language, the text to
 * look for and to leave out, the variable the text goes into, keeping lines and spaces, the turn
 * of the text, and (through its menu) the word and character confidence and the angle. The text
 * read from the marked area shows, boxed, as it changes; a tap on a word makes it the text to
 * look for.
 */
public class DVEditMLOCR extends DVEditRect implements View.OnClickListener {
    public final Options options = new Options();
    public final OcrRequest ocrRequest = new OcrRequest();
    public OcrResult ocrResult = null;
    public OcrSearchHelper ocrHelper = null;
    public volatile boolean ocrRunning = false;
    // a word picked by a tap, for the text field on the UI thread
    public String touchedText = null;
    public String resultText = null;

    public DVEditMLOCR(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** What else the step keeps of the dialog: lines, spaces, more flag bits and the turn (0-3). */
    public static final class Options {
        public boolean keepLines = false;
        public boolean keepSpaces = false;
        public int extraFlags = 0;
        public int orientation = 0;
    }

    /** One reading: the reader's settings and where to read. */
    public static final class OcrRequest {
        public int engineType = 0;
        public int wordConfidence = 0;
        public int charConfidence = 0;
        public int degree = 0;
        public int rotation = 0;
        public boolean wholeImage = false;
        public String searchText = null;
        public String exceptText = null;
        public boolean matchOption = false;
        public int nearPoint = 0;
        public volatile boolean done = false;
    }

    /** The text read nearest the wanted place, with its box and confidence, and the others. */
    public static final class OcrResult {
        public final String text;
        public final Rect rect;
        public final int confidence;
        public final ArrayList<Rect> excludeRects;
        public final ArrayList<String> excludeTexts;
        public final ArrayList<Integer> excludeConfidences;

        public OcrResult(String text, Rect rect, int confidence, ArrayList<Rect> excludeRects, ArrayList<String> excludeTexts,
                         ArrayList<Integer> excludeConfidences) {
            this.text = text;
            this.rect = rect;
            this.confidence = confidence;
            this.excludeRects = excludeRects;
            this.excludeTexts = excludeTexts;
            this.excludeConfidences = excludeConfidences;
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.ml_edit_lang).setOnClickListener(this);
        findViewById(R.id.ml_edit_orientation).setOnClickListener(this);
        findViewById(R.id.ml_edit_read).setOnClickListener(this);
    }

    /** Takes the settings of the step (type 22), or the last ones used for a new step. */
    public final void setConfig(ControlTable.Control config) {
        final boolean edit = config != null && config.type == 22;
        final int confidence = edit ? config.fromIndex : AppSettings.mlConfidence;
        this.ocrRequest.wordConfidence = confidence & 255;
        this.ocrRequest.charConfidence = (confidence >> 8) & 255;
        this.ocrRequest.degree = edit ? config.toIndex : AppSettings.mlDegree;
        this.ocrRequest.engineType = edit ? config.reservedInt : AppSettings.mlLang;
        this.ocrRequest.nearPoint = edit ? config.flag & 0xF000 : 0;
        final int flag = edit ? config.flag : (AppSettings.mlFlag != 0 ? 0x80 : 0);
        this.options.keepLines = (flag & 0x40) != 0;
        this.options.keepSpaces = (flag & 0x80) != 0;
        this.options.orientation = (flag & 6) == 6 ? 1 : (flag & 6) == 4 ? 2 : (flag & 6) == 2 ? 3 : 0;
        this.options.extraFlags = flag & (UnitEditorMLOCRView.WHOLE_SCREEN | 0x10 | 0x20 | 0xF000);
        ((CheckBox) findViewById(R.id.ml_edit_lines)).setChecked(this.options.keepLines);
        ((CheckBox) findViewById(R.id.ml_edit_spaces)).setChecked(this.options.keepSpaces);
        ((EditText) findViewById(R.id.ml_edit_target)).setText(edit ? config.content : "");
        ((EditText) findViewById(R.id.ml_edit_except)).setText(edit ? config.pkg : "");
        ((EditText) findViewById(R.id.ml_edit_var)).setText(edit ? config.cls : "");
        updateViews();
    }

    public final int getWordConfidencePer() {
        return this.ocrRequest.wordConfidence;
    }

    public final int getCharConfidencePer() {
        return this.ocrRequest.charConfidence;
    }

    public final int getWordDegree() {
        return this.ocrRequest.degree;
    }

    public final int getMLlang() {
        return this.ocrRequest.engineType;
    }

    public final String getMLtarget() {
        return ((EditText) findViewById(R.id.ml_edit_target)).getText().toString();
    }

    public final String getMLexcept() {
        return ((EditText) findViewById(R.id.ml_edit_except)).getText().toString();
    }

    public final String getDstVar() {
        final String name = CommandEvaluator.sanitizeVarName(((EditText) findViewById(R.id.ml_edit_var)).getText().toString(), false);
        return name != null ? name : "";
    }

    /** The area to read from, in picture pixels; null reads the whole screen. */
    public final Rect getTargetRect() {
        return getSelectedRect();
    }

    public final void showToast(int res) {
        this.handler.post(() -> Toast.makeText(getContext(), res, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.ml_edit_lang) {
            this.ocrRequest.engineType = (this.ocrRequest.engineType + 1) % UnitEditorMLOCRView.LANGUAGES.length;
            updateViews();
        } else if (id == R.id.ml_edit_orientation) {
            this.options.orientation = (this.options.orientation + 1) % 4;
            updateViews();
        } else if (id == R.id.ml_edit_read) {
            onSelectionChanged(null);
        }
    }

    /**
     * Reads the marked area on a worker thread (MultiTaskRunnable kind 0); a tap's rect picks the
     * word under it as the text to look for.
     */
    @Override
    public void onSelectionChanged(Rect touch) {
        updateViews();
        if (this.ocrRunning || this.closed || this.image == null || this.image.bitmap == null) return;
        this.options.keepLines = ((CheckBox) findViewById(R.id.ml_edit_lines)).isChecked();
        this.options.keepSpaces = ((CheckBox) findViewById(R.id.ml_edit_spaces)).isChecked();
        final OcrRequest req = this.ocrRequest;
        req.rotation = this.options.orientation;
        req.searchText = touch != null ? null : getMLtarget();
        if (touch == null) {
            // A search that finds nothing shows "Nothing read", not the earlier result.
            this.ocrResult = null;
            this.resultText = null;
        }
        req.exceptText = getMLexcept();
        req.done = false;
        final Rect selection = getSelectedRect();
        req.wholeImage = selection == null;
        final int scale = Math.max(1, this.image.scale);
        final Rect crop = selection == null ? null
                : new Rect(selection.left * scale, selection.top * scale, selection.right * scale, selection.bottom * scale);
        final Rect touchRect = touch == null ? null
                : new Rect(touch.left * scale, touch.top * scale, touch.right * scale, touch.bottom * scale);
        this.ocrRunning = true;
        new Thread(new MultiTaskRunnable(this, req, crop, touchRect, 0), "MLOCR").start();
    }

    @Override
    public void updateViews() {
        super.updateViews();
        final Resources res = getResources();
        ((TextView) findViewById(R.id.ml_edit_lang)).setText(UnitEditorMLOCRView.getModeLabel(this.ocrRequest.engineType));
        ((TextView) findViewById(R.id.ml_edit_orientation)).setText(ControlTable.Control.rotationLabel(this.options.orientation, res));
        if (this.touchedText != null) {
            ((EditText) findViewById(R.id.ml_edit_target)).setText(this.touchedText);
            this.touchedText = null;
        }
        final OcrResult result = this.ocrResult;
        if (result != null) {
            this.resultText = result.text;
        }
        ((TextView) findViewById(R.id.ml_edit_result)).setText(this.resultText != null && this.resultText.length() > 0
                ? this.resultText : res.getString(R.string.ocr_nothing_read));
    }
}
