package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Export and import of macro archives from the app's start: the list's Export and Add
 * menus, the system file picker's answer given by the test, then the error paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchiveTest {
    private final ListTest app = new ListTest();

    /** The picked document's name (its Uri's end) and size; the resolver hands out its file's streams. */
    public static final class Documents extends ContentProvider {
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            final MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void reset() {
        app.reset();
        Robolectric.setupContentProvider(Documents.class, "test.documents");
    }

    /** Starts with macro "a" (with a picture) and "b", both one recorded swipe. */
    private MainActivity startWithTwo() throws Exception {
        final FrepSession db = ListTest.database();
        ListTest.storeMacro(db, "a", ListTest.storeImage(db, false));
        ListTest.storeMacro(db, "b", -1);
        db.endOperation();
        return app.start(true);
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * From the export dialog that the purchase check guards (exportRecords lets only `unlimited`
     * through): the export button, the picker's answer, the written archive read back.
     */
    private FrepArchive export(File out, String password) throws Exception {
        return export(out, password, null);
    }

    /** As export(out, password), with the file's name typed (else the default). */
    private FrepArchive export(File out, String password, String name) throws Exception {
        final FingerListFragment list = app.list();
        final java.util.ArrayList<ActionItem> selected = list.adapter.getSelected();
        list.showExportDialog(app.activity, selected.isEmpty() ? app.activity.fingers : selected);
        final DVExportDb view = ListTest.find(dialog().getWindow().getDecorView(), DVExportDb.class);
        if (password != null) {
            view.findViewById(R.id._pref_show_password).performClick();
            ((EditText) view.findViewById(R.id._pvtool_manager_pass)).setText(password);
        }
        if (name != null) ((EditText) view.findViewById(R.id.dvExportFileName)).setText(name);
        view.findViewById(R.id.dvExportOk).performClick();
        final ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE).matches(name != null ? name + ".frep2" : "records\\d{4}\\.frep2"));
        final Uri uri = Uri.parse("content://test.documents/" + out.getName());
        shadowOf(app.activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> writer(out));
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        app.settle();
        assertEquals(app.activity.getString(R.string.str_expsucc), app.message());
        final FrepArchive archive = new FrepArchive(app.activity);
        try (InputStream in = new FileInputStream(out)) {
            assertTrue(archive.readHeader(in, out.length()));
        }
        return archive;
    }

    /** The list's Add menu, and the picker's answer: the file under name. */
    private void pick(File file, String name) {
        Documents.file = file;
        app.option(7);
        final ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        final Uri uri = Uri.parse("content://test.documents/" + name);
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> reader(file));
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        app.idle();
    }

    /** The import dialog's button, with the password typed when there is one. */
    private void apply(String password) throws Exception {
        final DVImportDb view = ListTest.find(dialog().getWindow().getDecorView(), DVImportDb.class);
        if (password != null) ((EditText) view.findViewById(R.id.editText_password)).setText(password);
        view.findViewById(R.id.button_apply).performClick();
        app.settle();
    }

    /** The file's streams, as the resolver gives them for a document's Uri. */
    private static FileInputStream reader(File file) {
        try {
            return new FileInputStream(file);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static FileOutputStream writer(File file) {
        try {
            return new FileOutputStream(file);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private File file(String name) {
        return new File(app.activity.getCacheDir(), name);
    }

    @Test
    public void exportsTheSelectedMacros() throws Exception {
        startWithTwo();
        assertTrue(app.row(0).performLongClick());
        final FrepArchive archive = export(file("a.frep2"), null);
        assertFalse(archive.isEncrypted());
        assertEquals("1", archive.properties.get("fingernum"));
        assertEquals("a", archive.properties.get("names"));
    }

    @Test
    public void exportsTheCalibrationOnceAndImportsItBack() throws Exception {
        // macro "a", the calibration macro, a measured device and a first calibration
        final FrepSession db = ListTest.database();
        ListTest.storeMacro(db, "a", -1);
        db.insertFinger(0, 0, 0, 1, 0, "calib", "", "", "", -1, 0, 0, 0, 1000L, 0, 0, 0, ScreenCalibration.TAG, "");
        final ArrayList<FrepStore.DeviceRecord> devices = new ArrayList<>();
        devices.add(new FrepStore.DeviceRecord());
        devices.get(0).devId = 3;
        db.saveDevices(devices);
        db.endOperation();
        final SharedPreferences prefs = new PrefsHolder(RuntimeEnvironment.getApplication()).prefs;
        prefs.edit().putInt("version", 1).putInt("touchrot", 1).putLong("calibdate", 5L).commit();
        app.start(true);
        final File out = file("calib.frep2");
        final FrepArchive archive = export(out, null);
        assertEquals("2", archive.properties.get("fingernum"));
        assertEquals("a", archive.properties.get("names"));
        // into an emptied app: the form counts one macro, the import restores calibration and devices
        app.option(6);
        app.answer(AlertDialog.BUTTON_POSITIVE);
        app.settle();
        prefs.edit().clear().commit();
        assertTrue(db.ensureOpen(500));
        db.saveDevices(new ArrayList<>());
        db.endOperation();
        pick(out, "calib.frep2");
        assertTrue(ListTest.find(dialog().getWindow().getDecorView(), DVImportDb.class).description.contains(
                app.activity.getString(R.string.extracted_frames_count) + "1\n"));
        apply(null);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(1, prefs.getInt("touchrot", 0));
        assertEquals(5L, prefs.getLong("calibdate", 0));
        final ArrayList<FrepStore.DeviceRecord> restored = new ArrayList<>();
        assertTrue(db.ensureOpen(500));
        db.listDevices(restored, 0);
        db.endOperation();
        assertEquals(1, restored.size());
        assertEquals(3, restored.get(0).devId);
    }

    @Test
    public void exportsWithAPassword() throws Exception {
        startWithTwo();
        final FrepArchive archive = export(file("all.frep2"), "secret", "mine");
        assertTrue(archive.isEncrypted());
        assertEquals("2", archive.properties.get("fingernum"));
    }

    @Test
    public void theFreeUserIsRefusedAtTheExport() throws Exception {
        startWithTwo();
        app.option(8);
        assertEquals(app.activity.getString(R.string.err_not_ready), app.message());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void importsTheArchiveBackWithStepsAndPictures() throws Exception {
        startWithTwo();
        final File out = file("all.frep2");
        export(out, "secret");
        app.option(6);
        app.answer(AlertDialog.BUTTON_POSITIVE);
        app.settle();
        assertEquals(0, ListTest.count("finger"));

        pick(out, "all.frep2");
        apply("secret");
        // The record picker: both macros checked, as the free limit leaves room for three.
        final DVImportRecords records = ListTest.find(dialog().getWindow().getDecorView(), DVImportRecords.class);
        assertEquals(2, records.selected.size());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(app.activity.getString(R.string.str_impsucc), app.message());
        assertEquals(2, app.list().adapter.items.size());
        final FrepSession db = FrepSession.instance;
        for (ActionItem f : app.activity.fingers) {
            assertEquals(1, db.loadMemSequenceChecked(f.fileId, false).rows.size());
            if ("a".equals(f.name)) {
                final Selections.AppRef picture = new Selections.AppRef();
                assertTrue(db.loadImageWithData(picture, f.startPos));
                assertNotNull(picture.data);
            }
        }
    }

    @Test
    public void theFreeLimitCapsThePickedRecords() throws Exception {
        startWithTwo();
        final File out = file("all.frep2");
        export(out, null);
        pick(out, "all.frep2");
        apply(null);
        final View window = dialog().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1000, 1600);
        final DVImportRecords records = ListTest.find(window, DVImportRecords.class);
        final RecyclerView rows = records.findViewById(R.id.dvImportRecordsList);
        assertEquals(2, rows.getChildCount());
        assertEquals(1, records.selected.size());
        rows.getChildAt(1).performClick();
        assertEquals(1, records.selected.size());
        assertFalse(((ItemFingerView) rows.getChildAt(1)).isChecked());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(3, ListTest.count("finger"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        startWithTwo();
        final File out = file("locked.frep2");
        export(out, "secret");
        pick(out, "locked.frep2");
        apply("");
        assertTrue(dialog().isShowing());
        apply("wrong");
        assertEquals(app.activity.getString(R.string.exdb_encerr_pass), app.message());
        assertEquals(2, ListTest.count("finger"));
    }

    @Test
    public void badFilesAndOtherExtensionsAreRefused() throws Exception {
        startWithTwo();
        final File junk = file("junk.frep2");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not an archive at all".getBytes());
        }
        pick(junk, "junk.frep2");
        assertEquals(app.activity.getString(R.string.error_invalid_file, "junk.frep2"), app.message());
        pick(junk, "notes.txt");
        assertEquals(app.activity.getString(R.string.error_invalid_label_format), app.message());
    }

    @Test
    public void anImportRunningOrABusyDatabaseRefusesTheNext() throws Exception {
        startWithTwo();
        final File out = file("all.frep2");
        export(out, null);
        app.activity.busy = true;
        pick(out, "all.frep2");
        assertEquals(app.activity.getString(R.string.fake_do_action_nowait), app.message());
        app.activity.busy = false;
        final Dialog exportDialog = dialog();
        assertTrue(FrepSession.instance.ensureOpen(0));
        pick(out, "all.frep2");
        assertTrue(dialog() == exportDialog);
        FrepSession.instance.endOperation();
    }
}
