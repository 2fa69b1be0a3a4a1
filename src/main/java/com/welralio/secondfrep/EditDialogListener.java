/*
 * Handles the confirm button of two dialogs with one listener, choosing the branch from the
 * constructor that was used. Kind 0 creates a subfolder under the host fragment's current entry,
 * using the typed name. Kind 1 applies the scale and offset from a coordinate editor to the
 * selected items: it saves the editor settings to preferences, then rewrites image-test rectangles
 * in place or rebuilds segment items as new entries. Both branches test and set the host's
 * canDismiss flag first, so a repeated click does nothing. Both end by reporting through the main
 * activity and, when anything changed, rebuilding the host's list and layout.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;

public final class EditDialogListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick: 0 from the folder constructor, 1 from the coordinates
     * constructor; any other value would fall into the default branch, which is the folder path.
     */
    public final int kind;
    public final SecondFrepFragment host;
    public final View view;
    public final ArrayList items;
    /**
     * Holds the CheckBox for kind 0 and the fallback display size Point for kind 1; onClick casts
     * it by kind, so it has to match the constructor used.
     */
    public final Object extra;

    public EditDialogListener(SecondFrepFragment host, EditText editText,
                       ArrayList items, CheckBox checkBox) {
        this.kind = 0;
        this.host = host;
        this.view = editText;
        this.items = items;
        this.extra = checkBox;
    }

    public EditDialogListener(SecondFrepFragment host, DVEditCoords coordsView,
                       Point displaySize, ArrayList items) {
        this.kind = 1;
        this.host = host;
        this.view = coordsView;
        this.extra = displaySize;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        switch (this.kind) {
        default:
            // canDismiss is shared with the host and works as a one-shot latch: once set, later
            // clicks on the same dialog return at once.
            if (!host.canDismiss) {
                MainActivity main = host.getMainActivity();
                // With no activity nothing happens, and the latch stays unset so a later click can
                // still run.
                if (main != null) {
                    host.canDismiss = true;
                    ActionItem parent = host.getCurrentEntry();
                    FrepSession session = main.getDatabase();
                    EditText nameInput = (EditText) view;
                    ArrayList items = this.items;
                    ActionItem folder = host.createSubFolder(parent, session, nameInput.getText().toString(), items);
                    // A folder counts as created only if it exists and has a positive fileId;
                    // otherwise there is no message and no refresh.
                    if (folder != null && folder.fileId > 0L) {
                        main.showMessage(host.getString(R.string.sff_folder_created) + " " + nameInput.getText(), 0, 0);
                        // The folder is also added as an item in a parent that is present and not
                        // hidden; either way it is queued in changedItems before the pending work
                        // is flushed and the views refresh.
                        if (parent != null && !parent.isHidden()) {
                            host.createItem(parent, folder, items, (CheckBox) extra);
                        }
                        main.changedItems.add(folder);
                        host.flushPending();
                        main.refreshViews();
                    }
                }
            }
            return;
        case 1:
            if (host.canDismiss) {
                return;
            }
            host.canDismiss = true;
            DVEditCoords coords = (DVEditCoords) view;
            // Settings persist only when the editor has both preferences and a key; each value
            // goes under the key plus a suffix, e.g. key "k" writes "k_scalex" and "k_offsety".
            if (coords.prefs != null && coords.prefsKey != null) {
                PointF scale = coords.getScaleParam();
                Point offset = coords.getOffsetParam();
                Point dispSize = coords.getDisplaySize();
                coords.prefs.edit()
                        .putInt(coords.prefsKey + "_filtermode", coords.filterMode)
                        .putFloat(coords.prefsKey + "_scalex", scale.x)
                        .putFloat(coords.prefsKey + "_scaley", scale.y)
                        .putInt(coords.prefsKey + "_offsetx", offset.x)
                        .putInt(coords.prefsKey + "_offsety", offset.y)
                        .putInt(coords.prefsKey + "_dispsizex", dispSize.x)
                        .putInt(coords.prefsKey + "_dispsizey", dispSize.y)
                        .apply();
            }
            boolean hasTransform;
            MainActivity main = host.getMainActivity();
            PointF scale = coords.getScaleParam();
            // A transform exists when both scale factors are positive and at least one is not 1,
            // e.g. (1.0, 1.5); otherwise only a nonzero offset counts. Scale (1,1) with offset
            // (0,0) shows the no-change message and clears host.dialog without the item pass.
            if (scale.x > 0.0f && scale.y > 0.0f && (scale.x != 1.0f || scale.y != 1.0f)) {
                hasTransform = true;
            } else {
                Point offset = coords.getOffsetParam();
                hasTransform = (offset.x != 0 || offset.y != 0);
            }
            if (!hasTransform) {
                if (main != null) {
                    main.showMessage(R.string.coords_no_change, 0, 0);
                }
                host.dialog = null;
                return;
            }
            PointF scale2 = coords.getScaleParam();
            Point offset2 = coords.getOffsetParam();
            Point dispSize = coords.getDisplaySize();
            int targetWidth = dispSize.x;
            Point baseSize = (Point) extra;
            // A display width or height of zero or less is replaced in place by the constructor's
            // size, e.g. (0, 1920) with base (1080, 2400) becomes (1080, 1920).
            if (targetWidth <= 0) dispSize.x = baseSize.x;
            if (dispSize.y <= 0) dispSize.y = baseSize.y;
            // Each option is active only if its flag on the editor is set and its bit in
            // getDisabledFlags is clear: 1 for scale, 2 for replay, 4 for image test.
            boolean scaleActive = coords.applyScale && (coords.getDisabledFlags() & 1) == 0;
            boolean replayActive = coords.applyReplay && (coords.getDisabledFlags() & 2) == 0;
            boolean imageTestActive = coords.applyImageTest && (coords.getDisabledFlags() & 4) == 0;
            host.dialog.dismiss();

            int changeCount = 0;
            if (scaleActive || replayActive || imageTestActive) {
                ArrayList items = this.items;
                // Items are sorted by natural order and walked from last to first; originals to
                // remove are collected and deleted after the loop rather than during it.
                Collections.sort(items);
                ArrayList toDelete = new ArrayList();
                for (int i = items.size() - 1; i >= 0; i--) {
                    AppEntry item = (AppEntry) items.get(i);
                    if (item != null && !item.isDisabled() && !item.isFlagged() && item.action != null) {
                        boolean modified = false;
                        // Type 12 actions are edited in place: each side of the rectangle text is
                        // scaled on its own axis, and so are any points under "coords:".
                        if (imageTestActive && item.action.type == 12) {
                            ControlTable.Control aiData = item.action;
                            if (aiData.type == 12 && SegmentUtils.isTransformed(scale2, offset2)) {
                                ScriptLine.FlatRect rect = ScriptLine.parseRect(aiData.content);
                                rect.left = SegmentUtils.scaleNumericString(rect.left, scale2.x, offset2.x, dispSize.x);
                                rect.right = SegmentUtils.scaleNumericString(rect.right, scale2.x, offset2.x, dispSize.x);
                                rect.top = SegmentUtils.scaleNumericString(rect.top, scale2.y, offset2.y, dispSize.y);
                                rect.bottom = SegmentUtils.scaleNumericString(rect.bottom, scale2.y, offset2.y, dispSize.y);
                                ArrayList rects = new ArrayList();
                                ArrayList coordList = null;
                                // parseCoordList fills rects with "x,y" strings; each one
                                // containing a comma is scaled per axis with a missing side read
                                // as "0", e.g. ",5" gives x "0". Entries without a comma are left
                                // out. If parsing reports false, the unscaled rects are written
                                // back instead.
                                boolean hasCoords = CommandEvaluator.parseCoordList(aiData.readKey("coords:"), rects);
                                if (hasCoords) {
                                    coordList = new ArrayList();
                                    for (int r = 0; r < rects.size(); r++) {
                                        String rectStr = (String) rects.get(r);
                                        if (rectStr != null) {
                                            int commaIdx = rectStr.indexOf(',');
                                            if (commaIdx >= 0) {
                                                String xPart = commaIdx > 0 ? rectStr.substring(0, commaIdx) : "0";
                                                String yPart = commaIdx + 1 < rectStr.length() ? rectStr.substring(commaIdx + 1) : "0";
                                                coordList.add(
                                                        SegmentUtils.scaleNumericString(xPart, scale2.x, offset2.x, dispSize.x) + "," +
                                                        SegmentUtils.scaleNumericString(yPart, scale2.y, offset2.y, dispSize.y));
                                            }
                                        }
                                    }
                                }
                                aiData.content = rect.toRectString();
                                if (coordList != null) {
                                    aiData.setKeyValue("coords:", CommandEvaluator.buildCoordList(coordList));
                                } else {
                                    aiData.setKeyValue("coords:", CommandEvaluator.buildCoordList(rects));
                                }
                                aiData.modified = true;
                                item.reset();
                                modified = true;
                            }
                        } else if ((scaleActive || replayActive) && item.hasActiveChild() &&
                                SegmentUtils.isTransformed(scale2, offset2) && !item.isDisabled() && !item.isFlagged() && item.hasActiveChild()) {
                            ArrayList<SearchEntry> segments = item.rows;
                            boolean hasReplay = true;
                            boolean hasPic = true;
                            byte[] devIds = null;
                            // hasReplay and hasPic stay true only if every row that has extraInfo
                            // carries buf and abuf respectively; rows without extraInfo do not
                            // count against them. The first nonempty devIds array is kept.
                            for (SearchEntry seg : segments) {
                                if (seg == null) continue;
                                RecordTable.IdRange ai = seg.extraInfo;
                                if (ai != null) {
                                    if (ai.buf == null) hasReplay = false;
                                    if (ai.abuf == null) hasPic = false;
                                    if (devIds == null && ai.devIds != null && ai.devIds.length > 0) {
                                        devIds = ai.devIds;
                                    }
                                }
                            }
                            GroupMatcher mapper = hasReplay ? host.getHelper() : null;
                            if (hasReplay && mapper == null) hasReplay = false;
                            ArrayList result;
                            // Replay takes precedence: segments are transformed over time ranges
                            // and, when devIds were found, recompressed through a ConvertTask.
                            // Otherwise scaling needs picture data and ranges from buildRanges.
                            // Empty ranges or an empty result skip the item unchanged.
                            if (replayActive && hasReplay) {
                                ConvertTask converter = null;
                                if (mapper != null && devIds != null) {
                                    converter = new ConvertTask(new ConvertTask.PayloadSource(mapper.decodeItems(devIds), host.getSelectionState()));
                                }
                                ArrayList ranges = StrokeReplayer.buildTimeRanges(segments, mapper);
                                if (ranges == null || ranges.size() <= 0) continue;
                                result = SegmentUtils.transformSegments(segments, dispSize, mapper, ranges, 0, ranges.size() - 1, offset2.x, offset2.y, scale2.x, scale2.y, 0, 0);
                                if (converter != null) ReplayBuilder.applyCompressedData(result, converter);
                            } else {
                                if (!scaleActive || !hasPic) continue;
                                ArrayList ranges2 = StrokeReplayer.buildRanges(segments, dispSize);
                                if (ranges2 == null || ranges2.size() <= 0) continue;
                                result = SegmentUtils.scaleSegments(segments, dispSize, ranges2, -1, -1, offset2.x, offset2.y, scale2.x, scale2.y, 0, 0);
                            }
                            if (result.size() <= 0) continue;
                            // The rebuilt rows form a new entry inserted after the original's
                            // orderKey, taking its start position, style, mark and lock. The
                            // original loses its style, is marked and unlocked, and is queued for
                            // deletion. A null insert leaves the original untouched and uncounted.
                            AppEntry newItem = AppEntry.createFromRows(item.title, result);
                            if (host.insertSingle(item.orderKey + 1, newItem) != null) {
                                newItem.startRow = item.startRow;
                                newItem.startPage = item.startPage;
                                newItem.styleFlags = item.styleFlags;
                                newItem.setMarked(item.isMarked());
                                newItem.setLocked(item.isLocked());
                                newItem.reset();
                                item.styleFlags = 0;
                                item.setMarked(true);
                                item.setLocked(false);
                                item.reset();
                                toDelete.add(item);
                                modified = true;
                            }
                        }
                        if (modified) changeCount++;
                    }
                }
                host.deleteItems(toDelete);
            }
            // The list and layout are rebuilt only when at least one item changed; either way
            // host.dialog is cleared at the end.
            if (changeCount <= 0) {
                if (main != null) {
                    main.showMessage(R.string.coords_none, 0, 0);
                }
            } else {
                host.rebuildList(false, false, false);
                host.rebuildLayout(null, false);
                if (main != null) {
                    main.showMessage(R.string.coords_done, 0, 0);
                }
            }
            host.dialog = null;
            return;
        }
    }
}
