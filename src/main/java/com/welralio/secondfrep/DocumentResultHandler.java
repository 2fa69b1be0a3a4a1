/*
 * Receives the Uri returned by a document picker and either imports it or exports to it, depending
 * on the mode fixed at construction. For an import, it checks that no export or import is running,
 * reads the file's display name and size through the content resolver, and accepts only non-empty
 * .frep2 or .frepdb files. It then reads the archive header with FrepArchive, builds a description
 * from the header properties, and shows a DVImportDb dialog whose confirm and cancel listeners do
 * the rest. For an export, it takes the selected items from the FingerListFragment, shows a
 * progress dialog and starts a background thread. State is shared through MainActivity fields
 * (busy, fingers, unlimited, screenSize, handler) and the static FrepArchive.writing flag.
 */
package com.welralio.secondfrep;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.Switch;

import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance serves one picker launch, and its mode decides the whole behaviour: 0 runs the
 * import path and every other value runs the export path.
 */
public final class DocumentResultHandler implements ActivityResultCallback {
   /**
    * Selects the branch in onActivityResult; it is final, so a handler never switches between
    * import and export.
    */
   public final int mode;
   public final MainActivity activity;

   public DocumentResultHandler(int mode, MainActivity activity) {
      this.mode = mode;

      this.activity = activity;
   }

