/*
 * Confirms the rotate-image dialog for a storage entry, and either applies that one image or
 * starts a test run over a list of entries. Like RotateImageClickListener, it acts once per dialog
 * and saves any changed settings. It then loads the entry's thumbnail and rotates it by the picked
 * rotation. Outside test mode, the rotated bitmap is applied to the fragment with an ImageInfo for
 * the entry. In test mode, an ImageInfo is built for each entry and a DVImageTestView is shown in
 * a new dialog. The fragment's ImageTestTask then runs on its own thread and reports through a
 * TestResultCallback tied to a Handler made on the click's thread.
 */
package com.welralio.secondfrep;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public final class TestRunClickListener implements View.OnClickListener {
    public final ActionMenuFragment owner;
    public final DVRotateImageFile file;
    public final StorageEntry entry;
    /**
     * False applies the single entry's image; true starts a test run over entries.
     */
    public final boolean testRun;
    /**
     * prefs, index and size feed DVRotateImageFile.getSavedRotation for the orientation the user
     * did not pick.
     */
    public final SharedPreferences prefs;
    public final int index;
    public final Point size;
    /**
     * Entries to test; null items are skipped.
     */
    public final ArrayList entries;
    /**
     * In test mode this must be a DVChooser, because its target control supplies the test
     * settings.
     */
    public final View anchor;

    public TestRunClickListener(
            ActionMenuFragment owner, DVRotateImageFile file,
            StorageEntry entry, boolean testRun,
            SharedPreferences prefs, int index,
            Point size, ArrayList entries, View anchor
    ) {
        this.owner = owner;
        this.file = file;
        this.entry = entry;
        this.testRun = testRun;
        this.prefs = prefs;
        this.index = index;
        this.size = size;
        this.entries = entries;
        this.anchor = anchor;
    }

    @Override
    public final void onClick(View view) {
        ActionMenuFragment owner = this.owner;
        DVRotateImageFile file = this.file;

        // Only the first click on this dialog is handled.
        if (file.clickHandled) {
            return;
        } else {
            file.clickHandled = true;

            if (file.isAltChanged()) {
                AppSettings.setAltFlag(file.isAltChecked());
            }

            Selections.AppRef appRef = file.getSelectedApp();

            if (file.isModeChanged()) {
                AppSettings.setModeFlag(appRef != null);
            }

            StorageEntry entry = this.entry;
            Context context = owner.getContext();
            Bitmap bitmap = StorageEntry.loadThumbnail(context, entry, 0, 0);

            // If the thumbnail fails to load, a warning is shown and the file is marked
            // unprocessed. The dialog is not dismissed and no image is applied.
            if (bitmap == null) {
                owner.showSnackbar(file, R.string.image_load_failed, R.color.warn1);
                file.setProcessed(false);
            } else {
                boolean landscape;
                // A square bitmap counts as portrait.
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    landscape = true;
                } else {
                    landscape = false;
                }
                int resultRotation = file.getResultRotation();

                Bitmap rotatedBitmap;
                // Rotation 0 reuses the loaded bitmap; other values are converted with
                // rotationToDegrees and applied with rotateBitmap.
                if (resultRotation != 0) {
                    rotatedBitmap = FileUtils.rotateBitmap(bitmap, FileUtils.rotationToDegrees(resultRotation));
                } else {
                    rotatedBitmap = bitmap;
                }

                // The dialog is dismissed before anything is applied or tested.
                owner.dismissRotateDialog();
                View anchor = this.anchor;
                DecodedImage decodedImage = null;
                if (!testRun) {
                    if (appRef != null) {
                        if (rotatedBitmap != null) {
                            decodedImage = new DecodedImage(rotatedBitmap);
                        }
                        // File entries are identified by their full path and others by "##" plus
                        // their secondary value. The picked rotation is stored with the record.
                        owner.applyImageWithApp(anchor, decodedImage, appRef,
                                new PageModel.ImageInfo(-1, entry.getDisplayName(), 0,
                                        -1L, entry.isFile() ? entry.getFullPath() : "##" + entry.secondary, resultRotation));
                    } else {
                        if (rotatedBitmap != null) {
                            decodedImage = new DecodedImage(rotatedBitmap);
                        }
                        owner.applyImage(anchor, decodedImage,
                                new PageModel.ImageInfo(-1, entry.getDisplayName(), 0,
                                        -1L, entry.isFile() ? entry.getFullPath() : "##" + entry.secondary, resultRotation));
                    }

                    // The second dialog is cancelled once the image has been applied.
                    Dialog secondDialog = owner.secondDialog;
                    if (secondDialog != null) {
                        secondDialog.cancel();
                    }
                } else {
                    // The picked rotation applies to the image's own orientation; the other one comes from the preferences
                    int portraitRotation = -1;
                    // Example: an 600x800 thumbnail with rotation 1 gives portraitRotation 1 and
                    // resultRotation -1, so landscapeRotation comes from the preferences. An
                    // 800x600 thumbnail keeps 1 for landscape and looks up portrait instead.
                    if (!landscape) {
                        portraitRotation = resultRotation;
                        resultRotation = -1;
                    }

                    int landscapeRotation;
                    if (resultRotation < 0) {
                        // The last argument tells whether the stored size is wider than tall. The
                        // portrait lookup below passes whether it is taller than wide, so a square
                        // size passes false to both.
                        landscapeRotation = DVRotateImageFile.getSavedRotation(
                                this.prefs, this.index, this.size.x > this.size.y);
                    } else {
                        landscapeRotation = resultRotation;
                    }

                    if (portraitRotation < 0) {
                        portraitRotation = DVRotateImageFile.getSavedRotation(
                                this.prefs, this.index, this.size.x < this.size.y);
                    }

                    ArrayList records = new ArrayList();
                    for (StorageEntry item : (ArrayList<StorageEntry>) this.entries) {
                        if (item == null) {
                            continue;
                        }
                        // Each record is created with rotation 4 and shares the same portrait and
                        // landscape rotations. The path uses the same file or "##" rule as a
                        // single apply.
                        PageModel.ImageInfo record = new PageModel.ImageInfo(-1, item.getDisplayName(), 0, -1L, item.isFile() ? item.getFullPath() : "##" + item.secondary, 4);
                        record.portraitRotation = portraitRotation;
                        record.landscapeRotation = landscapeRotation;
                        records.add(record);
                    }

                    // The second dialog is cancelled before the empty check, so it closes even
                    // when nothing gets tested.
                    Dialog secondDialog = owner.secondDialog;
                    if (secondDialog != null) {
                        secondDialog.cancel();
                    }

                    // With no usable entries a warning is shown and no test starts.
                    if (records.size() <= 0) {
                        MainActivity mainActivity = owner.getMainActivity();
                        if (mainActivity != null) {
                            mainActivity.showMessage(R.string.test_no_pictures, 0, R.color.warn1);
                        }

                        return;
                    }

                    // prepareImageTest runs before the open-dialog and running-task checks, so it
                    // happens even when those checks end the click.
                    owner.prepareImageTest();
                    UnitEditorView editorView = owner.editorView;
                    // The test's app comes from the current editor's selection, not from the
                    // dialog; editors of other types give null.
                    if (editorView instanceof UnitEditorImageView) {
                        appRef = ((UnitEditorImageView) editorView).selectedApp;
                    } else if (editorView instanceof UnitEditorVarOCRView) {
                        appRef = ((UnitEditorVarOCRView) editorView).selectedApp;
                    } else if (editorView instanceof UnitEditorMLOCRView) {
                        appRef = ((UnitEditorMLOCRView) editorView).selectedApp;
                    } else {
                        appRef = null;
                    }

                    String parentPath = entry.getParentPath();

                    // A ClassCastException is thrown here if the anchor is not a DVChooser.
                    DVChooser chooser = (DVChooser)anchor;
                    ControlTable.Control data = chooser.getTargetControl();

                    Dialog activeDialog = owner.activeDialog;
                    // Only one test runs at a time: an open dialog or a running task ends the
                    // click silently.
                    if (activeDialog != null && activeDialog.isShowing()) {
                        return;
                    }

                    DVImageTestView.ImageTestTask task = owner.testTask;
                    if (task != null && task.running) {
                        return;
                    }

                    int isM = data.type;

                    boolean printText;
                    boolean tts;
                    // Type 20 sets printText and type 22 sets tts. Any other type leaves both
                    // false, which gives an image test.
                    if (isM == 20) {
                        printText = true;
                    } else {
                        printText = false;
                    }

                    if (isM == 22) {
                        tts = true;
                    } else {
                        tts = false;
                    }

                    Handler handler = new Handler();
                    int controlValue;
                    // For tts, toIndex goes in the low byte and reservedInt in the byte above; for
                    // example, toIndex 30 and reservedInt 2 give 30 | 512 = 542.
                    if (tts) {
                        isM = data.reservedInt;
                        controlValue = data.toIndex;
                        controlValue = controlValue & 255 | (isM & 255) << 8;
                    } else {
                        controlValue = data.flag;
                        // Image tests keep only bits 4–6 of the flag (mask 112), so flag 127
                        // becomes 112; printText keeps the whole flag.
                        if (!printText) {
                            controlValue &= 112;
                        }
                    }

                    // number is the control's fromIndex; it goes to the cancel listeners together
                    // with controlValue.
                    int number = data.fromIndex;
                    // The new task replaces the fragment's testTask before prepare, so it stays
                    // referenced even if prepare fails.
                    task = new DVImageTestView.ImageTestTask();
                    owner.testTask = task;
                    String title = owner.getString(printText ? R.string.test_title_text : R.string.test_title_image);
                    FrepSession session = owner.getSession();
                    Context ctx = owner.getContext();
                    MainActivity objMainAc = owner.getMainActivity();

                    // The recognizer is taken from MainActivity when one exists; otherwise null is
                    // passed.
                    if (!task.prepare(title, session, appRef, data, ctx, objMainAc != null ? objMainAc.recognizer : null)) {
                        Toast.makeText(owner.getContext(), R.string.test_prepare_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        // Only tts runs copy the packed values into the task's overrides, which
                        // ResultMenuClickListener later unpacks for its menu.
                        if (tts) {
                            DVImageTestView.ImageTestTask current = owner.testTask;
                            current.flagOverride = controlValue;
                            current.paramOverride = number;
                        }

                        DVImageTestView testView = (DVImageTestView) LayoutInflater.from(ctx).inflate(R.layout.dv_image_test, null);

                        if (printText || tts) {
                            MainActivity activity = owner.getMainActivity();
                            int index;
                            if (activity == null) {
                                index = 0;
                            } else {
                                index = activity.rotation;
                            }

                            int reservedValue = data.reservedInt;
                            // The screen rotation is kept within 0–3: a negative value becomes 0
                            // and values above 3 wrap, so 5 becomes 1.
                            testView.screenRotation = index;
                            int rotation = testView.screenRotation;
                            if (rotation < 0) {
                                testView.screenRotation = 0;
                            } else {
                                if (rotation > 3) {
                                    testView.screenRotation = rotation % 4;
                                }
                            }

                            testView.reservedValue = reservedValue;
                        }

                        // testMode is 2 for tts, 1 for printText and 0 for image tests.
                        testView.testMode = tts ? 2 : printText ? 1 : 0;
                        TextView titleView = testView.findViewById(R.id.test_title);

                        if (titleView != null) {
                            // The entry's parent path titles the dialog, with a fixed image-test
                            // title as the fallback.
                            if (parentPath != null) {
                                titleView.setText(parentPath);
                            } else {
                                titleView.setText(R.string.test_title_image);
                            }
                        }

                        // The view and the task share the same records list.
                        testView.pageRecords.addAll(records);
                        testView.setListener(new ActionMenuFragment.SelectionListener(owner, printText, tts, data));

                        DVImageTestView.ImageTestTask runningTask = owner.testTask;
                        // The Handler belongs to the thread running this click, so the callback
                        // can hand results back to it while the task runs on another thread.
                        ActionMenuFragment.TestResultCallback callback = new ActionMenuFragment.TestResultCallback(owner, testView, handler);
                        runningTask.pages = records;
                        runningTask.resultCallback = callback;

                        View hiddenView = testView.findViewById(R.id.test_hint);
                        if (hiddenView != null) {
                            hiddenView.setVisibility(View.GONE);
                        }

                        owner.testTask.reset();
                        // The task is reset before it is given to the "TESTRUN" thread. The dialog
                        // wraps the test view at content size in both directions (-2 is
                        // WRAP_CONTENT).
                        Thread thread = new Thread(owner.testTask, "TESTRUN");
                        (owner.activeDialog = new Dialog(owner.getMainActivity(), R.style.AlertDialogTheme))
                                .setContentView(testView, new LinearLayout.LayoutParams(-2, -2));
                        owner.activeDialog.setCancelable(true);
                        owner.activeDialog.setCanceledOnTouchOutside(true);
                        // Cancelling by back or by an outside touch calls the listener in mode 2
                        // with the packed value and fromIndex.
                        owner.activeDialog.setOnCancelListener(new TestDialogCancelListener(owner, controlValue, number, 2));
                        owner.setupDialogWindow(owner.activeDialog);
                        // Back handling is disabled on the fragment while the test dialog is up.
                        owner.allowBack = false;
                        // When retainTestView is set, the view and a mode 3 cancel listener are
                        // stored on the fragment for later use.
                        if (AppSettings.retainTestView) {
                            TestDialogCancelListener cancelListener = new TestDialogCancelListener(owner, controlValue, number, 3);
                            owner.pendingTestView = testView;
                            owner.pendingCancelListener = cancelListener;
                        }

                        // The dialog is shown before the thread starts, so the test view is on
                        // screen when the task begins.
                        owner.activeDialog.show();
                        thread.start();
                    }
                }
            }
        }
    }
}
