package com.welralio.secondfrep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The storage jobs through FrepSession on Robolectric's SQLite, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };

    private Context context;
    private FrepSession session;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        session = new FrepSession(context, null, false);
    }

    @After
    public void close() {
        if (session.ensureOpen(0)) {
            session.close();
        }
    }

    /** A recorded touch row with its membin. */
    private static SearchEntry recording(int start, byte[] buf) {
        final SearchEntry row = new SearchEntry();
        row.type = 0;
        row.name = "swipe";
        final RecordTable.IdRange membin = new RecordTable.IdRange();
        membin.type = 0;
        membin.startTime = start;
        membin.recTime = 400;
        membin.devIds = new byte[] { 3 };
        membin.buf = buf;
        membin.abuf = new byte[] { 9, 8 };
        row.extraInfo = membin;
        return row;
    }

    /** A block of one image-tap step whose image has the given bytes. */
    private static AppEntry imageStep(int order, byte[] png, long baseId) {
        final Selections.AppRef icon = new Selections.AppRef();
        icon.baseId = baseId;
        icon.xLeft = 10;
        icon.yTop = 20;
        icon.width = 30;
        icon.height = 40;
        icon.setData(1, png);
        final AppEntry block = AppEntry.createShortcut(0, 700, "tap the icon", icon, false, false);
        block.orderKey = order;
        block.action.pkg = "com.example";
        block.action.setKeyValue("successms:", "250");
        return block;
    }

    /** Stores a macro the way ReplayBuilder.saveReplay does; returns its finger id. */
    private long storeMacro(String name, ItemList blocks) {
        assertTrue(session.ensureOpen(500));
        session.beginTransaction();
        final long fingerId = session.insertFinger(3, 1, 0, 2, 1, name, "com.example.Main", "com.example", "",
                -1, 5, 1500, 0xFF00FF00, 1000L, 2000L, 3000L, 0, "tag", "v=1");
        blocks.groupId = fingerId;
        assertTrue(session.replaceFunctionSequence(fingerId, blocks, new ArrayList<Long>(), new ArrayList<Long>()) > 0);
        final HashMap<Long, StrokeGroup> hubs = new HashMap<>();
        session.refreshCache(hubs, blocks);
        assertTrue(session.saveMemSequence(fingerId, blocks.buildGroup(hubs)) > 0);
        session.commitTransaction();
        session.endTransaction();
        session.endOperation();
        return fingerId;
    }

    private ItemList twoBlocks(byte[] buf, byte[] png) {
        return twoBlocks(buf, png, -1);
    }

    private ItemList twoBlocks(byte[] buf, byte[] png, long baseId) {
        final AppEntry touches = new AppEntry();
        touches.title = "touches";
        touches.orderKey = 0;
        touches.setNested(true);
        touches.addRow(recording(100, buf));
        touches.reset();
        final ItemList blocks = new ItemList();
        blocks.add(touches);
        blocks.add(imageStep(1, png, baseId));
        return blocks;
    }

    @Test
    public void storesAMacroAndReadsItBackUnchanged() {
        final long fingerId = storeMacro("Morning", twoBlocks(new byte[] { 1, 2, 3, 4 }, PNG));
        final ArrayList<FrepStore.DeviceRecord> devices = new ArrayList<>();
        final FrepStore.DeviceRecord pad = new FrepStore.DeviceRecord();
        pad.devId = 4;
        pad.label = "touchpad";
        pad.name = "ts";
        pad.vendor = 0x1234;
        pad.flags = 0x14;
        pad.keyData = new byte[76];
        pad.keyData[5] = 7;
        devices.add(pad);
        assertTrue(session.ensureOpen(500));
        assertTrue(session.saveDevices(devices));
        session.endOperation();

        assertTrue(session.ensureOpen(500));
        session.close();
        // Closed, the session opens its database again and reads it from the file.
        final FrepSession again = session;
        assertTrue(again.ensureOpen(500));
        final ActionItem finger = again.loadFinger(fingerId);
        assertEquals("Morning", finger.name);
        assertEquals("com.example.Main", finger.className);
        assertEquals(3, finger.flags);
        assertEquals(2, finger.repeat);
        assertEquals(0xFF00FF00, finger.color);
        assertEquals(3000L, finger.lastUsed);
        assertEquals("v=1", finger.vars);

        final ItemList blocks = again.loadFunctionSequence(fingerId, false);
        assertEquals(2, blocks.size());
        final AppEntry touches = blocks.get(0);
        assertEquals("touches", touches.title);
        assertTrue(touches.isNested());
        final RecordTable.IdRange membin = touches.getRow(0).extraInfo;
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, membin.buf);
        assertArrayEquals(new byte[] { 9, 8 }, membin.abuf);
        assertArrayEquals(new byte[] { 3 }, membin.devIds);
        assertEquals(100, membin.startTime);
        assertEquals(400, touches.totalHeight);

        final ControlTable.Control tap = blocks.get(1).action;
        assertEquals(1, tap.type);
        assertEquals(700, tap.timeout);
        assertEquals("com.example", tap.pkg);
        assertEquals(250, tap.getMs(true));
        assertEquals("10 20 40 60", tap.content);
        final Selections.AppRef image = new Selections.AppRef();
        assertTrue(again.loadImageWithData(image, tap.imgId));
        assertArrayEquals(PNG, image.data);
        assertEquals(30, image.width);

        final StrokeGroup steps = again.loadMemSequenceChecked(fingerId, true);
        assertEquals(2, steps.rows.size());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, steps.getRow(0).extraInfo.buf);
        assertEquals(tap.rowId, steps.getRow(1).item.rowId);

        final ArrayList<FrepStore.DeviceRecord> read = new ArrayList<>();
        again.listDevices(read, 0);
        assertEquals(1, read.size());
        assertEquals("touchpad", read.get(0).label);
        assertEquals(0x1234, read.get(0).vendor);
        assertEquals(0x14, read.get(0).flags);
        assertEquals(7, read.get(0).keyData[5]);
        again.endOperation();
    }

    private int count(String table) {
        try (Cursor cursor = session.database.rawQuery("SELECT _id FROM " + table, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void removesAMacroWithItsOrphansAndVacuums() {
        final long gone = storeMacro("gone", twoBlocks(new byte[] { 1 }, PNG));
        final byte[] otherPng = Arrays.copyOf(PNG, 20);
        final long kept = storeMacro("kept", twoBlocks(new byte[] { 2 }, otherPng));
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationHelper.ProgressNotificationBuilder builder = new NotificationHelper.ProgressNotificationBuilder();
        builder.activity = context;
        builder.channelId = "not";
        builder.icon = android.R.drawable.stat_sys_download;

        assertTrue(session.ensureOpen(500));
        final ActionItem finger = session.loadFinger(gone);
        finger.fileId = -finger.fileId;
        final ArrayList<ActionItem> fingers = new ArrayList<>();
        fingers.add(finger);
        assertTrue(session.removeFingersWithProgress(fingers, true, false, manager, builder, 7, 0, 70));

        assertNull(session.loadFinger(gone));
        assertEquals(1, count("finger"));
        assertEquals(2, count("memedit"));
        assertEquals(2, count("function"));
        assertEquals(1, count("membin"));
        assertEquals(1, count("control"));
        assertEquals(1, count("memimg"));
        final ItemList left = session.loadFunctionSequence(kept, false);
        final Selections.AppRef image = new Selections.AppRef();
        assertTrue(session.loadImageWithData(image, left.get(1).action.imgId));
        assertArrayEquals(otherPng, image.data);
        session.endOperation();

        final Notification last = Shadows.shadowOf(manager).getNotification(7);
        assertEquals(70, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void removingByIdKeepsWhatAnotherMacroStillUses() {
        final long gone = storeMacro("gone", twoBlocks(new byte[] { 1 }, PNG));
        final long kept = storeMacro("kept", twoBlocks(new byte[] { 2 }, PNG));
        assertTrue(session.ensureOpen(500));
        assertEquals(1, count("memimg"));
        final ArrayList<Long> ids = new ArrayList<>();
        ids.add(gone);
        session.removeFingersById(ids);

        assertNull(session.loadFinger(gone));
        assertEquals(1, count("membin"));
        final ItemList left = session.loadFunctionSequence(kept, false);
        assertArrayEquals(new byte[] { 2 }, left.get(0).getRow(0).extraInfo.buf);
        final Selections.AppRef image = new Selections.AppRef();
        assertTrue(session.loadImageWithData(image, left.get(1).action.imgId));
        assertArrayEquals(PNG, image.data);
        session.endOperation();
    }

    @Test
    public void largeImagesAreKeptInFilesBesideTheDatabase() {
        final byte[] large = Arrays.copyOf(PNG, Selections.FILE_BYTES + 10);
        final long fingerId = storeMacro("large", twoBlocks(new byte[] { 1 }, large));
        assertTrue(session.ensureOpen(500));
        final ControlTable.Control tap = session.loadFunctionSequence(fingerId, false).get(1).action;
        final Selections.AppRef image = new Selections.AppRef();
        assertTrue(session.loadImageWithData(image, tap.imgId));
        assertEquals(Selections.fileNameFor(tap.imgId), image.fileName);
        assertTrue(new File(Selections.resolveFilePath(session.database, image.fileName)).isFile());
        assertArrayEquals(large, image.data);
        session.endOperation();
    }

    private String screenshot(String name, byte[] bytes) throws IOException {
        final File file = new File(context.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(bytes);
        }
        return file.getAbsolutePath();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void restoresFlaggedScreenshotsAsTheSettingAsks() throws IOException {
        final byte[] inRow = Arrays.copyOf(PNG, 30);
        final Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        shot.setPixel(0, 0, Color.RED);
        final byte[] inFile = FileUtils.toPngBytes(shot);
        final long rowId = session.importScreenshot(screenshot("a.png", inRow), true, 1, 1, 1);
        final long fileId = session.importScreenshot(screenshot("b.png", inFile), true, 2, 1, 0);
        final Selections.AppRef before = new Selections.AppRef();
        assertTrue(session.loadImageRow(before, fileId));
        final File file = new File(Selections.resolveFilePath(session.database, before.fileName));
        assertTrue(file.isFile());

        // The steps of VacuumClickListener, with the setting "small screenshots in the database".
        assertTrue(session.ensureOpen(500));
        final ArrayList<Selections.AppRef> flagged = new ArrayList<>();
        assertEquals(1, session.loadFlaggedImages(flagged));
        session.endOperation();
        session.saveImages(flagged, 1, null);

        assertTrue(flagged.isEmpty());
        assertFalse(file.exists());
        final Selections.AppRef after = new Selections.AppRef();
        assertTrue(session.loadImageWithData(after, fileId));
        assertNull(after.fileName);
        // The row holds the picture turned by its rotation (a half turn) and is no longer flagged.
        assertFalse(after.isFlagged());
        final Bitmap stored = BitmapFactory.decodeByteArray(after.data, 0, after.data.length);
        assertEquals(Color.RED, stored.getPixel(39, 29));
        final Selections.AppRef untouched = new Selections.AppRef();
        assertTrue(session.loadImageWithData(untouched, rowId));
        assertArrayEquals(inRow, untouched.data);
        assertEquals(0, session.loadFlaggedImages(new ArrayList<Selections.AppRef>()));
    }

    @Test
    public void readsAndWritesTheSettingsGroups() {
        final android.content.SharedPreferences config = Settings2.getConfigPrefs(context, false);
        Settings2.initDefaults(config);
        assertEquals(String.valueOf(Settings2.PanelSettings.trigger), config.getString("panel_trigger", null));
        config.edit().putString("panel_trigger", "2").putInt("appearance_tagcolor", 0xFF112233)
                .putString("sys_screentype", "x").commit();
        final int screenType = Settings2.SystemSettings.screenType;
        Settings2.getConfigPrefs(context, true);
        assertEquals(2, Settings2.PanelSettings.trigger);
        assertEquals(0xFF112233, Settings2.PanelSettings.tagColor);
        // Text that is no number keeps the value the group had.
        assertEquals(screenType, Settings2.SystemSettings.screenType);

        AppSettings.appendLine(context, "a", false);
        AppSettings.appendLine(context, "b", false);
        AppSettings.appendLine(context, "c", false);
        AppSettings.appendLine(context, "d", false);
        AppSettings.appendLine(context, "b", false);
        AppSettings.appendLine(context, "e", false);
        assertArrayEquals(new String[] { "e", "b", "d", "c" }, AppSettings.loadLines(context, false));
        assertNull(AppSettings.loadLines(context, true));

        final PrefsHolder holder = new PrefsHolder(RuntimeEnvironment.getApplication());
        holder.prefs.edit().putString("touchextra", "1 2 3 4").commit();
        assertEquals(new Rect(1, 2, 3, 4), ScreenCalibration.readTouchExtra(holder));
    }

    @Test
    public void keyValuesAndTypedFoldersOfAStepRoundTrip() {
        final ControlTable.Control control = new ControlTable.Control();
        control.setDir(true, StorageEntry.parse("$$img:DCIM/Camera"));
        control.setKeyValue("imagerect:", "(0 0 10 10)");
        control.setMs(300, false);
        control.setDir(true, StorageEntry.parse("$$vid:Movies"));
        control.setMs(0, false);

        assertEquals("imagerect:(0 0 10 10)\nsuccessdir:$$vid:Movies\n", control.reservedText);
        final StorageEntry dir = control.getDir(true);
        assertEquals(StorageEntry.TYPE_VID_MASK, dir.typeFlags);
        assertEquals("Movies", dir.getDisplayName());
        assertEquals(0, control.getMs(false));
        assertEquals(new android.graphics.Point(10, 10), control.getImageSize());
        assertNull(StorageEntry.parse("$$doc:x"));
        assertTrue(StorageEntry.parse("/sdcard/a.png").isFile());
    }

    @Test
    public void pageModelMergesTheImagesThatShowTheSameScreenshot() throws IOException {
        final long shot = session.importScreenshot(screenshot("c.png", PNG), true, 0, 1, 1);
        final long fingerId = storeMacro("pages", twoBlocks(new byte[] { 1 }, PNG, shot));
        assertTrue(session.ensureOpen(500));
        final ActionItem finger = session.loadFinger(fingerId);
        finger.startPos = shot;
        final ItemList blocks = session.loadFunctionSequence(fingerId, true);
        session.endOperation();

        final PageModel pages = new PageModel();
        pages.separator = "+";
        pages.refresh(context, session, finger, blocks);
        assertEquals(1, pages.infos.size());
        final PageModel.ImageInfo page = pages.infos.get(0);
        assertEquals(shot, page.imageId);
        assertEquals("pages+", page.tagLabel);
        assertTrue(page.multiSource);
        assertTrue(page == pages.infosByIndex.get(1));
    }

    @Test
    public void aBmpNameSavesABottomUpBitmapFile() throws IOException {
        final android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(3, 2, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 1, 0xFF102030);
        final StorageEntry saved = StorageEntry.saveBmp(context, bmp, new StorageEntry(context.getCacheDir()), "shot");
        final byte[] bytes = java.nio.file.Files.readAllBytes(new File(saved.getFullPath()).toPath());
        assertTrue(saved.getFullPath().endsWith("shot.bmp"));
        assertEquals('B', bytes[0]);
        assertEquals('M', bytes[1]);
        // 54 header bytes, then two rows of 3 pixels padded to 12 bytes, the bottom row first.
        assertEquals(54 + 2 * 12, bytes.length);
        assertArrayEquals(new byte[] { 0x30, 0x20, 0x10 }, Arrays.copyOfRange(bytes, 54, 57));
    }
}