   @Override
   public final void onActivityResult(Object object) {
      // The result arrives as a raw Object and is cast to Uri in each branch; a null Uri (the
      // picker was dismissed) does nothing in either branch.
      switch (this.mode) {
         case 0: {
            MainActivity mainActivity = this.activity;
            Uri uri = (Uri) object;
            if (uri != null) {
               // While an export writes or an import runs, the import is refused with a message and
               // the file is not read at all.
               if (FrepArchive.writing || mainActivity.busy) {
                  mainActivity.showMessage(R.string.fake_do_action_nowait);
               }
               else {
                  String name = null;
                  long size = 0L;
                  // A null cursor throws inside the try and lands in the catch, so name and size
                  // keep their defaults and the file is refused at the check below.
                  try (Cursor cursor = mainActivity.getContentResolver().query(uri, null, null, null, null)) {
                     int nameIndex = cursor.getColumnIndex("_display_name");
                     int sizeIndex = cursor.getColumnIndex("_size");
                     // Only the first row is read; an empty cursor leaves name null, which fails
                     // the acceptance check.
                     if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        name = cursor.getString(nameIndex);
                        size = cursor.getLong(sizeIndex);
                     }
                  } catch (Exception e) {
                     // unreadable metadata leaves the size at 0, so the file is rejected below
                  }

                  // Both conditions must hold: a zero or unknown size or any other extension shows
                  // the invalid-format message instead.
                  if (name != null && size > 0L && (name.endsWith(".frep2") || name.endsWith(".frepdb"))) {
                     FrepSession session = mainActivity.getDatabase();
                     // The import only continues when a session exists and is not already opened;
                     // otherwise the callback ends silently.
                     if (session != null && !session.opened) {
                        // Free slots are 3 minus the stored fingers unless unlimited is set. For
                        // example, 1 stored finger gives 2 and the import goes on; 3 stored give 0
                        // and nothing is shown.
                        int remaining = mainActivity.unlimited ? 9999 : 3 - mainActivity.fingers.size();
                        if (remaining > 0) {
                           CacheImporter.Attachment attachment = new CacheImporter.Attachment();
                           attachment.version = 0;
                           attachment.uri = uri;
                           attachment.title = name;
                           attachment.enabled = false;
                           // The remaining slot count travels with the attachment, so the confirm
                           // listener can later see how many entries may be added.
                           attachment.count = remaining;
                           attachment.size = size;
                           attachment.data = null;
                           attachment.headers = null;
                           String comment = "";
                           String errorMessage = null;
                           String description = null;
                           boolean onlySimple = false;
                           if (name.endsWith(".frepdb")) {
                              FrepArchive reader = new FrepArchive(mainActivity);
                              boolean valid = false;
                              boolean encrypted = false;
                              String report = null;
                              try (InputStream stream = mainActivity.getContentResolver().openInputStream(uri)) {
                                 if (stream != null) {
                                    // readHeader fills reader.properties; a failed read or an
                                    // exception leaves valid false, which becomes the invalid-file
                                    // error below.
                                    valid = reader.readHeader(stream, size);
                                    encrypted = reader.isEncrypted();
                                    // For .frepdb files the report built from the session and
                                    // header properties is stored as the attachment data, and a
                                    // non-empty report later counts as a warning in the dialog.
                                    report = CacheImporter.buildReport(mainActivity, session, reader.properties);
                                 }
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }

                              if (!valid) {
                                 errorMessage = mainActivity.getString(R.string.error_invalid_file, name);
                              }
                              else {
                                 HashMap<String, String> headers = reader.properties;
                                 attachment.enabled = encrypted;
                                 attachment.data = report;
                                 attachment.headers = headers;
                                 // The optional comment comes first on its own line, then the
                                 // device, version, Android and screen lines; a missing key is
                                 // printed as the text "null" by string concatenation.
                                 description = (headers.containsKey("comment") ? "\n" + headers.get("comment") : comment)
                                       + mainActivity.getString(R.string.camera_device) + headers.get("fingernum") + "\n"
                                       + mainActivity.getString(R.string.frep_version) + headers.get("frep")
                                       + " (" + headers.get("revision") + ")\n"
                                       + mainActivity.getString(R.string.android_version) + headers.get("machine")
                                       + " (" + headers.get("android") + ")\n"
                                       + mainActivity.getString(R.string.screen_size) + "[" + headers.get("screenwidth")
                                       + "x" + headers.get("screenheight") + "]";
                                 // The header map is already held by the attachment, so clearing
                                 // the reader's references here does not affect the data handed to
                                 // the dialog.
                                 reader.tempFile = null;
                                 reader.backupFile = null;
                                 reader.dataSize = -1;
                                 reader.properties = null;
                                 reader.notifier = null;
                                 onlySimple = false;
                              }
                           }
                           else {
                              // .frep2 file: the recorded screen size is compared with this device
                              FrepArchive reader = new FrepArchive(mainActivity);
                              boolean valid = false;
                              boolean encrypted = false;
                              String warning = null;
                              try (InputStream stream = mainActivity.getContentResolver().openInputStream(uri)) {
                                 if (stream != null) {
                                    valid = reader.readHeader(stream, size);
                                    encrypted = reader.isEncrypted();
                                    HashMap<String, String> properties = reader.properties;
                                    if (properties != null) {
                                       // A header without a usable screen size gives a warning
                                       // string rather than an invalid file, so the import can
                                       // still go ahead.
                                       Point fileScreen = CacheImporter.parseScreenSize(properties);
                                       if (fileScreen == null) {
                                          warning = mainActivity.getString(R.string.error_invalid_screen_size);
                                       }
                                       else {
                                          Point screen = DisplayUtil.getScreenSize(mainActivity);
                                          // Records the device size on the activity as a side
                                          // effect of the comparison.
                                          mainActivity.screenSize = screen;
                                          // Width and height must both match exactly; for example,
                                          // a file recorded at 1080x2400 opened on a 1080x2340
                                          // screen yields the mismatch warning.
                                          warning = fileScreen.x == screen.x && fileScreen.y == screen.y
                                                ? null : mainActivity.getString(R.string.error_screen_size_mismatch_import);
                                       }
                                    }
                                    else {
                                       // An empty warning counts as no warning (noWarning
                                       // below), the same as null.
                                       warning = "";
                                    }
                                 }
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }

                              if (!valid) {
                                 errorMessage = mainActivity.getString(R.string.error_invalid_file, name);
                              }
                              else {
                                 HashMap<String, String> headers = reader.properties;
                                 attachment.enabled = encrypted;
                                 attachment.data = warning;
                                 attachment.headers = headers;
                                 // A calibdate key marks a file that carries lens calibration,
                                 // which both lowers the frame count and adds a line to the
                                 // description.
                                 boolean calibrated = headers != null && headers.containsKey("calibdate");

                                 int fingerCount;
                                 try {
                                    String fingerNum = headers.get("fingernum");
                                    if (fingerNum != null && fingerNum.length() > 0) {
                                       // With fingernum "5" and calibdate present this gives 4; an
                                       // empty, missing or non-numeric value gives 0, and then no
                                       // frame-count line is written.
                                       fingerCount = Integer.parseInt(fingerNum);
                                       if (calibrated)
                                          fingerCount--;
                                    }
                                    else {
                                       fingerCount = 0;
                                    }
                                 } catch (NumberFormatException e) {
                                    fingerCount = 0;
                                 }

                                 if (headers.containsKey("comment"))
                                    comment = "\n" + headers.get("comment");
                                 String details = (fingerCount > 0
                                       ? comment + mainActivity.getString(R.string.extracted_frames_count) + fingerCount + "\n"
                                       : comment)
                                       + mainActivity.getString(R.string.frep_version) + headers.get("f2db") + "\n"
                                       + mainActivity.getString(R.string.android_version) + headers.get("machine")
                                       + " (" + headers.get("android") + ")\n"
                                       + mainActivity.getString(R.string.screen_size) + "[" + headers.get("screenwidth")
                                       + "x" + headers.get("screenheight") + "]";
                                 description = calibrated
                                       ? details + "\n" + mainActivity.getString(R.string.camera_has_lens_calib) : details;

                                 HashMap<String, String> current = reader.properties;
                                 String simple;
                                 // Only the exact value "1" limits the dialog to the simple form;
                                 // any other value or a missing key keeps the options visible.
                                 onlySimple = current != null && (simple = current.get("onlysimple")) != null
                                       && simple.equals("1");

                                 reader.tempFile = null;
                                 reader.backupFile = null;
                                 reader.dataSize = -1;
                                 reader.properties = null;
                                 reader.notifier = null;
                              }
                           }

                           if (errorMessage == null) {
                              DVImportDb importView = (DVImportDb) LayoutInflater.from(mainActivity).inflate(R.layout.dialog_import, null);
                              importView.setTitle(mainActivity.getString(R.string.cache_importer_title, name));
                              // The name passed the suffix check, so anything not ending in
                              // .frepdb is a .frep2 file here.
                              importView.isFrep2 = !attachment.title.endsWith(".frepdb");
                              String data = attachment.data;
                              // Both a null and an empty string mean no warning, whichever file
                              // type supplied the data.
                              importView.noWarning = data == null || data.length() <= 0;
                              importView.showOptions = !onlySimple;
                              importView.attachment = attachment;
                              importView.description = description;
                              importView.accepted = false;
                              Switch toggle = importView.findViewById(R.id.togglePriSetting);
                              if (toggle != null) {
                                 // For .frep2 files the toggle starts checked and is hidden (8 is
                                 // View.GONE, 0 is View.VISIBLE) when only the simple form is
                                 // allowed.
                                 if (importView.isFrep2) {
                                    toggle.setText(R.string.import_prioritize_note);
                                    toggle.setChecked(true);
                                    toggle.setVisibility(importView.showOptions ? 0 : 8);
                                 }
                                 else {
                                    // For .frepdb files the toggle stays visible, and both its
                                    // label and its initial state follow whether the header report
                                    // produced a warning.
                                    toggle.setText(importView.noWarning ? R.string.send_in_background : R.string.dialog_replaceaction_whole);
                                    toggle.setChecked(importView.noWarning);
                                 }
                              }
                              // These two views follow the same onlysimple rule as the .frep2
                              // toggle.
                              importView.findViewById(R.id.warningSendFrame).setVisibility(importView.showOptions ? 0 : 8);
                              importView.findViewById(R.id.tvWarnMsg).setVisibility(importView.showOptions ? 0 : 8);
                              // Called after every field above is set, so the view renders the
                              // final title, description and flags.
                              importView.refresh();
                              // The back key cancels the dialog, but setCanceledOnTouchOutside
                              // below stops a touch outside from closing it.
                              AlertDialog dialog = new AlertDialog.Builder(mainActivity, R.style.TransparentDialogs).setView(importView).setCancelable(true).create();
                              dialog.setOnCancelListener(new DialogCancelListener(4));
                              // The confirm listener gets the view, attachment, dialog and
                              // activity, so reading the toggle state and carrying out the import
                              // happen there once the user accepts.
                              DbActionClickListener confirmListener = new DbActionClickListener(importView, attachment, dialog, mainActivity, 1);
                              DialogCancelListener4 cancelListener = new DialogCancelListener4(dialog, 1);
                              importView.onConfirm = confirmListener;
                              importView.onCancel = cancelListener;
                              dialog.setCanceledOnTouchOutside(false);
                              dialog.show();
                           }

                           // Errors are posted to the activity handler rather than shown inline,
                           // so the message runs after this callback returns; an empty message is
                           // never posted.
                           if (errorMessage != null && errorMessage.length() > 0) {
                              PostRunnable postRunnable = new PostRunnable(3, mainActivity, errorMessage);
                              mainActivity.handler.post(postRunnable);
                           }
                        }
                     }
                  }
                  else {
                     mainActivity.showMessage(R.string.error_invalid_label_format);
                  }
               }
            }
            break;
         }
         default: {
            MainActivity mainActivity = this.activity;
            Uri uri = (Uri) object;
            if (uri == null) {
               return;
            }

            // The export works only while the list fragment is attached under this tag; otherwise
            // the Uri is ignored.
            Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("2131297156");
            if (fragment != null && fragment instanceof FingerListFragment) {
               FingerListFragment.FingerAdapter adapter = ((FingerListFragment) fragment).adapter;
               // Without an adapter the selection is passed on as null.
               ArrayList selected = adapter == null ? null : adapter.getSelected();
               NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService("notification");
               // The progress dialog is shown before the worker thread starts, so it is already
               // visible while the export runs.
               mainActivity.showProgress(mainActivity.getText(R.string.export_progress_title), mainActivity.getText(R.string.msg_please_wait));
               // The export runs on its own named thread so the callback returns at once; the
               // notification manager is handed over for the runnable's use.
               new Thread(null, new MainActivity.ExportRunnable(mainActivity, uri, selected, notificationManager), "Export").start();
            }
         }
      }
   }
}
