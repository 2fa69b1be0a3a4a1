package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Playback: the player service plays stored macros through the accessibility service,
 * both started through Robolectric. The test reads the gestures and global actions the service
 * dispatched and completes each gesture as the system would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {

    /** The accessibility service, with the screen that the device's screenshot would show. */
    public static class ScreenService extends FingerAccService {
        static Bitmap screen;

        @Override
        public Bitmap captureScreen() {
            return screen == null ? null : screen.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private Context app;
    private Resources res;
    private FingerAccService acc;
    private FrepSession db;

    @Before
    public void setUp() {
        FrepSession.instance = null;
        OverlayManager.instance = null;
        ScreenService.screen = null;
        app = RuntimeEnvironment.getApplication();
        res = app.getResources();
        ShadowSettings.setCanDrawOverlays(true);
        acc = Robolectric.setupService(ScreenService.class);
        acc.onServiceConnected();
        db = FrepSession.getInstance(app, null);
    }

    /** The accessibility service is gone with the test (its static marks stay otherwise). */
    @After
    public void tearDown() {
        DisplayUtil.accService = null;
        FingerAccService.serviceRunning = false;
    }

    // ---- steps as the action panel makes them ----

    static AppEntry step(ControlTable.Control action, String label) {
        final AppEntry step = AppEntry.newWithAction(action, 0, label);
        step.getRow(0).order = 0;
        step.startPage = 0;
        step.flags |= 3;
        step.reset();
        return step;
    }

    static AppEntry action(int type, int timeout, String content) {
        final ControlTable.Control action = AppEntry.newAction(type, timeout);
        action.content = content;
        return step(action, "step" + type);
    }

    /** A touch step: mode 1 taps the first point, mode 4 swipes from it to the second. */
    AppEntry touch(int mode, String coords, int ms) {
        final AppEntry step = AppEntry.createPicture(0, res, mode, coords, null, new Point(320, 470));
        step.action.timeout = ms;
        return step;
    }

    static AppEntry key(int code) {
        final ControlTable.Control action = AppEntry.newAction(7, 100);
        action.flag = code;
        action.reservedInt = code;
        return step(action, "key");
    }

    /** Stores a macro played count times whose blocks are given in order; returns its id. */
    long store(String name, int count, AppEntry... blocks) {
        assertTrue(db.ensureOpen(1000));
        final long fid = db.insertFinger(0, 0, 0, 0, 0, name, "", "", "", -1, count, 0, 0, 0, 0, 0, 0, "", "");
        final ItemList list = new ItemList();
        list.groupId = fid;
        for (int i = 0; i < blocks.length; i++) {
            blocks[i].orderKey = i;
            list.add(blocks[i]);
        }
        final HashMap<Long, StrokeGroup> hubs = new HashMap<>();
        db.refreshCache(hubs, list);
        final StrokeGroup group = list.buildGroup(hubs);
        assertTrue(db.saveSequenceItems(group));
        assertTrue(db.saveMemSequence(fid, group) > 0);
        db.endOperation();
        return fid;
    }

    ActionItem finger(long fid) {
        assertTrue(db.ensureOpen(1000));
        final ActionItem finger = db.loadFinger(fid);
        db.endOperation();
        return finger;
    }

    ActivityContext play(long fid) {
        return Robolectric.buildService(ActivityContext.class, new Intent().putExtra("fid", fid)).create().startCommand(0, 1).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the other threads run until done holds (5 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        idle();
    }

    /** Waits for the n-th gesture, lets the system complete it and returns its stroke's bounds. */
    Rect gesture(int n) throws InterruptedException {
        final ShadowAccessibilityService shadow = shadowOf(acc);
        await(() -> shadow.getGesturesDispatched().size() >= n);
        final ShadowAccessibilityService.GestureDispatch dispatch = shadow.getGesturesDispatched().get(n - 1);
        final GestureDescription description = dispatch.description();
        dispatch.callback().onCompleted(description);
        final RectF bounds = new RectF();
        description.getStroke(0).getPath().computeBounds(bounds, true);
        return new Rect(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
    }

    static void end(ActivityContext player) throws InterruptedException {
        if (player.playThread != null) player.playThread.join(5000);
        assertFalse(player.isPlaying());
        idle();
    }

    CharSequence notificationText() {
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    // ---- the jobs ----

    @Test
    public void playsAMacroPickedInThePanelList() throws Exception {
        final long fid = store("walk", 1, action(0, 50, ""), touch(1, "(100 200 0 0)", 80),
                touch(4, "(50 400 250 400)", 300), key(4));
        final ActivityContext player = Robolectric.setupService(ActivityContext.class);
        idle();
        // the panel shows at start; its menu opens the list of macros
        final OverlayLayoutExtend panel = player.panel;
        assertTrue(panel.attached);
        panel.subButton.performClick();
        assertTrue(player.menu.open);
        player.menu.loadButton.performClick();
        await(() -> player.preview.attached && player.preview.previewItems.size() == 3);
        assertEquals("walk", player.preview.previewItems.get(1).label);
        // a tap on the macro's picture picks it, and the panel's button plays it
        final float cell = player.preview.getHeight() > 0 ? player.preview.getHeight() / 2f : 53;
        player.preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cell * 1.5f, cell / 2, 0));
        assertEquals(fid, player.currentItem.fileId);
        panel.mainButton.performClick();

        assertEquals(new Rect(100, 200, 100, 200), gesture(1));
        assertEquals(new Rect(50, 400, 250, 400), gesture(2));
        assertEquals(300, shadowOf(acc).getGesturesDispatched().get(1).description().getStroke(0).getDuration());
        end(player);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(acc).getGlobalActionsPerformed());
        assertEquals(app.getString(R.string.status_finished), player.currentStatus.toString());
        assertEquals(app.getText(R.string.panel_play), panel.mainButton.getText().toString());
    }

    @Test
    public void theNotificationPlaysAndStopsTheCurrentMacro() throws Exception {
        final long fid = store("hold", 1, action(0, 20000, ""));
        final ActivityContext player = Robolectric.setupService(ActivityContext.class);
        player.selectItem(finger(fid));
        idle();
        final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        final Intent toggle = shadowOf(notification.contentIntent).getSavedIntent();

        player.onStartCommand(toggle, 0, 2);
        await(() -> player.panel.secondaryLabel.getText().toString().startsWith("1/1"));
        assertTrue(player.isPlaying());
        assertTrue(notificationText().toString().startsWith(app.getString(R.string.status_playing)));
        // the panel and its labels show the running step
        assertEquals(app.getText(R.string.panel_stop), player.panel.mainButton.getText().toString());
        assertEquals("1/1 1. step0", player.panel.secondaryLabel.getText().toString());

        player.onStartCommand(toggle, 0, 3);
        end(player);
        assertEquals(app.getString(R.string.status_stopped), notificationText().toString());
    }

    @Test
    public void stopEndsTheRunningMacro() throws Exception {
        final long fid = store("long", 1, action(0, 20000, ""), touch(1, "(10 10 0 0)", 50));
        final ActivityContext player = play(fid);
        await(() -> player.stepIndex == 0);
        player.onStartCommand(new Intent().putExtra("stop", true), 0, 2);
        end(player);
        assertTrue(shadowOf(acc).getGesturesDispatched().isEmpty());
        assertFalse(player.lastSuccess);
        assertEquals(app.getString(R.string.status_stopped), player.currentStatus.toString());
        assertEquals(app.getString(R.string.status_stopped), FrepStorage.loadFrep(app, fid).event_wz);
    }

    // ---- an image wait ----

    static Bitmap icon() {
        final Bitmap icon = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(icon);
        final Paint paint = new Paint();
        canvas.drawColor(0xFF2040C0);
        paint.setColor(0xFFE02020);
        canvas.drawCircle(20, 15, 14, paint);
        paint.setColor(0xFFF0E020);
        canvas.drawRect(8, 12, 32, 18, paint);
        return icon;
    }

    static Bitmap screen(Bitmap icon, int x, int y) {
        final Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(screen);
        final Paint paint = new Paint();
        for (int i = 0; i < 320; i++) {
            paint.setColor(Color.rgb(100 + i / 3, 140, 200 - i / 4));
            canvas.drawRect(i, 0, i + 1, 470, paint);
        }
        if (icon != null) canvas.drawBitmap(icon, x, y, null);
        return screen;
    }

    /**
     * Waits for the icon (captured at 10, 10) and taps it; found, it goes on to the tap at 300,
     * 20 and then the end; not found, its else target is the tap at 10, 20.
     */
    long imageMacro() {
        return imageMacro(icon());
    }

    long imageMacro(Bitmap picture) {
        final Selections.AppRef capture = new Selections.AppRef();
        capture.xLeft = 10;
        capture.yTop = 10;
        capture.width = 40;
        capture.height = 30;
        capture.data = FileUtils.toPngBytes(picture);
        final AppEntry wait = AppEntry.createShortcut(0, 600, "icon", capture, false, false);
        wait.action.flag |= 8;
        wait.action.setKeyValue("imagetapms:", "70");
        wait.startPage = 3;
        final AppEntry found = touch(1, "(300 20 0 0)", 50);
        found.startRow = 4;
        return store("image", 1, wait, found, touch(1, "(10 20 0 0)", 50), action(0, 10, ""));
    }

    @Test
    public void anImageWaitTapsTheImageItFinds() throws Exception {
        ScreenService.screen = screen(icon(), 137, 91);
        final ActivityContext player = play(imageMacro());
        assertEquals(new Rect(157, 106, 157, 106), gesture(1));
        assertEquals(new Rect(300, 20, 300, 20), gesture(2));
        end(player);
        assertEquals(2, shadowOf(acc).getGesturesDispatched().size());
        assertEquals("(137 91 177 121)", player.lastVars.entries.get("@lastmatch"));
    }

    @Test
    public void anImageWaitThatTimesOutTakesItsElseTarget() throws Exception {
        ScreenService.screen = screen(null, 0, 0);
        final ActivityContext player = play(imageMacro());
        assertEquals(new Rect(10, 20, 10, 20), gesture(1));
        end(player);
        assertEquals(1, shadowOf(acc).getGesturesDispatched().size());
        assertEquals("", player.lastVars.entries.get("@lastmatch"));
    }

    /**
     * Plays the image macro (its picture's left quarter transparent, the mask) on a screen without
     * its icon, then takes a panel screenshot of a screen whose area of the icon is green; returns
     * the image editor the player offers.
     */
    Intent offeredReplacement() throws InterruptedException {
        final Bitmap masked = icon().copy(Bitmap.Config.ARGB_8888, true);
        masked.eraseColor(Color.TRANSPARENT);
        new Canvas(masked).drawBitmap(Bitmap.createBitmap(icon(), 10, 0, 30, 30), 10, 0, null);
        ScreenService.screen = screen(null, 0, 0);
        final ActivityContext player = play(imageMacro(masked));
        gesture(1);
        end(player);
        final Bitmap shot = screen(null, 0, 0);
        final Canvas canvas = new Canvas(shot);
        canvas.clipRect(10, 10, 50, 40);
        canvas.drawColor(Color.GREEN);
        ScreenService.screen = shot;
        player.toggleMenu();
        player.menu.screenshotButton.performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        final Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditReplaceActivity.class.getName(), offer.getComponent().getClassName());
        return offer;
    }

    /** The editor opened from offer, once it shows its question or its error. */
    static EditReplaceActivity openReplaceEditor(Intent offer) throws InterruptedException {
        final EditReplaceActivity editor = Robolectric.buildActivity(EditReplaceActivity.class, offer).setup().get();
        await(() -> editor.maskLoaded && editor.imageLoaded);
        return editor;
    }

    @Test
    public void aMissedImageIsReplacedFromAPanelScreenshot() throws Exception {
        final EditReplaceActivity editor = openReplaceEditor(offeredReplacement());
        final long ctrlId = editor.control.rowId;
        final long oldImage = editor.control.imgId;
        assertEquals(app.getString(R.string.replace_question), ((TextView) editor.findViewById(R.id.replace_message)).getText().toString());
        editor.findViewById(R.id.replace_menu).performClick();
        EntryPointsTest.pickMenuItem(R.id.menu_replace_save);
        assertTrue(editor.isFinishing());

        assertTrue(db.ensureOpen(500));
        final Cursor control = db.database.rawQuery("select l_imgid from control where _id=?", new String[]{String.valueOf(ctrlId)});
        assertTrue(control.moveToFirst());
        final long newImage = control.getLong(0);
        control.close();
        final Selections.AppRef stored = new Selections.AppRef();
        assertTrue(db.loadImageWithData(stored, newImage));
        db.endOperation();
        assertTrue(newImage != oldImage);
        // the same area of the new screenshot, under the old picture's mask
        assertEquals(new Rect(10, 10, 50, 40), stored.bounds());
        final Bitmap clip = BitmapFactory.decodeByteArray(stored.data, 0, stored.data.length);
        assertEquals(0, Color.alpha(clip.getPixel(5, 15)));
        assertEquals(Color.GREEN, clip.getPixel(10, 0));
        assertEquals(Color.GREEN, clip.getPixel(39, 29));
    }

    @Test
    public void aReplacementForAStepGoneMeanwhileIsRefusedAndDeleteRemovesTheScreenshot() throws Exception {
        final Intent offer = offeredReplacement();
        assertTrue(db.ensureOpen(500));
        db.database.delete("control", "_id=?", new String[]{String.valueOf(offer.getLongExtra("ctrlid", -1L))});
        db.endOperation();
        final EditReplaceActivity editor = openReplaceEditor(offer);
        editor.findViewById(R.id.replace_menu).performClick();
        EntryPointsTest.pickMenuItem(R.id.menu_replace_save);
        assertFalse(editor.isFinishing());
        assertEquals(app.getString(R.string.replace_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.replace_invalid), ((TextView) editor.findViewById(R.id.replace_message)).getText().toString());

        editor.findViewById(R.id.replace_menu).performClick();
        EntryPointsTest.pickMenuItem(R.id.menu_replace_delete);
        EntryPointsTest.pickMenuItem(R.id.menu_replace_delete_confirm);
        assertTrue(editor.isFinishing());
        assertFalse(new java.io.File(offer.getStringExtra("path")).exists());
    }

    // ---- text read into a variable ----

    @Test
    public void aTextStepFillsItsVariable() throws Exception {
        final Bitmap screen = screen(null, 0, 0);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(40);
        new Canvas(screen).drawText("Start the macro", 20, 200, paint);
        ScreenService.screen = screen;
        final Selections.AppRef capture = new Selections.AppRef();
        capture.width = 320;
        capture.height = 470;
        capture.data = FileUtils.toPngBytes(screen);
        final ControlTable.Control read = AppEntry.newAction(22, 3000);
        read.cls = "title";
        read.content = "";
        final AppEntry step = step(read, "read");
        step.getRow(0).extraData = capture;
        final ActivityContext player = play(store("read", 1, step, action(16, 0, "and:title ]= \"macro\""),
                touch(1, "(5 5 0 0)", 50)));
        assertEquals(new Rect(5, 5, 5, 5), gesture(1));
        end(player);
        assertEquals("Start the macro", ScriptLine.unquote(player.lastVars.entries.get("title")));
    }

    // ---- variables, branches and loops ----

    @Test
    public void variableLinesBranchesAndLoopsDecideWhatPlays() throws Exception {
        final AppEntry loopStart = AppEntry.createDetached(0, 3, 0, "repeat start");
        loopStart.startPage = 4;
        final AppEntry loopEnd = AppEntry.createSpacer(1, 3, 0, "repeat end");
        final AppEntry test = action(16, 0, "and:n == 3");
        test.startPage = 7;
        final AppEntry yes = touch(1, "(30 40 0 0)", 50);
        yes.startRow = 8;
        final ActivityContext player = play(store("count", 1, action(14, 0, "n=num:0"), loopStart,
                action(14, 0, "n=num:n + 1"), loopEnd, test, yes, touch(1, "(60 40 0 0)", 50), action(0, 10, "")));
        assertEquals(new Rect(30, 40, 30, 40), gesture(1));
        end(player);
        assertEquals(1, shadowOf(acc).getGesturesDispatched().size());
        assertEquals(3.0, ScriptLine.toDouble(player.lastVars.entries.get("n")), 0);
        assertEquals(app.getString(R.string.status_finished), player.currentStatus.toString());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void aMacroStepPlaysTheOtherMacroAndComesBack() throws Exception {
        final long inner = store("inner", 1, touch(1, "(5 6 0 0)", 50));
        final AppEntry call = AppEntry.createText(0, "inner", finger(inner));
        call.startPage = 0;
        final ActivityContext player = play(store("outer", 1, call, touch(1, "(7 8 0 0)", 50)));
        assertEquals(new Rect(5, 6, 5, 6), gesture(1));
        assertEquals(new Rect(7, 8, 7, 8), gesture(2));
        end(player);
        assertEquals(2, shadowOf(acc).getGesturesDispatched().size());
    }

    @Test
    public void theMacroPlaysAsOftenAsItsCountSays() throws Exception {
        final long fid = store("twice", 2, touch(1, "(9 9 0 0)", 50));
        final ActivityContext player = play(fid);
        gesture(1);
        gesture(2);
        end(player);
        assertEquals(2, shadowOf(acc).getGesturesDispatched().size());
        // the count is the macro's setting: playing leaves it as it was
        assertEquals(2, finger(fid).count);
        assertEquals("2", player.lastVars.entries.get("@loop"));
    }

    @Test
    public void aStepWithoutTheServiceFailsWithItsMessage() throws Exception {
        DisplayUtil.accService = null;
        final long fid = store("none", 1, touch(1, "(9 9 0 0)", 50));
        final ActivityContext player = play(fid);
        end(player);
        assertEquals(app.getString(R.string.no_accessibility), player.lastMessage);
        assertEquals(app.getString(R.string.no_accessibility), player.panel.extraLabel.getText().toString());
        // The run is logged as failed (the Tasker condition answers unsatisfied).
        assertFalse(player.lastSuccess);
        assertFalse(FrepStorage.loadFrep(app, fid).success);
        assertEquals(app.getString(R.string.status_failed), FrepStorage.loadFrep(app, fid).event_wz);
    }

    @Test
    public void clipboardLinesHaveTheClipboardReadFirst() throws Exception {
        ((android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("t", "copied"));
        final ActivityContext player = play(store("clip", 1, action(14, 0, "c=str:@clipboard")));
        await(() -> shadowOf((android.app.Application) app).peekNextStartedActivity() != null);
        final Intent read = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(ClipboardActivity.class.getName(), read.getComponent().getClassName());
        Robolectric.buildActivity(ClipboardActivity.class, read).setup().windowFocusChanged(true);
        end(player);
        assertEquals("copied", ScriptLine.unquote(player.lastVars.entries.get("c")));
    }

    @Test
    public void aSoundStepPlaysItsSoundAsTheStepsGoOn() throws Exception {
        final java.io.File file = new java.io.File(app.getDir("f2snd", 0), "bell.ogg");
        assertTrue(file.createNewFile());
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(file.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
        final ControlTable.Control sound = AppEntry.newAction(10, 0);
        sound.content = "bell.ogg";
        sound.reservedInt = 2;
        final ActivityContext player = play(store("bell", 1, step(sound, "bell"), touch(1, "(9 9 0 0)", 50)));
        gesture(1);
        end(player);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(2, player.loopsRemaining);
    }

    @Test
    public void anIntentStepStartsTheIntentItKeeps() throws Exception {
        final Intent calculator = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALCULATOR);
        final ActivityContext player = play(store("calc", 1,
                AppEntry.createIntentItem(0, "calculator", "", "", calculator.toUri(0), null)));
        end(player);
        final Intent started = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_APP_CALCULATOR));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
