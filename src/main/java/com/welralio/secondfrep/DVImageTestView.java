package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;

/**
 * The image test: a step run on a list of pictures, each with what it gave (found or not, the
 * text read), and a row of settings to change the run (the step's values overridden for the
 * test) and run it again. A picture of the list can be picked to capture from.
 */
public class DVImageTestView extends LinearLayout {
    public BaseAdapter adapter = null;
    // 0 image, 1 classic OCR, 2 ML OCR
    public int testMode = 0;
    public int screenRotation = 0;
    // the key colour of a classic OCR step (or the language of an ML one)
    public int reservedValue = 0;
    public final ArrayList<PageModel.ImageInfo> pageRecords = new ArrayList<>();
    public final ArrayList<PageModel.ImageInfo> originalOrder = new ArrayList<>();
    public final IdentityHashMap<PageModel.ImageInfo, RelativeLayout> rows = new IdentityHashMap<>();
    public final IdentityHashMap<PageModel.ImageInfo, String> results = new IdentityHashMap<>();
    public final IdentityHashMap<PageModel.ImageInfo, Boolean> found = new IdentityHashMap<>();
    public final TestOptions options = new TestOptions();
    public ListView listView = null;
    public LinearLayout controls = null;

    public DVImageTestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.listView = findViewById(R.id.test_list);
        this.controls = findViewById(R.id.test_controls);
        this.adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return pageRecords.size();
            }

            @Override
            public Object getItem(int position) {
                return pageRecords.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rowFor(pageRecords.get(position));
            }
        };
        this.listView.setAdapter(this.adapter);
    }

    /** The result row of a picture; each picture keeps its own. */
    public final RelativeLayout rowFor(PageModel.ImageInfo info) {
        RelativeLayout row = this.rows.get(info);
        if (row == null) {
            row = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.test_row, this.listView, false);
            row.setTag(this);
            ((TextView) row.findViewById(R.id.test_row_name)).setText(info.tagLabel);
            this.rows.put(info, row);
        }
        return row;
    }

    /**
     * A picture picked starts a capture from it; the settings row gets its listeners for the
     * owner's test.
     */
    public final void setListener(ActionMenuFragment.SelectionListener listener) {
        this.listView.setOnItemClickListener(listener);
        final ActionMenuFragment owner = listener.owner;
        final ImageTestTask task = owner.testTask;
        if (this.originalOrder.isEmpty()) this.originalOrder.addAll(this.pageRecords);
        this.adapter.notifyDataSetChanged();
        final LinearLayout c = this.controls;
        final View settings = c.findViewById(R.id.test_settings);
        final View flag = c.findViewById(R.id.test_flag);
        final View menu = c.findViewById(R.id.test_menu);
        settings.setVisibility(this.testMode != 0 ? View.VISIBLE : View.GONE);
        flag.setVisibility(this.testMode == 1 ? View.VISIBLE : View.GONE);
        menu.setVisibility(this.testMode == 1 ? View.VISIBLE : View.GONE);
        if (this.testMode == 2) {
            settings.setOnClickListener(new ResultMenuClickListener(0, c, task));
        } else if (this.testMode == 1) {
            settings.setOnClickListener(new OcrEditClickListener(1, c, task));
            flag.setOnClickListener(new OcrEditClickListener(c, task));
            menu.setOnClickListener(new OcrEditClickListener(2, c, task));
        }
        final EditText input = c.findViewById(R.id.test_input);
        final ImageView inputEdit = c.findViewById(R.id.test_input_edit);
        input.setText(this.testMode == 0 ? String.valueOf(task.action.fromIndex) : task.input);
        input.setHint(this.testMode == 0 ? R.string.test_input_similarity : R.string.test_input_text);
        input.setOnEditorActionListener(new EditorActionHandler(c, task, input, inputEdit));
        input.setOnFocusChangeListener(new OcrFocusChangeListener(c, task, 2));
        inputEdit.setOnClickListener(new ActionClickListener3(input, c, inputEdit, 0));
        setInputFocused(false, getContext(), input, inputEdit);
        c.findViewById(R.id.test_rerun).setOnClickListener(new ReloadClickListener(owner, false, false));
        c.findViewById(R.id.test_sort).setOnClickListener(v -> PopupMenuHelper.showMenuAnchored(getContext(), v, this, R.menu.test_sort,
                null, false, null, new SortOptionListener(c, this.options), 3, R.drawable.hilite_border));
        findViewById(R.id.test_controls_toggle).setOnClickListener(new VisibilityToggleClickListener(c, 0));
        refresh(c, task);
    }

    /** The text of a colour (its RGB), for the colour label of a classic OCR test. */
    public static String getColorText(int color, Resources res) {
        return res.getString(R.string.color_text, String.format("#%06X", color & 0xFFFFFF));
    }

    /** The test view that holds a settings row. */
    public static DVImageTestView of(View view) {
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof DVImageTestView)) {
            parent = parent.getParent();
        }
        return (DVImageTestView) parent;
    }

    /** Shows the settings that the next run uses. */
    public static void refresh(LinearLayout controls, ImageTestTask task) {
        if (controls == null || task == null || task.action == null) return;
        final Resources res = controls.getResources();
        final ControlTable.Control act = task.effectiveAction();
        final String text;
        if (task.testMode == 2) {
            text = res.getString(R.string.test_values_ml, res.getString(UnitEditorMLOCRView.getModeLabel(act.reservedInt)),
                    UnitEditorMLOCRView.formatValue(act.fromIndex & 255, res),
                    UnitEditorMLOCRView.formatValue(UnitEditorMLOCRView.getUpperValue(act.fromIndex), res),
                    UnitEditorMLOCRView.formatValue(act.toIndex, res));
        } else if (task.testMode == 1) {
            text = res.getString(R.string.test_values_ocr, DVEditOCR.getModeLabel(act.flag & 0xd0, res),
                    DVEditOCR.getFilterLabel(act.flag & 0x3f000000, res), act.fromIndex & 255, (act.fromIndex >> 8) & 255,
                    (act.fromIndex >> 16) & 255, (act.flag & 8) != 0 ? "R" : "L");
        } else {
            text = res.getString(R.string.test_values_image, act.fromIndex);
        }
        ((TextView) controls.findViewById(R.id.test_values)).setText(text);
    }

    /** Reads the input field into the test: an image test's similarity, another's text to find. */
    public static void applyInput(LinearLayout controls, ImageTestTask task) {
        if (controls == null || task == null) return;
        final String text = ((EditText) controls.findViewById(R.id.test_input)).getText().toString().trim();
        if (task.testMode == 0) {
            try {
                final int value = Integer.parseInt(text);
                if (value > 0 && value <= 100 && value != task.paramOverride) {
                    task.paramOverride = value;
                    task.modified = true;
                }
            } catch (NumberFormatException e) {
                // not a number: the value stays
            }
        } else if (!text.equals(task.input)) {
            task.input = text;
            task.modified = true;
        }
        refresh(controls, task);
    }

    /**
     * Enables the field and shows the keyboard, or leaves it read-only; the icon beside it shows
     * which.
     */
    public static void setInputFocused(boolean focus, Context context, EditText text, ImageView icon) {
        if (text == null) return;
        text.setEnabled(focus);
        if (focus) {
            if (text.requestFocus()) {
                text.selectAll();
                final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(text, 0);
            }
            if (icon != null) icon.setImageResource(R.drawable.ic_select_all);
        } else {
            text.clearFocus();
            if (icon != null) icon.setImageResource(R.drawable.exclude);
        }
    }

    /** Orders the pictures as the options say. */
    public static void applyOptions(LinearLayout container, TestOptions options) {
        final DVImageTestView view = of(container);
        if (view == null) return;
        view.pageRecords.clear();
        view.pageRecords.addAll(view.originalOrder);
        final int sort = options.sortMode;
        if (sort == 16 || sort == 32) {
            final boolean foundFirst = sort == 16;
            Collections.sort(view.pageRecords, (a, b) -> Boolean.compare(view.isFound(b) == foundFirst, view.isFound(a) == foundFirst));
        } else if (sort == 64 || sort == 96) {
            Collections.sort(view.pageRecords, (a, b) -> String.valueOf(a.tagLabel).compareTo(String.valueOf(b.tagLabel)));
            if (sort == 96) Collections.reverse(view.pageRecords);
        }
        view.adapter.notifyDataSetChanged();
    }

    public final boolean isFound(PageModel.ImageInfo info) {
        final Boolean value = this.found.get(info);
        return value != null && value;
    }

    /** A picture's row: busy while it is tested. */
    public static void updateProgress(RelativeLayout row, PageModel.ImageInfo info, boolean done) {
        final ProgressBar progress = row.findViewById(R.id.test_row_progress);
        progress.setVisibility(done ? View.GONE : View.VISIBLE);
        if (!done) ((TextView) row.findViewById(R.id.test_row_result)).setText(R.string.test_running);
    }

    /** The tested picture, small, with the boxes the step found on it. */
    public static void showTestImage(RelativeLayout row, ControlTable.Control action, PageModel.ImageInfo info, Bitmap bitmap, int deg) {
        final ImageView image = row.findViewById(R.id.test_row_image);
        if (bitmap == null) {
            image.setImageResource(R.drawable.ic_no_capture);
            return;
        }
        final int width = 160;
        final int height = Math.max(1, bitmap.getHeight() * width / Math.max(1, bitmap.getWidth()));
        final Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        if (info.rects != null) {
            final Canvas canvas = new Canvas(small);
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(0xFFFF2020);
            final float scale = width / (float) bitmap.getWidth();
            for (Rect r : info.rects) {
                canvas.drawRect(r.left * scale, r.top * scale, r.right * scale, r.bottom * scale, paint);
            }
        }
        image.setImageBitmap(small);
        image.setRotation(90f * deg);
    }

    /** What the step gave on the picture: found or not, or the text read. */
    public static void showTestControls(RelativeLayout row, PageModel.ImageInfo info, boolean hit, ControlTable.Control action,
                                        MainActivity activity, FrepSession session, int deg) {
        final DVImageTestView view = (DVImageTestView) row.getTag();
        final String text = view != null ? view.results.get(info) : null;
        final TextView result = row.findViewById(R.id.test_row_result);
        if (action != null && action.type == 1) {
            result.setText(hit ? R.string.test_found : R.string.test_not_found);
        } else {
            result.setText(hit && text != null ? text : row.getResources().getString(R.string.test_nothing_read));
        }
        ((ImageView) row.findViewById(R.id.test_row_icon)).setImageResource(hit ? R.drawable.ic_test_found : R.drawable.ic_test_missed);
    }

    /** How the pictures are ordered: 0 as listed, 16 found first, 32 missed first, 64 and 96 by name. */
    public static final class TestOptions {
        public int sortMode = 0;

        public final void setOption(int value, int extra) {
            if (value >= 0) this.sortMode = value;
        }
    }

    /**
     * One run of a step over the pictures, off the UI thread. The run uses the step with the
     * test's overrides: flagOverride (from 0 up) and paramOverride (above 0), whose meaning
     * follows the step's type as MemoryControlClickListener writes them back.
     */
    public static final class ImageTestTask implements Runnable {
        public ControlTable.Control action = null;
        public int testMode = 0;
        public int flagOverride = -1;
        public int paramOverride = 0;
        public boolean modified = false;
        public volatile boolean running = false;
        public volatile boolean cancelled = false;
        public boolean inputOptional = true;
        public String input = null;
        public ArrayList<PageModel.ImageInfo> pages = new ArrayList<>();
        public ActionMenuFragment.TestResultCallback resultCallback = null;
        public String title = null;
        public FrepSession session = null;
        public Context context = null;
        public Selections.AppRef template = null;
        public DecodedImage templateImage = null;
        public IntBuffer templatePixels = null;
        public OcrSearchHelper recognizer = null;

        /**
         * Takes the step and what it needs: its capture (image and classic OCR) or a reader (ML
         * OCR). False when the step cannot be tested.
         */
        public final boolean prepare(String title, FrepSession session, Selections.AppRef app, ControlTable.Control data, Context context,
                                     Object recognizer) {
            if (data == null || context == null) return false;
            this.title = title;
            this.session = session;
            this.context = context.getApplicationContext();
            this.action = new ControlTable.Control(data);
            this.testMode = data.type == 22 ? 2 : data.type == 20 ? 1 : 0;
            this.flagOverride = -1;
            this.paramOverride = 0;
            this.modified = false;
            this.template = app;
            if (this.testMode != 2) {
                if (app == null || app.data == null) return false;
                this.templateImage = ImageDecoder.decode(app);
                if (this.templateImage == null || this.templateImage.bitmap == null) return false;
                this.templatePixels = FileUtils.getPixelBuffer(this.templateImage.bitmap);
            } else {
                this.recognizer = recognizer instanceof OcrSearchHelper && ((OcrSearchHelper) recognizer).engineType == data.reservedInt
                        ? (OcrSearchHelper) recognizer : new OcrSearchHelper(data.reservedInt);
            }
            this.input = this.testMode == 2 ? data.content : null;
            this.inputOptional = this.testMode != 2 || data.content == null || data.content.length() == 0;
            return true;
        }

        /** Ready for another run over the same pictures. */
        public final void reset() {
            this.cancelled = false;
        }

        /** The step as this run uses it. */
        public final ControlTable.Control effectiveAction() {
            final ControlTable.Control act = new ControlTable.Control(this.action);
            if (this.testMode == 2) {
                if (this.flagOverride >= 0) {
                    act.toIndex = this.flagOverride & 255;
                    act.reservedInt = (this.flagOverride >> 8) & 255;
                }
                if (this.paramOverride >= 0 && this.flagOverride >= 0) act.fromIndex = this.paramOverride;
                if (this.input != null) act.content = this.input;
            } else if (this.testMode == 1) {
                if (this.flagOverride >= 0) act.flag = this.flagOverride;
                if (this.paramOverride > 0) act.fromIndex = this.paramOverride;
            } else {
                if (this.flagOverride >= 0) act.flag = (act.flag & ~0x70) | (this.flagOverride & 0x70);
                if (this.paramOverride > 0) act.fromIndex = Math.min(100, this.paramOverride);
            }
            return act;
        }

        @Override
        public final void run() {
            this.running = true;
            final ControlTable.Control act = effectiveAction();
            final TaskMonitor monitor = new TaskMonitor(this.context);
            int hits = 0;
            final ArrayList<PageModel.ImageInfo> list = new ArrayList<>(this.pages);
            for (PageModel.ImageInfo page : list) {
                if (this.cancelled) break;
                if (this.resultCallback != null) this.resultCallback.onPageStarted(page);
                final DecodedImage image = PageModel.decodeImage(page, this.context, this.session);
                boolean hit = false;
                String text = null;
                page.rects = null;
                if (image != null && image.bitmap != null) {
                    final Bitmap bitmap = image.bitmap;
                    if (this.testMode == 0) {
                        final Point p = TemplateMatcher.findMatchPoint(bitmap, this.template, act, this.templateImage, this.templatePixels,
                                null, null, monitor, 0);
                        hit = p != null;
                        if (hit) {
                            page.rects = new ArrayList<>();
                            page.rects.add(new Rect(p.x, p.y, p.x + this.template.width, p.y + this.template.height));
                        }
                    } else if (this.testMode == 1) {
                        final OcrRecognizer.OcrParam read = OcrRecognizer.recognizeBitmap(bitmap, 1, this.template, act, this.templateImage,
                                this.context.getResources(), monitor, false);
                        hit = read != null && OcrRecognizer.normalizeText(read, act);
                        text = hit ? read.text : null;
                    } else {
                        text = readText(bitmap, act, page);
                        hit = text != null;
                    }
                }
                if (hit) hits++;
                if (this.resultCallback != null) {
                    this.resultCallback.view.results.put(page, text);
                    this.resultCallback.view.found.put(page, hit);
                    this.resultCallback.onPageDone(page, act, image != null ? image.bitmap : null, hit);
                }
            }
            this.running = false;
            if (this.resultCallback != null) {
                this.resultCallback.onFinished(act.flag, this.testMode == 0 ? act.fromIndex : hits, list.size(), act.reservedInt);
            }
        }

        /** The ML reader on the step's area: the text nearest its point, or null. */
        public final String readText(Bitmap bitmap, ControlTable.Control act, PageModel.ImageInfo page) {
            if (this.recognizer.engineType != act.reservedInt) {
                this.recognizer = new OcrSearchHelper(act.reservedInt);
            }
            final OcrSearchHelper helper = this.recognizer;
            final Rect region = UnitEditorMLOCRView.isWholeScreen(act.flag) ? null : ScriptLine.toRect(act.getImageRectText());
            final int orientation = (act.flag & 6) >> 1;
            final float word = (act.fromIndex & 255) / 100f;
            final float chars = UnitEditorMLOCRView.getUpperValue(act.fromIndex) / 100f;
            final int count;
            synchronized (helper) {
                helper.clearResults();
                if (act.content != null && act.content.trim().length() > 0) {
                    count = helper.recognizeWithSearch(bitmap, orientation, region, word, chars, act.toIndex, 0, act.content, act.pkg, false);
                } else {
                    count = helper.recognizeBitmap(bitmap, orientation, region, word, chars, act.toIndex, 0, act.pkg);
                }
                if (count <= 0) return null;
                final int index = helper.findNearestBox(act.flag & 0xF000, bitmap.getWidth(), bitmap.getHeight(), region);
                if (index < 0) return null;
                page.rects = new ArrayList<>();
                final Rect box = helper.getRect(index);
                if (box != null) page.rects.add(box);
                return helper.getMatchText(index);
            }
        }
    }
}
