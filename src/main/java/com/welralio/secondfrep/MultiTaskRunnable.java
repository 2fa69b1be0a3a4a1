/*
 * Runs one of three blocking jobs chosen by kind, casting target and the three extras to that
 * kind's types. Kind 0 runs OCR over a DVEditMLOCR image, stores the best match in ocrResult or
 * touchedText, and posts ActionRunnable2 to the owner's handler. Kind 1 copies finger items, their
 * step groups and their images from a FrepArchive into the activity's session inside paired
 * transactions, then shows the outcome and posts PostRunnable. Any other kind starts a helper
 * server through su in root mode, starts the ActivityContext service and posts the caller's
 * callback. Shared flags such as ocrRunning, busy and waitingForServer mark work in progress.
 */
package com.welralio.secondfrep;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class MultiTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object extra1;
    public final Object extra2;
    public final Object extra3;

    public MultiTaskRunnable(Object target, Object extra1, Object extra2, Object extra3, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final DVEditMLOCR owner = (DVEditMLOCR) target;
                final DVEditMLOCR.OcrRequest localRequest = (DVEditMLOCR.OcrRequest) extra1;
                final Rect localScaledCropRect = (Rect) extra2;
                final Rect localTouchRect = (Rect) extra3;
                // ocrRunning stays true through recognition and result building. It is cleared
                // just before the touch pick and the handler post.
                owner.ocrRunning = true;
                final int mode = localRequest.engineType;
                // The helper is cached on the owner and reused only while its engine type matches
                // the request; a different engine gets a fresh OcrSearchHelper.
                if (owner.ocrHelper == null || owner.ocrHelper.engineType != mode) owner.ocrHelper = new OcrSearchHelper(mode);
                // Results from an earlier run are dropped, so findNearestBox and the match getters
                // see only this run's boxes.
                owner.ocrHelper.clearResults();
                final OcrSearchHelper helper = owner.ocrHelper;
                Bitmap localBitmap1 = owner.image.bitmap;
                // With a scale above 1 the image is upscaled before recognition: a 400x300 bitmap
                // at scale 2 becomes 800x600. At scale 1 or below the original bitmap is used. The
                // later box lookups take their width and height from this bitmap.
                final Bitmap localBitmap2 = (owner.image.scale > 1) ? Bitmap.createScaledBitmap(localBitmap1, localBitmap1.getWidth() * owner.image.scale, localBitmap1.getHeight() * owner.image.scale, true) : localBitmap1;
                // Request confidences are percentages, so 85 becomes 0.85.
                final float wordConfidence = localRequest.wordConfidence / 100.0F;
                final float charConfidence = localRequest.charConfidence / 100.0F;
                // Rotations 1 and 3 are swapped for the recognizer.
                int orientation = localRequest.rotation;
                if (orientation == 3) orientation = 1;
                else if (orientation == 1) orientation = 3;
                int margin;
                // The margin is a quarter of the crop's height for orientations 0 and 2, and a
                // quarter of its width otherwise. For example, a crop 120 high at orientation 0
                // gives 30. Whole-image requests, or requests with no crop, use 0.
                if (localScaledCropRect != null && !localRequest.wholeImage) {
                    if (orientation == 0 || orientation == 2) margin = localScaledCropRect.height();
                    else margin = localScaledCropRect.width();
                    margin /= 4;
                } else {
                    margin = 0;
                }
                int n;
                // Search mode needs search text with at least one non-space character; blank text
                // falls through to plain recognition.
                if (localRequest.searchText != null && localRequest.searchText.trim().length() > 0) {
                    n = helper.recognizeWithSearch(localBitmap2, orientation, localScaledCropRect, wordConfidence, charConfidence, localRequest.degree, margin, localRequest.searchText, localRequest.exceptText, localRequest.matchOption);
                    // A negative count means recognition failed. The toast is shown only while the
                    // owner is still open. The dialog cleared ocrResult when the search started.
                    if (n < 0) {
                        if (!owner.closed) {
                            owner.showToast(R.string.str_errocr);
                        }
                    } else {
                        // The box nearest nearPoint within the bitmap is chosen. A negative index
                        // leaves ocrResult untouched.
                        n = helper.findNearestBox(localRequest.nearPoint, localBitmap2.getWidth(), localBitmap2.getHeight(), localScaledCropRect);
                        if (n >= 0) {
                            final String text = helper.getMatchText(n);
                            final Rect rect = helper.getRect(n);
                            int confidence = 0;
                            // The confidence falls back to 0 when the list is absent or shorter
                            // than the index.
                            if (helper.confidences != null && n >= 0 && n < helper.confidences.size()) {
                                confidence = helper.confidences.get(n);
                            }
                            // The other boxes' rects, texts and confidences travel with the result
                            // as alternatives for the touch pick below.
                            ArrayList<Rect> excludeRects = helper.excludeRect(n);
                            ArrayList<String> excludetext = helper.excludeText(n);
                            ArrayList<Integer> excludeconfidence = helper.excludeConfidence(n);
                            owner.ocrResult = new DVEditMLOCR.OcrResult(text, rect, confidence, excludeRects, excludetext, excludeconfidence);
                        }
                    }
                } else {
                    n = helper.recognizeBitmap(localBitmap2, orientation, localScaledCropRect, wordConfidence, charConfidence, localRequest.degree, margin, localRequest.exceptText);
                    if (n < 0) {
                        if (!owner.closed) {
                            owner.showToast(R.string.str_errocr);
                        }
                        // Here a failure clears the result; a touch run starts with the earlier one.
                        owner.ocrResult = null;
                    } else {
                        n = helper.findNearestBox(localRequest.nearPoint, localBitmap2.getWidth(), localBitmap2.getHeight(), localScaledCropRect);
                        if (n >= 0) {
                            final String text = helper.getMatchText(n);
                            final Rect rect = helper.getRect(n);
                            int confidence = 0;
                            if (helper.confidences != null && n >= 0 && n < helper.confidences.size()) {
                                confidence = helper.confidences.get(n);
                            }
                            ArrayList<Rect> excludeRects = helper.excludeRect(n);
                            ArrayList<String> excludetext = helper.excludeText(n);
                            ArrayList<Integer> excludeconfidence = helper.excludeConfidence(n);
                            owner.ocrResult = new DVEditMLOCR.OcrResult(text, rect, confidence, excludeRects, excludetext, excludeconfidence);
                        }
                    }
                }
                // done is set after the result is stored, on success and on failure alike.
                localRequest.done = true;
                owner.ocrRunning = false;
                // Pick the recognized text closest to the touched rectangle.
                if (localTouchRect != null && owner.ocrResult != null) {
                    final DVEditMLOCR.OcrResult result = owner.ocrResult;
                    String str;
                    int best;
                    // The main match competes only if it has text and its rect overlaps the
                    // touched rect. Its score starts from the left-edge gap and folds in the top,
                    // right and bottom edges through RectDistance.distance. Otherwise best starts
                    // at Integer.MAX_VALUE, so any overlapping alternative with text wins.
                    if (result.text != null && result.text.length() > 0 && result.rect != null && Rect.intersects(localTouchRect, result.rect)) {
                        int dist = Math.abs(localTouchRect.left - result.rect.left);
                        dist = RectMath.RectDistance.distance(localTouchRect.top, result.rect.top, dist);
                        dist = RectMath.RectDistance.distance(localTouchRect.right, result.rect.right, dist);
                        dist = RectMath.RectDistance.distance(localTouchRect.bottom, result.rect.bottom, dist);
                        best = dist;
                        str = result.text;
                    } else {
                        str = "";
                        best = Integer.MAX_VALUE;
                    }
                    if (result.excludeTexts != null && result.excludeTexts.size() > 0 && result.excludeRects != null && result.excludeRects.size() > 0) {
                        // Each alternative's text is read at the same index as its rect. Only a
                        // strictly smaller score replaces the current pick, so on a tie the main
                        // match or the earlier alternative stays.
                        for (int i1 = 0; i1 < result.excludeRects.size(); ++i1) {
                            final Rect candidateRect = result.excludeRects.get(i1);
                            if (candidateRect != null && Rect.intersects(localTouchRect, candidateRect)) {
                                String candidate = result.excludeTexts.get(i1);
                                if (candidate != null && candidate.length() > 0) {
                                    int dist = Math.abs(localTouchRect.left - candidateRect.left);
                                    dist = RectMath.RectDistance.distance(localTouchRect.top, candidateRect.top, dist);
                                    dist = RectMath.RectDistance.distance(localTouchRect.right, candidateRect.right, dist);
                                    dist = RectMath.RectDistance.distance(localTouchRect.bottom, candidateRect.bottom, dist);
                                    if (dist < best) {
                                        best = dist;
                                        str = candidate;
                                    }
                                }
                            }
                        }
                    }
                    // touchedText keeps its earlier value when no text was picked. Once a touch
                    // rect was given, ocrResult is cleared either way.
                    if (str.length() > 0) {
                        owner.touchedText = str;
                    }
                    owner.ocrResult = null;
                }
                // The follow-up runs on the owner's handler and is skipped once the owner is
                // closed.
                if (!owner.closed)
                    owner.handler.post(new ActionRunnable2(owner, 0));
                return;
            }
            case 1: {
                final MainActivity activity = (MainActivity) target;
                final FrepArchive frepArchive = (FrepArchive) extra1;
                final ActionItem actionItem = (ActionItem) extra2;
                final ArrayList<ActionItem> items = (ArrayList<ActionItem>) extra3;
                // A null session, like a busy archive, ends the import before anything is written,
                // after the archive is cleaned up.
                final FrepSession frepSession = activity.getDatabase();
                // Give up when the archive is busy or no session is available.
                if (FrepArchive.writing || frepSession == null) {
                    frepArchive.cleanup();
                    activity.showMessage(R.string.import_db_busy);
                    return;
                }
                // Restore the calibration and touch settings stored in the archive.
                if (actionItem != null) {
                    final PrefsHolder holder = activity.prefsHolder;
                    final FrepSession frepSession3 = frepArchive.archiveSession;
                    final HashMap<String, String> importedKeyValues = frepArchive.prefValues;
                    activity.screenSize = DisplayUtil.getScreenSize(activity);
                    final ScreenCalibration screenCalibration = new ScreenCalibration(activity.screenSize, null);
                    if (!screenCalibration.loadFromDb(frepSession3)
                            || !screenCalibration.saveToDb(frepSession) || holder == null
                            || holder.prefs == null || importedKeyValues == null) {
                        frepArchive.cleanup();
                        activity.showMessage(R.string.import_calibration_failed);
                        return;
                    }
                    final SharedPreferences.Editor edit = holder.prefs.edit();
                    // calibdate must parse as a long. A non-numeric value is skipped and the
                    // stored value is kept.
                    if (importedKeyValues.containsKey("calibdate")) {
                        final String s = importedKeyValues.get("calibdate");
                        if (s != null && s.length() > 0) {
                            try {
                                edit.putLong("calibdate", Long.parseLong(s));
                            } catch (NumberFormatException ex) {}
                        }
                    }
                    ScreenCalibration.putIntIfPresent("version", importedKeyValues, edit);
                    ScreenCalibration.putIntIfPresent("touchrot", importedKeyValues, edit);
                    if (importedKeyValues.containsKey("touchextra")) {
                        final String touchExtra = importedKeyValues.get("touchextra");
                        if (touchExtra != null) {
                            edit.putString("touchextra", touchExtra);
                        }
                    }
                    if (importedKeyValues.containsKey("hasabsprs")) {
                        final String hasAbsPressure = importedKeyValues.get("hasabsprs");
                        if (hasAbsPressure != null && hasAbsPressure.length() > 0) {
                            // hasabsprs becomes true only for "1"; any other non-empty value
                            // writes false. An empty or absent value leaves the setting alone.
                            edit.putBoolean("hasabsprs", hasAbsPressure.equals("1"));
                        }
                    }
                    // commit writes synchronously, so these settings are stored before the item
                    // copy starts.
                    edit.commit();
                }
                // If the current session can't be opened, the import ends as busy and nothing is
                // copied.
                if (!frepSession.ensureOpen(500)) {
                    frepArchive.cleanup();
                    activity.showMessage(R.string.import_db_busy);
                    return;
                }
                boolean success = false;
                // Holding the session's monitor keeps other code that locks the same object
                // waiting until the whole copy and both transactions end.
                synchronized (frepSession) {
                    // Without a source nothing is copied and success stays false, so the failure
                    // message is shown.
                    if (frepArchive.source != null) {
                        final FrepSession frepSession2 = frepArchive.archiveSession;
                        if (frepSession2 == null || !frepSession2.ensureOpen(0)) {
                            frepArchive.cleanup();
                        } else {
                            final long currentTimeMillis = System.currentTimeMillis();
                            // Items to import; read from the archive when none were passed in.
                            final ArrayList<ActionItem> actionItems = new ArrayList<>();
                            // The passed list is copied into a new list, so the sort below leaves
                            // the caller's order alone.
                            if (items != null && items.size() > 0) {
                                actionItems.addAll(items);
                            } else {
                                final Cursor fingers = frepSession2.queryFingers();
                                if (fingers != null) {
                                    // Records that readRecord rejects are skipped, and the cursor
                                    // is closed after the loop.
                                    for (int int1 = fingers.getCount(), i1 = 0; i1 < int1; ++i1, fingers.moveToNext()) {
                                        final ActionItem tree = new ActionItem();
                                        if (frepSession2.fingerTable.readRecord(tree, fingers)) {
                                            actionItems.add(tree);
                                        }
                                    }
                                    fingers.close();
                                }
                            }
                            // Items are copied in RecordComparator order, and each new id enters
                            // actionItemIdMap as it is made. So the maps handed to remapImageIds
                            // for a later item already hold the ids of items copied before it.
                            Collections.sort(actionItems, new RecordComparator());
                            // These hold the old-to-new id maps for items and images, the new
                            // images whose base id must be fixed afterwards, and a group cache
                            // used to build macro groups.
                            final HashMap<Long, Long> actionItemIdMap = new HashMap<>();
                            final HashMap<Long, Long> appRefIdMap = new HashMap<>();
                            final ArrayList<Long> createdAppRefIds = new ArrayList<>();
                            final HashMap<Long, StrokeGroup> itemGroupIdMap = new HashMap<>();
                            // Each session runs one transaction. success starts true, and any
                            // failure or cancel below flips it, so nothing is committed.
                            frepSession.beginTransaction();
                            frepSession2.beginTransaction();
                            success = true;
                            // Copy each item with its group into the current session.
                            forEachItem: for (int size = actionItems.size(), j = 0; j < size; ++j) {
                                // Cancellation is checked before each item and counts as a
                                // failure.
                                if (frepArchive.cancelled) {
                                    success = false;
                                    break;
                                }
                                final ActionItem parentActionItem = actionItems.get(j);
                                // Items whose group can't be loaded from the archive are skipped
                                // without failing the import.
                                StrokeGroup topGroup = frepSession2.loadMemSequenceChecked(parentActionItem.fileId, false);
                                if (topGroup == null) {
                                    continue;
                                }
                                final ActionItem newActionItem = new ActionItem(0);
                                newActionItem.copyFrom(parentActionItem);
                                // A positive startPos is the archive id of an image row. It is
                                // replaced by the new id, or by -1 when the archive row can't be
                                // loaded.
                                if (newActionItem.startPos > 0L) {
                                    final Selections.AppRef appRef = new Selections.AppRef();
                                    long oldId;
                                    long newId;
                                    if (frepSession2.loadImageWithData(appRef, newActionItem.startPos)) {
                                        oldId = appRef.id;
                                        final Long mapped = appRefIdMap.get(oldId);
                                        // An image shared by several items is inserted only once.
                                        // Later items reuse the id already mapped.
                                        if (mapped != null && mapped > 0L) {
                                            newId = mapped;
                                        } else {
                                            newId = frepSession.saveImage(appRef, false);
                                            // New images that have a base are listed once each for
                                            // the base fix-up after the loop.
                                            if (appRef.hasBase() && appRef.baseId > 0L && !createdAppRefIds.contains(newId)) {
                                                createdAppRefIds.add(newId);
                                            }
                                        }
                                    } else {
                                        oldId = -1L;
                                        newId = -1L;
                                    }
                                    newActionItem.startPos = newId;
                                    // Only pairs where both ids are positive enter the map.
                                    if (oldId > 0L && newId > 0L) appRefIdMap.put(oldId, newId);
                                }
                                // Copied items always start unplayed and get a new id. A missing
                                // creation time becomes the import time.
                                newActionItem.count = 0;
                                long createdAt;
                                if (newActionItem.created <= 0L) createdAt = currentTimeMillis;
                                else createdAt = newActionItem.created;
                                newActionItem.fileId = frepSession.insertFinger(newActionItem.flags, 0, newActionItem.skip, newActionItem.repeat, newActionItem.attributes, newActionItem.name, newActionItem.className, newActionItem.packageName, newActionItem.intent, newActionItem.startPos, newActionItem.count, newActionItem.totalTime, newActionItem.color, createdAt, newActionItem.updated, newActionItem.lastUsed, newActionItem.gtrigger, newActionItem.tag, newActionItem.vars);
                                // A failed insert stops the whole import.
                                if (newActionItem.fileId <= 0L) {
                                    success = false;
                                    break forEachItem;
                                }
                                actionItemIdMap.put(parentActionItem.fileId, newActionItem.fileId);
                                // Macro-flow items copy their step list. Each entry loses its
                                // cursor id and has its ids remapped. The list is then saved,
                                // cached and rebuilt into a group stored under the new item id. On
                                // success the item is updated and the top-group copy below is
                                // skipped; any save failure stops the import.
                                if (parentActionItem.isMacroFlow()) {
                                    final ItemList itemList = frepSession2.loadFunctionSequence(parentActionItem.fileId, false);
                                    if (itemList != null) {
                                        itemList.groupId = newActionItem.fileId;
                                        for (int size3 = itemList.size(), k = 0; k < size3; ++k) {
                                            final AppEntry appEntry = (AppEntry) itemList.get(k);
                                            if (appEntry != null) {
                                                appEntry.cursorId = 0L;
                                                frepSession.remapImageIds(appEntry, frepSession2, actionItemIdMap, appRefIdMap, createdAppRefIds);
                                            }
                                        }
                                        if (frepSession.saveFunctionSequence(itemList) > 0) {
                                            frepSession.refreshCache(itemGroupIdMap, itemList);
                                            final StrokeGroup listGroup = itemList.buildGroup(itemGroupIdMap);
                                            if (frepSession.saveMemSequence(newActionItem.fileId, listGroup) > 0) {
                                                ActionItem.fillFromGroup(newActionItem, listGroup, frepSession, true);
                                                frepSession.updateFinger(newActionItem);
                                                continue;
                                            }
                                        }
                                        success = false;
                                        break forEachItem;
                                    }
                                    // No item list in the archive: the list flag is cleared and the
                                    // top group below is copied as the macro's steps.
                                    newActionItem.flags &= ~0x100000;
                                }
                                // The copied group is attached to the new item id before its image
                                // and item ids are remapped.
                                topGroup.cursorId = newActionItem.fileId;
                                frepSession.remapImageIds(topGroup, frepSession2, actionItemIdMap, appRefIdMap, createdAppRefIds);
                                // The recordings and controls of the steps are stored first, so the
                                // steps point at their new rows.
                                if (!frepSession.saveSequenceItems(topGroup) || frepSession.insertMemSequence(topGroup) <= 0) {
                                    success = false;
                                    break forEachItem;
                                }
                                ActionItem.fillFromGroup(newActionItem, topGroup, frepSession, true);
                                frepSession.updateFinger(newActionItem);
                            }
                            // Point the base ids of newly created images at their new ids.
                            for (final Long createdId : createdAppRefIds) {
                                if (createdId == null) continue;
                                final Selections.AppRef appRef2 = new Selections.AppRef();
                                if (!frepSession.loadImageRow(appRef2, createdId) || !appRef2.hasBase()) continue;
                                final long callerId = appRef2.baseId;
                                final Long mappedCaller = appRefIdMap.get(callerId);
                                if (mappedCaller == null || mappedCaller <= 0L || callerId == mappedCaller) continue;
                                frepSession.database.execSQL("UPDATE memimg SET i_base=? WHERE _id=?", new Object[]{mappedCaller, createdId});
                            }
                            // The archive session commits before the current one, and both
                            // transactions are always ended. The archive session is then closed.
                            if (success) {
                                frepSession2.commitTransaction();
                                frepSession.commitTransaction();
                            }
                            frepSession2.endTransaction();
                            frepSession.endTransaction();
                            frepSession2.endOperation();
                            frepSession2.close();
                            frepArchive.cleanup();
                        }
                    }
                }
                // endOperation on the current session runs on every path past the open check,
                // including when nothing was copied.
                frepSession.endOperation();
                activity.showMessage(success ? R.string.str_impsucc : R.string.str_impfail);
                // The follow-up is posted on every outcome and carries the item passed in, which
                // may be null.
                activity.handler.post(new PostRunnable(4, activity, actionItem));
                return;
            }
            default: {
                final DeviceManager manager = (DeviceManager) target;
                final MainActivity activity = (MainActivity) extra1;
                final Handler handler = (Handler) extra2;
                final Runnable callback = (MainActivity.TaskCallback) extra3;
                // busy stays true for the whole job, including the wait for the server.
                manager.busy = true;
                boolean startService = true;
                // The su command is run only in root mode and only when no server is found.
                // prepare's watcher clears waitingForServer once the new server answers.
                if (DeviceManager.isRootMode() && DeviceManager.findServer(false) == null) {
                    manager.waitingForServer = true;
                    DeviceManager.prepare(activity);
                    // Two shell lines run through su. The first sets the PROJECT_MEDIA app-op to
                    // allow or default, following Settings2.SystemSettings.rootPermission. The
                    // second runs the StrServ class with app_process, using this app's APK as the
                    // classpath, discarding its output and appending commandSuffix.
                    ShellRunner.run("su", new String[]{"cmd appops set " + activity.getPackageName() + " PROJECT_MEDIA " + (Settings2.SystemSettings.rootPermission ? "allow" : "default"), "export CLASSPATH=" + activity.getApplicationInfo().sourceDir + " && app_process /system/bin " + activity.getPackageName() + ".StrServ >/dev/null" + manager.commandSuffix});
                    // Wait up to 8 seconds for the flag to clear; the service is started only then.
                    startService = false;
                    // The loop polls every 300 ms until 8000 ms pass, about 27 checks. An
                    // interrupt ends the wait with startService still false.
                    final long deadline = System.currentTimeMillis() + 8000L;
                    try {
                        do {
                            Thread.sleep(300L);
                            if (!manager.waitingForServer) {
                                startService = true;
                                break;
                            }
                        } while (System.currentTimeMillis() < deadline);
                    } catch (InterruptedException ex3) {}
                }
                // The service starts only if it is not already running and overlay permission is
                // granted. On O and later, startForegroundService is used instead of startService.
                if (startService && !DeviceManager.isServiceRunning(activity) && Settings.canDrawOverlays(activity)) {
                    final Intent intent = new Intent(activity, ActivityContext.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                }
                // The callback is posted whether or not the service started.
                if (handler != null && callback != null) {
                    handler.post(callback);
                }
                manager.busy = false;
            }
        }
    }
}
