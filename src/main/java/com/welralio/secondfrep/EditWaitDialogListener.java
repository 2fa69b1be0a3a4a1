/*
 * Applies a wait value entered in a DVEditWait view to the selected items when the dialog's button
 * is clicked. Kind 1 changes wait rows; any other kind changes action timeouts. Both branches set
 * the host's canDismiss latch, commit the view's input, dismiss the dialog and read the range,
 * value and alignment mode before touching items. Only actions whose timeout falls in that range
 * are changed, each through SegmentUtils.applyResizeMode. In the wait branch, items with child
 * rows get a rebuilt entry inserted after the original, and the rest are edited directly. Each
 * branch ends with a done or none message and, after a change, a rebuild of the host's list and
 * layout.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import android.view.View;

public final class EditWaitDialogListener implements android.content.DialogInterface.OnClickListener {
    /**
     * Any value other than 1 runs the timeout branch in onClick.
     */
    public final int kind;
    public final SecondFrepFragment host;
    public final DVEditWait editView;
    public final java.util.ArrayList items;

    public EditWaitDialogListener(SecondFrepFragment host, DVEditWait view,
                           ArrayList items, int mode) {
        this.kind = mode;
        this.host = host;
        this.editView = view;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        switch (this.kind) {
        default:
            if (!host.canDismiss) {
                host.canDismiss = true;
                DVEditWait dialogView = editView;
                // The view's input is committed before any of its getters are read, and the dialog
                // is dismissed before any item is changed.
                dialogView.commitInput();
                host.dialog.dismiss();
                int rangeMin = dialogView.getRangeMin();
                int rangeMax = dialogView.getRangeMax();
                boolean allowTimed = true;
                // Marked items are skipped only when the target type is nonzero and the
                // include-marked checkbox exists, is visible and is unchecked; otherwise marked
                // items are processed too.
                if (dialogView.targetType != 0 && dialogView.includeMarkedCheck != null && dialogView.includeMarkedCheck.getVisibility() == View.VISIBLE && !dialogView.includeMarkedCheck.isChecked()) {
                    allowTimed = false;
                }
                int newValue = dialogView.getMilliValue();
                int alignMode = dialogView.getMode();
                int changed = 0;
                for (AppEntry item : (ArrayList<AppEntry>) items) {
                    if (item != null && !item.isFlagged() && !item.isDisabled() && item.action != null &&
                            (allowTimed || !item.isMarked())) {
                        ControlTable.Control action = item.action;
                        // Only action types 1, 2 and 3 are handled here. changed counts every
                        // in-range action, even one whose resized value comes back the same;
                        // modified and reset are applied only when the timeout really differs.
                        boolean isTimedAction = action.type == 1 || action.type == 2 || action.type == 3;
                        if (isTimedAction && SegmentUtils.isInRange(action.timeout, rangeMin, rangeMax)) {
                            int resizeValue = SegmentUtils.applyResizeMode(action.timeout, newValue, alignMode);
                            if (resizeValue != action.timeout) {
                                action.timeout = resizeValue;
                                action.modified = true;
                                item.reset();
                            }
                            changed++;
                        }
                    }
                }
                if (changed <= 0) {
                    // getMainActivity is called here without a null check, unlike in the
                    // coordinates listener.
                    host.getMainActivity().showMessage(R.string.timeouts_none, 0, 0);
                } else {
                    host.rebuildList(false, false, false);
                    host.rebuildLayout(null, false);
                    host.getMainActivity().showMessage(R.string.timeouts_done, 0, 0);
                }
                host.dialog = null;
            }
            return;
        case 1:
            if (!host.canDismiss) {
                host.canDismiss = true;
                DVEditWait waitView = editView;
                waitView.commitInput();
                host.dialog.dismiss();
                int minValue = waitView.getRangeMin();
                int maxValue = waitView.getRangeMax();
                // targetType 2 turns off direct edits and targetType 3 turns off child-row
                // rebuilding; any other type keeps both, so the outer if skips the loop only for
                // neither.
                boolean directKey = waitView.targetType != 2;
                boolean ocrPath = waitView.targetType != 3;
                boolean allowTimed = true;
                if (waitView.targetType != 0 && waitView.includeMarkedCheck != null && waitView.includeMarkedCheck.getVisibility() == View.VISIBLE && !waitView.includeMarkedCheck.isChecked()) {
                    allowTimed = false;
                }
                int newValue = waitView.getMilliValue();
                int alignMode = waitView.getMode();
                int changed = 0;
                if (ocrPath || directKey) {
                    ArrayList items = this.items;
                    // Items are sorted and walked from last to first, the same order the
                    // coordinate editor uses for its inserts.
                    Collections.sort(items);
                    for (int idx = items.size() - 1; idx >= 0; idx--) {
                        AppEntry item = (AppEntry) items.get(idx);
                        if (item != null && !item.isFlagged() && !item.isDisabled() && item.action != null &&
                                (allowTimed || !item.isMarked())) {
                            boolean itemChanged = false;
                            // If isRangeValid rejects the value and mode, the item is neither
                            // edited nor reset and does not count.
                            if (SegmentUtils.isRangeValid(newValue, alignMode) && !item.isFlagged()) {
                                boolean subChanged = false;
                                // The mark is read before the original is marked below, so the new
                                // entry can inherit the original's earlier mark state.
                                boolean wasMarked = item.isMarked();
                                boolean hasOcrChildren = item.hasActiveChild();
                                if (hasOcrChildren && ocrPath) {
                                    // Both flags stay true only if every row that has extraInfo
                                    // carries buf or abuf respectively; the first nonempty devIds
                                    // array is kept for recompression.
                                    boolean foundReplay = true;
                                    boolean foundPicture = true;
                                    byte[] devIds = null;
                                    ArrayList children = item.rows;
                                    Iterator childIter = children.iterator();
                                    while (childIter.hasNext()) {
                                        SearchEntry child = (SearchEntry) childIter.next();
                                        if (child == null) continue;
                                        RecordTable.IdRange info = child.extraInfo;
                                        if (info == null) continue;
                                        if (info.buf == null) foundReplay = false;
                                        if (info.abuf == null) foundPicture = false;
                                        if (devIds == null && info.devIds != null && info.devIds.length > 0) {
                                            devIds = info.devIds;
                                        }
                                    }
                                    GroupMatcher mapper = null;
                                    if (foundReplay) {
                                        mapper = host.getHelper();
                                        if (mapper == null) foundReplay = false;
                                    }
                                    if (foundReplay) {
                                        ConvertTask converter = null;
                                        if (mapper != null && devIds != null) {
                                            converter = new ConvertTask(new ConvertTask.PayloadSource(mapper.decodeItems(devIds), host.getSelectionState()));
                                        }
                                        ArrayList ranges = StrokeReplayer.buildTimeRanges(children, mapper);
                                        if (children.size() > 0 && ranges != null && ranges.size() > 0) {
                                            // findMatchingIndices selects the rows whose timing
                                            // lies in min..max, and shiftSegments builds a new row
                                            // list with those timings changed by the value and
                                            // mode. The new entry's own type 0 action is also
                                            // resized if it is in range.
                                            ArrayList timedActionIds = SegmentUtils.findMatchingIndices(children, ranges, minValue, maxValue);
                                            if (timedActionIds != null && timedActionIds.size() > 0) {
                                                ArrayList shifted = SegmentUtils.shiftSegments(children, ranges, timedActionIds, newValue, alignMode);
                                                if (converter != null) {
                                                    ReplayBuilder.applyCompressedData(shifted, converter);
                                                }
                                                if (shifted != null) {
                                                    AppEntry newItem = AppEntry.createFromRows(item.title, shifted);
                                                    ControlTable.Control childAction = newItem.action;
                                                    if (childAction != null && childAction.type == 0 &&
                                                            SegmentUtils.isInRange(childAction.timeout, minValue, maxValue)) {
                                                        childAction.timeout = SegmentUtils.applyResizeMode(childAction.timeout, newValue, alignMode);
                                                        newItem.reset();
                                                    }
                                                    // After a successful insert behind the original, the
                                                    // original is marked and unlocked and stays in the
                                                    // list, while the new entry takes its start position
                                                    // and earlier mark. subChanged is set even when the
                                                    // insert returns null.
                                                    if (host.insertSingle(item.orderKey + 1, newItem) != null) {
                                                        newItem.startRow = item.startRow;
                                                        newItem.startPage = item.startPage;
                                                        item.setMarked(true);
                                                        item.setLocked(false);
                                                        newItem.setMarked(wasMarked);
                                                        newItem.setLocked(false);
                                                    }
                                                    subChanged = true;
                                                }
                                            }
                                        }
                                        // If no rows were shifted, the item's own type 0 timeout
                                        // is resized in place when it is in range.
                                        if (!subChanged) {
                                            ControlTable.Control parentAction = item.action;
                                            if (parentAction != null && parentAction.type == 0 &&
                                                    SegmentUtils.isInRange(parentAction.timeout, minValue, maxValue)) {
                                                parentAction.timeout = SegmentUtils.applyResizeMode(parentAction.timeout, newValue, alignMode);
                                                subChanged = true;
                                            }
                                        }
                                    } else if (foundPicture) {
                                        // Picture-only data builds ranges with no display size and
                                        // uses rebuildSegments without a recompression step; here
                                        // the new entry is reset whether or not its timeout
                                        // changed.
                                        ArrayList ranges = StrokeReplayer.buildRanges(children, null);
                                        if (children.size() > 0 && ranges != null && ranges.size() > 0) {
                                            ArrayList timedActionIds = SegmentUtils.findMatchingIndices(children, ranges, minValue, maxValue);
                                            if (timedActionIds != null && timedActionIds.size() > 0) {
                                                ArrayList shifted = SegmentUtils.rebuildSegments(children, ranges, timedActionIds, newValue, alignMode);
                                                if (shifted != null) {
                                                    AppEntry newItem = AppEntry.createFromRows(item.title, shifted);
                                                    ControlTable.Control childAction = newItem.action;
                                                    if (childAction != null && childAction.type == 0 &&
                                                            SegmentUtils.isInRange(childAction.timeout, minValue, maxValue)) {
                                                        childAction.timeout = SegmentUtils.applyResizeMode(childAction.timeout, newValue, alignMode);
                                                    }
                                                    newItem.reset();
                                                    if (host.insertSingle(item.orderKey + 1, newItem) != null) {
                                                        newItem.startRow = item.startRow;
                                                        newItem.startPage = item.startPage;
                                                        item.setMarked(true);
                                                        item.setLocked(false);
                                                        newItem.setMarked(wasMarked);
                                                        newItem.setLocked(false);
                                                    }
                                                    subChanged = true;
                                                }
                                            }
                                        }
                                        if (!subChanged) {
                                            ControlTable.Control parentAction = item.action;
                                            if (parentAction != null && parentAction.type == 0 &&
                                                    SegmentUtils.isInRange(parentAction.timeout, minValue, maxValue)) {
                                                parentAction.timeout = SegmentUtils.applyResizeMode(parentAction.timeout, newValue, alignMode);
                                                subChanged = true;
                                            }
                                        }
                                    } else {
                                        // Neither replay nor picture data: the item is left untouched
                                        continue;
                                    }
                                    // The continue above skips this item's reset and its count.
                                    itemChanged = subChanged;
                                }
                                // Items without child rows are edited directly: a type 0 timeout
                                // in range is resized, and so are types 12 and 7.
                                if (directKey && !hasOcrChildren) {
                                    ControlTable.Control action = item.action;
                                    if (action != null) {
                                        if (action.type == 0 && SegmentUtils.isInRange(action.timeout, minValue, maxValue)) {
                                            action.timeout = SegmentUtils.applyResizeMode(action.timeout, newValue, alignMode);
                                            itemChanged = true;
                                        } else if ((action.type == 12 || action.type == 7) &&
                                                SegmentUtils.isInRange(action.timeout, minValue, maxValue)) {
                                            ControlTable.Control directAction = action;
                                            directAction.timeout = SegmentUtils.applyResizeMode(directAction.timeout, newValue, alignMode);
                                            // Type 7 results are raised to at least 200, e.g. a
                                            // resize to 120 stores 200, while 250 is kept.
                                            if (directAction.type == 7 && directAction.timeout < 200) {
                                                directAction.timeout = 200;
                                            }
                                            itemChanged = true;
                                        }
                                    }
                                }
                                // Every item that passes isRangeValid is reset, changed or not.
                                item.reset();
                            }
                            if (itemChanged) changed++;
                        }
                    }
                }
                // The message reflects how many items changed; the list is rebuilt only if there
                // is at least one.
                if (changed <= 0) {
                    host.getMainActivity().showMessage(R.string.waits_none, 0, 0);
                } else {
                    host.rebuildList(false, false, false);
                    host.rebuildLayout(null, false);
                    host.getMainActivity().showMessage(R.string.waits_done, 0, 0);
                }
                host.dialog = null;
            }
            return;
        }
    }
}
