package com.welralio.secondfrep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The engine's jobs: recorded input to gestures, a macro built from recordings, touches scaled and
 * waits changed, variable lines and conditions, a step of playback drawn on a canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {

    /** A touch screen (device 1) with multi-touch slots and axes 0..1000 by 0..2000. */
    static byte[] deviceBlock() {
        FrepStore.DeviceRecord node = new FrepStore.DeviceRecord();
        node.flags = 0x14;
        node.lengthFirst = 1000;
        node.lengthSecond = 2000;
        node.keyData = new byte[76];
        for (int code : new int[]{47, 53, 54, 57}) node.keyData[64 + code / 8] |= (byte) (1 << (code % 8));
        byte[] data = new byte[17 + 420];
        EventScript.writeHeaderBytes(data, (byte) 100, 0, 1, 0, 0);
        byte[] record = new byte[420];
        node.writeTo(record);
        System.arraycopy(record, 0, data, 17, 420);
        return data;
    }

    /** Events {delay, type, code, value} of device devid. */
    static EventScript script(int devid, int[][] events) {
        EventScript s = EventScript.allocate(events.length);
        int span = 0;
        for (int i = 0; i < events.length; i++) {
            s.putEvent(i, (short) devid, events[i][0], (short) events[i][1], (short) events[i][2], events[i][3]);
            span += events[i][0];
        }
        s.span = span;
        s.writeHeader();
        return s;
    }

    /** One finger down at (500, 1000), moved right twice by 100, lifted: 20 ms between frames. */
    static final int[][] SWIPE = {{0, 3, 47, 0}, {0, 3, 57, 5}, {0, 3, 53, 500}, {0, 3, 54, 1000}, {0, 0, 0, 0},
            {20, 3, 53, 600}, {0, 0, 0, 0}, {20, 3, 53, 700}, {0, 0, 0, 0}, {20, 3, 57, -1}, {0, 0, 0, 0}};

    static ConvertTask converter() {
        return new ConvertTask(new ConvertTask.PayloadSource(new GroupMatcher().decodeItems(deviceBlock()), null));
    }

    static ArrayList<byte[]> convert(ConvertTask task, EventScript... scripts) {
        ArrayList<EventScript> list = new ArrayList<>();
        for (EventScript s : scripts) list.add(s);
        return ReplayBuilder.encodeFrames(list, task);
    }

    /** A recorded step holding its events and their gesture chunk. */
    static SearchEntry recordedStep(int[][] events) {
        SearchEntry e = new SearchEntry();
        e.type = 0;
        e.extraInfo = new RecordTable.IdRange();
        EventScript s = script(1, events);
        e.extraInfo.buf = s.data;
        e.extraInfo.devIds = deviceBlock();
        e.extraInfo.abuf = convert(converter(), s).get(0);
        e.extraInfo.recTime = s.span;
        return e;
    }

    @Test
    public void convertsRecordedTouchesIntoGestures() {
        ConvertTask task = converter();
        ArrayList<byte[]> chunks = convert(task, script(1, SWIPE));
        assertEquals(R.string.convert_done, ReplayBuilder.getErrorMessageId(task));
        assertEquals(1, chunks.size());
        EventScript header = new EventScript(chunks.get(0));
        assertEquals(110, header.kind);
        assertEquals(60, header.span);
        GestureBuilder gesture = GestureBuilder.fromBytes(chunks.get(0));
        GestureBuilder.StrokeGroup group = gesture.strokes.get(0);
        assertEquals(1, gesture.strokes.size());
        assertEquals(1, group.kind);
        GestureBuilder.PointStroke stroke = group.strokes.get(0);
        assertEquals(0, stroke.start);
        assertEquals(60, stroke.end);
        assertArrayEquals(new float[]{0.5f, 0.6f, 0.7f}, stroke.xs, 1e-6f);
        assertArrayEquals(new float[]{0.5f, 0.5f, 0.5f}, stroke.ys, 1e-6f);

        GestureBuilder.next = group;
        GestureBuilder.screen.set(1081, 2401);
        GestureDescription description = GestureBuilder.buildGesture();
        assertEquals(1, description.getStrokeCount());
        GestureDescription.StrokeDescription sd = description.getStroke(0);
        assertEquals(60, sd.getDuration());
        RectF bounds = new RectF();
        sd.getPath().computeBounds(bounds, true);
        assertEquals(new RectF(540, 1200, 756, 1200), bounds);
    }

    /** Stores a recorded finger whose sequence is the given steps; returns its row. */
    static ActionItem storeRecording(FrepSession db, String name, SearchEntry... steps) {
        ActionItem f = new ActionItem();
        f.name = name;
        f.className = "cls." + name;
        f.packageName = "pkg." + name;
        f.fileId = db.insertFinger(0, 0, 0, 0, 0, name, f.className, f.packageName, "", -1, 0, 0, 0, 0, 0, 0, 0, "", "");
        StrokeGroup group = new StrokeGroup();
        group.cursorId = f.fileId;
        for (SearchEntry step : steps) group.addRow(step);
        assertTrue(db.saveSequenceItems(group));
        assertTrue(db.saveMemSequence(f.fileId, group) > 0);
        return f;
    }

    @Test
    public void buildsAMacroFlowFromRecordings() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        FrepSession db = new FrepSession(RuntimeEnvironment.getApplication(), null, false);
        assertTrue(db.ensureOpen(500));
        ArrayList<ActionItem> sources = new ArrayList<>();
        sources.add(storeRecording(db, "first", recordedStep(SWIPE)));
        sources.add(storeRecording(db, "second", recordedStep(SWIPE)));
        db.endOperation();

        ActionItem flow = new ActionItem(0);
        flow.name = "flow";
        flow.flags = 0x80000;
        long id = ReplayBuilder.saveReplay(flow, sources, db, res);
        assertTrue(id > 0);
        assertEquals(id, flow.fileId);

        assertTrue(db.ensureOpen(500));
        ItemList blocks = db.loadFunctionSequence(id, false);
        StrokeGroup steps = db.loadMemSequenceChecked(id, false);
        ActionItem stored = db.loadFinger(id);
        db.endOperation();
        assertEquals(2, blocks.size());
        assertEquals("first", blocks.get(0).title);
        assertEquals("second", blocks.get(1).title);
        // each recording gives a header naming its app and its recorded step
        assertEquals(4, steps.rows.size());
        assertEquals("pkg.first", steps.getRow(0).item.pkg);
        assertArrayEquals(script(1, SWIPE).data, steps.getRow(1).extraInfo.buf);
        assertEquals("pkg.second", steps.getRow(2).item.pkg);
        assertTrue(stored.isSystemFile());
        assertEquals("flow", stored.name);

        // a flow copied into another keeps its place before the recording that follows it
        ArrayList<ActionItem> nested = new ArrayList<>();
        nested.add(stored);
        assertTrue(db.ensureOpen(500));
        nested.add(storeRecording(db, "third", recordedStep(SWIPE)));
        db.endOperation();
        ActionItem outer = new ActionItem(0);
        outer.name = "outer";
        outer.flags = 0x80000;
        long outerId = ReplayBuilder.saveReplay(outer, nested, db, res);
        assertTrue(outerId > 0);
        assertTrue(db.ensureOpen(500));
        blocks = db.loadFunctionSequence(outerId, false);
        db.endOperation();
        assertEquals(3, blocks.size());
        assertEquals("first", blocks.get(0).title);
        assertEquals("second", blocks.get(1).title);
        assertEquals("third", blocks.get(2).title);
    }

    @Test
    public void scalesAndMovesTheTouchesOfAStep() {
        ArrayList<SearchEntry> steps = new ArrayList<>();
        steps.add(recordedStep(SWIPE));
        Point size = new Point(1001, 2001);
        ArrayList<StrokeReplayer.StrokeSpan> spans = StrokeReplayer.buildRanges(steps, size);
        // twice as wide about x 500, then 100 to the right
        ArrayList<SearchEntry> scaled = SegmentUtils.scaleSegments(steps, size, spans, 0, 0, 100, 0, 2.0, 1.0, 500, 0);
        GestureBuilder.PointStroke stroke = GestureBuilder.fromBytes(scaled.get(0).extraInfo.abuf).strokes.get(0).strokes.get(0);
        assertArrayEquals(new float[]{0.6f, 0.8f, 1.0f}, stroke.xs, 1e-6f);
        assertArrayEquals(new float[]{0.5f, 0.5f, 0.5f}, stroke.ys, 1e-6f);
        GestureBuilder.PointStroke original = GestureBuilder.fromBytes(steps.get(0).extraInfo.abuf).strokes.get(0).strokes.get(0);
        assertArrayEquals(new float[]{0.5f, 0.6f, 0.7f}, original.xs, 1e-6f);
    }

    @Test
    public void changesTheWaitBeforeTouches() {
        ArrayList<SearchEntry> steps = new ArrayList<>();
        steps.add(recordedStep(SWIPE));
        steps.add(recordedStep(SWIPE));
        ArrayList<StrokeReplayer.StrokeSpan> spans = StrokeReplayer.buildTimeRanges(steps, new GroupMatcher());
        ArrayList<Integer> taps = SegmentUtils.findMatchingIndices(steps, spans, -1, -1);
        assertEquals(2, taps.size());
        // mode 1 adds 500 ms before each touch
        ArrayList<SearchEntry> shifted = SegmentUtils.shiftSegments(steps, spans, taps, 500, 1);
        for (SearchEntry step : shifted) {
            assertEquals(500, step.extraInfo.startTime);
            assertEquals(500, new EventScript(step.extraInfo.buf).value);
            assertEquals(60, step.extraInfo.recTime);
            assertNull(step.extraInfo.abuf);
        }
        assertEquals(0, steps.get(1).extraInfo.startTime);
    }

    @Test
    public void evaluatesVariableLinesAndConditions() {
        ActivityContext player = Robolectric.setupService(ActivityContext.class);
        HashMap<String, String> vars = new HashMap<>();
        HashSet<String> names = new HashSet<>();
        RunResult result = new RunResult(player);
        assertEquals(0, CommandEvaluator.runBlock(player,
                "n=num:6\nn=num:n * 7\nr=rect:(10 20 30 40) + 5\ns=str:\"ab\"\ns=str:s + \"c\"", vars, names, result));
        assertEquals(42.0, ScriptLine.toDouble(vars.get("n")), 0);
        assertEquals("(15 25 35 45)", vars.get("r"));
        assertEquals("abc", ScriptLine.unquote(vars.get("s")));
        assertNull(result.errorMessage);

        assertEquals(1, CommandEvaluator.runIf(player, "and:n >= 42\nand:r & (0 0 20 30)\nandnot:s == \"x\"", vars, names, result, true));
        assertEquals("1", vars.get("@lastif"));
        assertEquals(2, CommandEvaluator.runIf(player, "and:n < 10\nor:s ]= \"z\"", vars, names, result, true));
        assertEquals("0", vars.get("@lastif"));
        // numbers are told apart by value, as "==" does, and an '=' inside a quoted operand is text
        assertEquals(2, CommandEvaluator.runIf(player, "and:n != 42", vars, names, result, true));
        assertEquals(2, CommandEvaluator.runIf(player, "and:\"a=b\" ]= \"x\"", vars, names, result, true));
    }

    @Test
    public void drawsAStepOfPlayback() {
        ArrayList<SearchEntry> steps = new ArrayList<>();
        steps.add(recordedStep(SWIPE));
        StrokeReplayer replayer = new StrokeReplayer(steps, RuntimeEnvironment.getApplication().getResources(),
                new GroupMatcher(), null, 0, 1.0f);
        Bitmap bitmap = Bitmap.createBitmap(201, 401, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // mode 0 draws the whole range at once
        replayer.drawPlaybackStep(true, new Canvas(bitmap), 201, 401, null, 0, false);
        // the numbered marker where the touch starts, the stroke line to where it ends
        assertEquals(Color.WHITE, bitmap.getPixel(10, 10));
        assertTrue(isGreen(bitmap.getPixel(100, 200)));
        assertTrue(isGreen(bitmap.getPixel(138, 200)));
        assertEquals(Color.WHITE, bitmap.getPixel(170, 200));

        // a step added later gets its hit point; the points of the first are not kept twice
        replayer.items.add(recordedStep(SWIPE));
        replayer.drawPlaybackStep(true, new Canvas(bitmap), 201, 401, null, 0, false);
        assertEquals(2, replayer.hitPoints.size());
        assertEquals(new Point(100, 200), replayer.hitPoints.get(1));
    }

    static boolean isGreen(int color) {
        return Color.green(color) > 200 && Color.red(color) < 200 && Color.blue(color) < 200;
    }

    // --- the rules the jobs rest on

    @Test
    public void conversionErrorsNameTheirCause() {
        // eleven fingers at once: only ten tracks exist
        int[][] crowd = new int[11 * 4 + 1][];
        for (int f = 0; f < 11; f++) {
            crowd[f * 4] = new int[]{0, 3, 47, f};
            crowd[f * 4 + 1] = new int[]{0, 3, 57, f + 1};
            crowd[f * 4 + 2] = new int[]{0, 3, 53, 10 * f};
            crowd[f * 4 + 3] = new int[]{0, 3, 54, 10};
        }
        crowd[44] = new int[]{0, 0, 0, 0};
        ConvertTask task = converter();
        assertNull(convert(task, script(1, crowd)));
        assertEquals(R.string.convert_too_many_touches, ReplayBuilder.getErrorMessageId(task));

        // input from a device the recording does not describe
        task = converter();
        assertNull(convert(task, script(2, SWIPE)));
        assertEquals(R.string.convert_unknown_device, ReplayBuilder.getErrorMessageId(task));

        // Back becomes a key group; volume up cannot be pressed by a gesture
        task = converter();
        ArrayList<byte[]> keys = convert(task, script(257, new int[][]{{0, 1, 4, 1}, {0, 0, 0, 0}, {40, 1, 4, 0}, {0, 0, 0, 0}}));
        GestureBuilder.StrokeGroup back = GestureBuilder.fromBytes(keys.get(0)).strokes.get(0);
        assertEquals(2, back.kind);
        assertEquals(4, back.getFlags());
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, GestureBuilder.mapCode(back.getFlags()));
        task = converter();
        assertNull(convert(task, script(257, new int[][]{{0, 1, 24, 1}, {0, 0, 0, 0}})));
        assertEquals(R.string.convert_unsupported_key, ReplayBuilder.getErrorMessageId(task));
        assertEquals(R.string.convert_nothing, ReplayBuilder.getErrorMessageId(null));
    }

    @Test
    public void longTouchesAreCutAtPausesIntoContinuedGestures() {
        long max = GestureDescription.getMaxGestureDuration();
        ArrayList<int[]> ev = new ArrayList<>();
        ev.add(new int[]{0, 3, 47, 0});
        ev.add(new int[]{0, 3, 57, 1});
        ev.add(new int[]{0, 3, 54, 1000});
        int x = 100;
        for (int burst = 0; burst < 3; burst++) {
            for (int i = 0; i < 5; i++) {
                ev.add(new int[]{i == 0 && burst > 0 ? (int) (max * 3 / 5) : 20, 3, 53, x += 20});
                ev.add(new int[]{0, 0, 0, 0});
            }
        }
        ev.add(new int[]{20, 3, 57, -1});
        ev.add(new int[]{0, 0, 0, 0});
        ConvertTask task = converter();
        ArrayList<byte[]> chunks = convert(task, script(1, ev.toArray(new int[0][])));
        ArrayList<GestureBuilder.StrokeGroup> groups = GestureBuilder.fromBytes(chunks.get(0)).strokes;
        // cut where the second hold ends and the finger moves again
        assertEquals(2, groups.size());
        for (GestureBuilder.StrokeGroup g : groups) assertTrue(g.end - g.start <= max);
        assertEquals(0x1001, groups.get(0).kind);
        assertEquals(0x2001, groups.get(1).kind);
        assertEquals(1, groups.get(0).strokes.get(0).flags);
        assertEquals(2, groups.get(1).strokes.get(0).flags);

        // the second gesture continues the stroke the first one left down
        GestureBuilder.screen.set(1001, 2001);
        GestureBuilder.next = groups.get(0);
        GestureDescription first = GestureBuilder.buildGesture();
        GestureBuilder.next = groups.get(1);
        GestureDescription second = GestureBuilder.buildGesture();
        assertTrue(first.getStroke(0).willContinue());
        assertEquals(first.getStroke(0).getId(), second.getStroke(0).getContinuedStrokeId());

        // held still past the limit with no pause to cut at, the touch cannot be sent
        task = converter();
        assertNull(convert(task, script(1, new int[][]{{0, 3, 57, 1}, {0, 3, 53, 10}, {0, 3, 54, 10}, {0, 0, 0, 0},
                {(int) max + 1000, 3, 57, -1}, {0, 0, 0, 0}})));
        assertEquals(R.string.convert_too_long, ReplayBuilder.getErrorMessageId(task));
    }

    /** A group of one stroke of n points, from start to start + 100 ms. */
    static GestureBuilder.StrokeGroup group(int start, int n) {
        GestureBuilder.PointStroke stroke = new GestureBuilder.PointStroke(n);
        stroke.start = start;
        stroke.end = start + 100;
        ArrayList<GestureBuilder.PointStroke> list = new ArrayList<>();
        list.add(stroke);
        GestureBuilder.StrokeGroup g = new GestureBuilder.StrokeGroup(list);
        g.kind = 1;
        return g;
    }

    @Test
    public void chunksStayWithinTheirSizeLimit() {
        // two groups of 120036 bytes do not fit one 196628-byte chunk
        ArrayList<GestureBuilder.StrokeGroup> groups = new ArrayList<>();
        groups.add(group(0, 15000));
        groups.add(group(500, 15000));
        ArrayList<EventScript> chunks = new ArrayList<>();
        assertTrue(ConvertTask.packChunks(chunks, groups, 250));
        assertEquals(2, chunks.size());
        assertTrue(groups.isEmpty());
        EventScript first = chunks.get(0), last = chunks.get(1);
        assertEquals(109, first.kind);
        assertEquals(110, last.kind);
        assertEquals(250, first.value);
        assertEquals(0, last.value);
        assertEquals(100, first.span);
        assertEquals(500, last.span);
        assertEquals(500, GestureBuilder.fromBytes(last.data).strokes.get(0).start);

        // a group larger than a whole chunk cannot be sent
        groups.add(group(0, 25000));
        assertFalse(ConvertTask.packChunks(chunks, groups, 0));
        assertEquals(1, groups.size());
    }

    @Test
    public void badLinesStopTheBlockWithTheirMessage() {
        ActivityContext player = Robolectric.setupService(ActivityContext.class);
        HashMap<String, String> vars = new HashMap<>();
        HashSet<String> names = new HashSet<>();
        RunResult result = new RunResult(player);
        // an unknown variable has no value, so it is no number
        int code = CommandEvaluator.runBlock(player, "a=num:1\nb=num:missing + 1\nc=num:3", vars, names, result);
        assertEquals(1043, code);
        assertEquals("1", vars.get("a"));
        assertFalse(vars.containsKey("b"));
        assertFalse(vars.containsKey("c"));
        assertTrue(result.errorMessage.startsWith(player.getString(R.string.var_err_type)));
        assertTrue(result.errorMessage.contains("missing"));

        // a line that does not parse
        result.errorMessage = null;
        assertEquals(17, CommandEvaluator.runBlock(player, "num", vars, names, result) & 0xff);
        assertTrue(result.errorMessage.startsWith(player.getString(R.string.var_err_syntax)));

        // comparing a number with a text
        assertEquals(4114, CommandEvaluator.runIf(player, "and:a > \"x\"", vars, names, result, true));
        assertTrue(result.errorMessage.startsWith(player.getString(R.string.var_err_type)));
        assertFalse(vars.containsKey("@lastif"));
    }

    @Test
    public void aRangeEndingInsideTheFirstStepKeepsItsPart() {
        // two taps in one recorded step: the range of the first ends before the step does
        int[][] taps = {{0, 3, 57, 1}, {0, 3, 53, 100}, {0, 3, 54, 100}, {0, 0, 0, 0}, {30, 3, 57, -1}, {0, 0, 0, 0},
                {400, 3, 57, 2}, {0, 3, 53, 300}, {0, 3, 54, 300}, {0, 0, 0, 0}, {30, 3, 57, -1}, {0, 0, 0, 0}};
        ArrayList<SearchEntry> steps = new ArrayList<>();
        steps.add(recordedStep(taps));
        ArrayList<StrokeReplayer.StrokeSpan> spans = StrokeReplayer.buildTimeRanges(steps, new GroupMatcher());
        ArrayList<SearchEntry> out = new ArrayList<>();
        assertTrue(SegmentUtils.copyTrimmedRange(out, steps, spans, 0, 0));
        assertEquals(1, out.size());
        EventScript part = new EventScript(out.get(0).extraInfo.buf);
        assertEquals(spans.get(0).endIndex + 1, part.count);
        assertEquals(1, part.getEvent(0).value);

        // the first step ends with a lone report after its range, and the next range starts two
        // entries later
        int[][] tapThenReport = {{0, 3, 57, 1}, {0, 3, 53, 100}, {0, 3, 54, 100}, {0, 0, 0, 0}, {30, 3, 57, -1}, {0, 0, 0, 0},
                {400, 3, 54, 700}, {0, 0, 0, 0}};
        steps.clear();
        steps.add(recordedStep(tapThenReport));
        steps.add(null);
        steps.add(recordedStep(Arrays.copyOfRange(taps, 6, 12)));
        spans = StrokeReplayer.buildTimeRanges(steps, new GroupMatcher());
        out.clear();
        assertTrue(SegmentUtils.copyTrimmedRange(out, steps, spans, 0, 1));
        assertEquals(2, out.size());
        assertEquals(6, new EventScript(out.get(0).extraInfo.buf).count);
    }
}
