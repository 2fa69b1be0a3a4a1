package com.welralio.secondfrep;

import android.app.AlertDialog;
import android.database.Cursor;
import android.util.LongSparseArray;
import android.view.LayoutInflater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Imports an archive (thread "ImportList"): reads its header, decrypts it with the password when it
 * is encrypted, extracts its database and images into the cache, and copies its macros into the
 * app's database (MultiTaskRunnable kind 1). It lists the archive's macros into items and shows
 * them to pick from; selections keeps the checked ones by id. A wrong password, a bad file or an
 * import already running end in a message.
 */
public final class ImportRunnable implements Runnable {
    public final MainActivity activity;
    public final ArrayList<ActionItem> items;
    public final LongSparseArray selections;
    public final CacheImporter.Attachment attachment;
    public final String password;

    public ImportRunnable(MainActivity activity, ArrayList<ActionItem> items, LongSparseArray selections,
                          CacheImporter.Attachment attachment, String password) {
        this.activity = activity;
        this.items = items;
        this.selections = selections;
        this.attachment = attachment;
        this.password = password;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        if (activity.busy || FrepArchive.writing) {
            activity.handler.post(new PostRunnable(3, activity, activity.getString(R.string.fake_do_action_nowait)));
            return;
        }
        activity.busy = true;
        final FrepArchive archive = new FrepArchive(activity);
        try {
            final String error = extract(archive);
            if (error != null) {
                archive.cleanup();
                activity.handler.post(new PostRunnable(3, activity, error));
                return;
            }
            // The archive's calibration comes along when the dialog chose the archive's settings.
            ActionItem calibration = null;
            if ((this.attachment.flags & 1) != 0 && archive.prefValues != null && archive.prefValues.containsKey("calibdate")
                    && archive.archiveSession.ensureOpen(0)) {
                calibration = ScreenCalibration.loadLatestRecord(archive.archiveSession);
                archive.archiveSession.endOperation();
            }
            if (archive.cancelled) {
                archive.cleanup();
                activity.handler.post(new PostRunnable(3, activity, activity.getString(R.string.str_impfail)));
                return;
            }
            // The archive's macros, listed for the pick; the free version starts with as many
            // checked as it has room for (attachment.count), and can check no more.
            if (!archive.archiveSession.ensureOpen(0)) {
                archive.cleanup();
                activity.handler.post(new PostRunnable(3, activity, activity.getString(R.string.error_invalid_file, this.attachment.title)));
                return;
            }
            final Cursor cursor = archive.archiveSession.queryFingers();
            if (cursor != null) {
                for (int i = 0, n = cursor.getCount(); i < n; i++, cursor.moveToNext()) {
                    final ActionItem f = new ActionItem();
                    if (archive.archiveSession.fingerTable.readRecord(f, cursor)) this.items.add(f);
                }
                cursor.close();
            }
            archive.archiveSession.endOperation();
            Collections.sort(this.items, new RecordComparator());
            for (int i = 0; i < this.items.size() && i < this.attachment.count; i++) {
                this.selections.put(this.items.get(i).fileId, this.items.get(i));
            }
            if (this.items.isEmpty()) {
                archive.cleanup();
                activity.handler.post(new PostRunnable(3, activity, activity.getString(R.string.str_impfail)));
                return;
            }
            final ActionItem archiveCalibration = calibration;
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    pick(archive, archiveCalibration);
                }
            });
        } finally {
            activity.busy = false;
        }
    }

    /**
     * Shows the archive's macros to pick from (DVImportRecords); its import button copies the
     * checked ones in (DbActionClickListener kind 2), its cancel drops the archive.
     */
    private void pick(FrepArchive archive, ActionItem calibration) {
        final MainActivity activity = this.activity;
        activity.dismissProgress();
        final DVImportRecords records = (DVImportRecords) LayoutInflater.from(activity).inflate(R.layout.dv_import_records, null);
        records.setRecords(this.items, this.selections, this.attachment.count);
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle(R.string.import_pick_title)
                .setView(records).setPositiveButton(R.string.appel_title_import, null)
                .setNegativeButton(R.string.action_cancel, null).setOnCancelListener(new DismissListener(archive, 5)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final ImportDialogState state = new ImportDialogState(dialog, records, this.selections, this.items, this.attachment, activity, archive);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DbActionClickListener(state, calibration, dialog, activity, 2));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DialogCancelListener4(dialog, 1));
    }

    /** Unpacks the archive into the cache folder; returns the message of a failure, else null. */
    private String extract(FrepArchive archive) {
        final MainActivity activity = this.activity;
        final File dir = new File(activity.getCacheDir(), "import");
        final File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        if (!dir.isDirectory() && !dir.mkdirs()) return activity.getString(R.string.str_impfail);
        final File dbFile = new File(dir, "import.db");
        dbFile.delete();
        archive.tempFile = dbFile;
        archive.extractDir = dir;
        archive.source = this.attachment.uri;
        try (InputStream raw = activity.getContentResolver().openInputStream(this.attachment.uri)) {
            if (raw == null) return activity.getString(R.string.error_invalid_file, this.attachment.title);
            final InputStream in = new BufferedInputStream(raw);
            if (!archive.readHeader(in, this.attachment.size)) {
                return activity.getString(R.string.error_invalid_file, this.attachment.title);
            }
            archive.prefValues = archive.properties;
            InputStream data = in;
            if (archive.isEncrypted()) {
                if (this.password == null || this.password.length() == 0) return activity.getString(R.string.exdb_encerr_dek);
                data = FrepArchive.createDecryptStream(this.password, in);
                if (data == null) return activity.getString(R.string.exdb_encerr_dek);
            }
            // Data decrypted with a wrong password gives no sensible entry table, or fails its
            // padding: both count as a wrong password when the archive is encrypted.
            boolean done;
            try {
                done = FrepArchive.extract(data, dbFile, dir);
            } catch (Exception e) {
                done = false;
            }
            if (!done) {
                return archive.isEncrypted() ? activity.getString(R.string.exdb_encerr_pass)
                        : activity.getString(R.string.error_invalid_file, this.attachment.title);
            }
        } catch (Exception e) {
            return activity.getString(R.string.error_invalid_file, this.attachment.title);
        }
        archive.archiveSession = new FrepSession(activity, dbFile.getAbsolutePath(), true);
        if (!archive.archiveSession.ensureOpen(0)) {
            return activity.getString(R.string.error_invalid_file, this.attachment.title);
        }
        archive.archiveSession.endOperation();
        return null;
    }
}
