package com.welralio.secondfrep;

import android.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Click handler for the database dialogs: kind 0 exports records from a DVExportDb, kind 1
 * imports an attachment chosen in a DVImportDb, kind 2 the records picked in its DVImportRecords.
 */
public final class DbActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object source;
    public final Object data;
    public final AlertDialog dialog;

    public DbActionClickListener(
            Object source,
            Object data,
            AlertDialog theDialog,
            MainActivity mainActivity,
            int kind
    ) {
        this.kind = kind;
        this.source = source;
        this.data = data;
        dialog = theDialog;
        activity = mainActivity;
    }

    @Override
    public final void onClick(View v) {
        final AlertDialog dialog = this.dialog;
        final Object data = this.data;
        final Object source = this.source;
        switch (kind) {
            case 0:
            {
                // find the default name for the file
                String defaultFilename = "records";
                StringBuilder filenameb = new StringBuilder(
                        defaultFilename.length() + 16
                );

                // The default export name is "records" followed by the month and day, e.g.
                // "records0315"; an empty field falls back to it, and ".frep2" is always appended.
                final CharSequence mmdd = DateFormat.format("MMdd",
                        System.currentTimeMillis());
                final String mmddStr = mmdd == null ? "" : mmdd.toString();
                defaultFilename = filenameb.append(defaultFilename)
                        .append(mmddStr).toString();
                filenameb = new StringBuilder();

                final DVExportDb dialog2 = (DVExportDb) data;
                final EditText filenameEdit = dialog2
                        .findViewById(R.id.dvExportFileName);
                String filename;
                if (filenameEdit != null) {
                    filename = filenameEdit.getText().toString();
                    if (filename.length() <= 0) {
                        filename = defaultFilename;
                    }
                } else {
                    filename = defaultFilename;
                }
                filenameb.append(filename).append(".frep2");

                final String password = dialog2.getPassword();
                final ActionItem caliFinger
                        = dialog2.getCalibrationFingerToExport();

                // The dialog is dismissed before the busy check, so while the activity is busy the
                // export request is dropped without notice.
                dialog.dismiss();

                final MainActivity activity = this.activity;
                if (!activity.busy) {
                    activity.exportMode = 1;
                    activity.exportPassword = password;
                    // The calibration finger is exported only when the current calibration has a
                    // version; otherwise no calibration is sent.
                    activity.exportCalibration = ScreenCalibration.hasVersion(activity.calibration)
                            ? caliFinger : null;

                    // The export settings are stored on the activity before the launcher starts,
                    // because the launcher's result is handled there.
                    activity.exportLauncher.launch(filenameb.toString());
                }
                break;
            }
            case 1:
            {
                final DVImportDb dialog1 = (DVImportDb) source;
                final CacheImporter.Attachment attach = dialog1.attachment;
                if (attach != null) {
                    // read settings from dialog switches
                    final CacheImporter.Attachment featAttachment = attach;
                    // Bits 0x1, 0x2, 0x4, 0x100 and 0x1000000 are cleared first so the switches
                    // set them fresh.
                    featAttachment.flags &= ~(0x1000107);

                    // The first switch is the one the import dialog sets up (togglePriSetting).
                    Switch switch1 = dialog1.findViewById(R.id.togglePriSetting);
                    boolean sw1checked = switch1 != null && switch1.isChecked();
                    // A .frep2 archive with its options shown always sets bit 4 plus either 1 or 2
                    // depending on switch 1; without the options it sets 1 no matter what the
                    // switch shows.
                    if (dialog1.isFrep2) {
                        if (dialog1.showOptions) {
                            featAttachment.flags |= 4;
                            if (sw1checked) {
                                featAttachment.flags |= 1;
                            } else {
                                featAttachment.flags |= 2;
                            }
                        } else {
                            featAttachment.flags |= 1;
                        }
                    } else {
                        if (dialog1.noWarning) {
                            // Without a warning, a checked switch adds no bits, so 1 and 2 both
                            // stay cleared.
                            featAttachment.flags |= (sw1checked ? 0
                                    : 2);
                        } else {
                            featAttachment.flags |= sw1checked
                                    ? 2
                                    : 1;
                        }
                    }

                    // read the second switch
                    switch1 = dialog1.findViewById(R.id.dialog_sw2);
                    sw1checked = switch1 != null && switch1.isChecked();
                    if (sw1checked) {
                        featAttachment.flags |= 0x100;
                    }
                    // read the third switch; a missing or unchecked switch sets the flag
                    switch1 = dialog1.findViewById(R.id.dialog_sw3);
                    sw1checked = switch1 != null && switch1.isChecked();
                    if (!sw1checked) {
                        featAttachment.flags |= 0x1000000;
                    }
                }
                // import data file
                final String password = dialog1.getPassword();
                final CacheImporter.Attachment attachment
                        = (CacheImporter.Attachment) data;
                // Password presence is checked on the attachment passed as data, which may differ
                // from the dialog's own attachment whose flags were just set.
                if (attachment.enabled && (password == null || password.length() == 0)) {
                    // a password is required but none was entered; inform user
                    final Snackbar snack = Snackbar.make(
                            dialog1,
                            dialog1.getResources().getText(
                                    R.string.exdb_encerr_dek),
                            Snackbar.LENGTH_SHORT
                    );
                    // The dialog stays open after this message so a password can be entered and
                    // the import retried.
                    snack.show();
                } else {
                    // close the importer dialog
                    dialog.dismiss();

                    // execute the import in importer thread
                    final MainActivity activity = this.activity;
                    if (activity != null) {
                        if (!activity.busy) {
                            activity.showProgress(
                                    activity.getText(R.string.appel_title_import),
                                    activity.getText(R.string.oplock_thumb_import));

                            // The item list and selection map start empty and are handed to the
                            // runnable, which fills them on its own thread.
                            final ArrayList iItems = new ArrayList<>();
                            final LongSparseArray iSels
                                    = new LongSparseArray<>();
                            final ImportRunnable importRunnr = new ImportRunnable(
                                    activity, iItems, iSels, attachment,
                                    password);
                            // start thread
                            final Thread importThread = new Thread(
                                    null, importRunnr, "ImportList");
                            importThread.start();
                        }
                    }
                }
                break;
            }
            case 2:
            {
                // The records picked in the import's list (DVImportRecords, see ImportRunnable)
                // are copied in on a thread named "Import", with the archive's calibration (data).
                final ImportDialogState state = (ImportDialogState) source;
                final ArrayList<ActionItem> picked = new ArrayList<>();
                for (Object item : state.items) {
                    if (state.recordsById.get(((ActionItem) item).fileId) != null) picked.add((ActionItem) item);
                }
                if (picked.isEmpty()) {
                    Snackbar.make(state.records, R.string.import_pick_none, Snackbar.LENGTH_SHORT).show();
                    break;
                }
                dialog.dismiss();
                state.activity.showProgress(state.activity.getText(R.string.appel_title_import),
                        state.activity.getText(R.string.oplock_thumb_import));
                new Thread(null, new MultiTaskRunnable(state.activity, state.helper, data, picked, 1), "Import").start();
                break;
            }
            default:
                break;
        }
    }
}
