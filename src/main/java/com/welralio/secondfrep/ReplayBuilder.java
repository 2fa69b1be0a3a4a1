/*
 * Builds stored replay files from recorded files plus a time-sorted event list, and converts input
 * event scripts to stroke and key groups. buildReplay uses the first source file as a template
 * record, then appends, per source, either its function sequence or a section from its memory
 * sequence. Between them it inserts items that applyEvents makes from events
 * EventCursor.collectEvents returns for each segment's time window, plus optional touch-mark
 * shortcuts. One EventCursor is shared across windows, so they must be requested in rising time
 * order. encodeFrames feeds each script through per-device slot state, matches touches to IDs,
 * normalizes points and packs the groups; applyCompressedData stores the results on ranges.
 */
package com.welralio.secondfrep;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.DisplayMetrics;


import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;

/**
 * Replay construction and stroke conversion.
 *
 * <p>Converts recorded event scripts to stroke data and builds
 * replay file structures from input event sequences.</p>
 */
public final class ReplayBuilder {

    /**
     * Adds list items for the collected INTTOP, CNFORI and WAITSHOT events.
     *
     * @param at the context used for texts
     * @param target the database
     * @param lx the list receiving the new items
     * @param t0 the replay file entry
     * @param events the events to convert
     * @param start the value returned when no event is found
     * @param last the start time of the current segment
     * @param skipState whether the first INTTOP and CNFORI events are skipped
     * @return the time of the last event, or -1 when the list is empty
     */
    public static long applyEvents(ActivityContext at, FrepSession target, ItemList lx, ActionItem t0,
            ArrayList events, long start, long last, boolean skipState) {
        if (events.size() <= 0) {
            return -1L;
        }
        final int max = events.size();
        // skipState then serves as the INTTOP flag and skipOrientation as the CNFORI flag, so each
        // kind drops just its first occurrence when the caller asks; WAITSHOT events are never
        // skipped.
        boolean skipOrientation = skipState;
        for (int i = 0; i < max; i++) {
            Track e = (Track) events.get(i);
            if (e != null) {
                // The delay is measured from last, which is the segment start passed in or the
                // time of the latest WAITSHOT handled here; for last 10000 and an event at 12500,
                // cur is 2500.
                long cur = e.time - last;
                if (e.title.equals("INTTOP")) {
                    if (skipState) {
                        skipState = false;
                    } else {
                        // App launch items wait at least 5000 ms: the 2500 above becomes 5000,
                        // while 7000 would stay 7000.
                        if (cur < 5000L) {
                            cur = 5000L;
                        }
                        IntentRecord cx = (IntentRecord) e;
                        // Both strings are passed to the launch item, so a record missing either
                        // is dropped without adding an item.
                        if (cx.stringValues[1] != null && cx.stringValues[2] != null) {
                            AppEntry tmp = AppEntry.createButton(t0.fileId, (int) cur,
                                    at.getText(R.string.launch_app_item).toString(),
                                    cx.stringValues[1], cx.stringValues[2], false);
                            // orderKey equals the item's index at the end of lx, which keeps keys
                            // in insertion order; the same pattern follows each add below.
                            tmp.orderKey = lx.size();
                            lx.add(tmp);
                        }
                    }
                } else if (e.title.equals("CNFORI")) {
                    if (skipOrientation) {
                        skipOrientation = false;
                    } else {
                        // Orientation items share the 5000 ms floor of launch items.
                        if (cur < 5000L) {
                            cur = 5000L;
                        }
                        ValueRecord cx = (ValueRecord) e;
                        // The same value intValues[0] provides both the displayed rotation label
                        // and the value stored in the check item.
                        AppEntry tmp = AppEntry.createCheckItem(t0.fileId, (int) cur,
                                ControlTable.Control.rotationLabel(cx.intValues[0], at.getResources()),
                                cx.intValues[0], false);
                        tmp.orderKey = lx.size();
                        lx.add(tmp);
                    }
                } else if (e.title.equals("WAITSHOT")) {
                    // Events collected between the previous segment end and this segment's start
                    // lie before last and give a negative difference, which is clamped to 0 here.
                    if (cur < 0L) {
                        cur = 0L;
                    }
                    WaitShotItem cx = (WaitShotItem) e;
                    // A non-zero intValues[1] marks the shot as inverted, which only feeds
                    // shouldRotate; intValues[0] is the rotation, and a negative one stores the
                    // item without importing an image.
                    boolean inverted = cx.intValues[1] != 0;
                    int rot = cx.intValues[0];
                    String path = cx.stringValues[0];
                    File file = path != null && path.length() > 0
                        ? new File(path) : null;
                    // exists picks the item text and gates the import: an empty, null or
                    // unreadable path yields the missing-screenshot text and no image.
                    boolean exists = file != null
                        && file.canRead();
                    AppEntry tmp = AppEntry.createBlank((int) cur, t0.fileId,
                            at.getString(exists ? R.string.wait_screenshot_item : R.string.wait_screenshot_missing), false);
                    if (exists) {
                        long nm;
                        if (rot >= 0 && path != null) {
                            boolean png = path.endsWith(".png");
                            int level = Settings2.ScreenshotSettings.largeScreenshot;
                            // flags starts at 2 and drops to 0 when rotation is not wanted or rot
                            // is 0; a non-PNG file then also gets bit value 1 and level 0.
                            // Example: a JPEG with rot 1 and rotation wanted gives flags 3 and
                            // level 0; a PNG with rot 0 gives flags 0 and the large-screenshot
                            // level.
                            int flags = 2;
                            if (!Settings2.ScreenshotSettings.shouldRotate(inverted) || rot == 0) {
                                flags = 0;
                            }
                            if (!png) {
                                level = 0;
                                flags |= 1;
                            }
                            // rot is known to be non-negative here, so the conditional always
                            // passes rot itself.
                            nm = target.importScreenshot(path, png, rot >= 0 ? rot : 0, flags, level);
                            // the imported screenshot file is no longer needed
                            File shot = new File(path);
                            // The file is removed whatever importScreenshot returned, and any
                            // exception from the check or the delete is ignored so one bad file
                            // does not stop the list.
                            try {
                                if (shot.exists()) {
                                    shot.delete();
                                }
                            } catch (Exception er) {
                            }
                        } else {
                            nm = -1L;
                        }
                        // Only a positive ID is attached; zero or -1 leaves the item without an
                        // image.
                        if (nm > 0L) {
                            tmp.action.imgId = nm;
                        }
                    }
                    tmp.orderKey = lx.size();
                    lx.add(tmp);
                    // Only WAITSHOT moves the time base, so an item after a screenshot wait is
                    // timed from that wait, while launch and orientation items leave the base
                    // alone.
                    last = e.time;
                }
                // start is overwritten for each non-null event with the later of its time and the
                // current base, so the result comes from the final non-null event. Example: last
                // 1000 and events at 3000 and 7000 return 7000.
                long time = e.time;
                start = time > last ? time : last;
            }
        }
        // If every entry is null, the start passed in is returned unchanged.
        return start;
    }

    /**
     * Creates a new replay from the given source files and the recorded events.
     *
     * @return the ID of the new replay file, -1 on error
     */
    public static long buildReplay(ActivityContext at, FrepSession tk, ArrayList ids, long start, long end,
            ArrayList data, long firstEnd, ArrayList bounds, GroupMatcher matcher, int categoryIdx,
            boolean forceEncoding, boolean addShortcuts, int autoUpgrade, boolean largeMarks, boolean finalPage,
            EventScript.ConfigBlock cfg) {
        // An empty or null ids list returns -1 without touching the database.
        if (ids != null && ids.size() > 0) {
            DisplayMetrics mm = at.getResources().getDisplayMetrics();
            // Density falls back to 1.5 when the metrics are missing; it sizes the touch marks
            // below.
            float scale = mm != null ? mm.density : 1.5F;
            // If ensureOpen fails with the wait of 500 passed to it, no transaction starts; after
            // this point each exit ends both the transaction and the operation, and only the
            // success path commits.
            if (!tk.ensureOpen(500)) {
                return -1L;
            }
            tk.beginTransaction();

            // the first source file is used as template
            long rp = (Long) ids.get(0);
            ActionItem et = new ActionItem();
            // A null cursor leaves et at its defaults, and a cursor that is not null is read from
            // its first row; the fileId check below then rejects the missing record.
            Cursor search = tk.queryFingerById(rp);
            if (search != null) {
                search.moveToFirst();
                tk.fingerTable.readRecord(et, search);
                search.close();
            }
            if (et.fileId <= 0L) {
                tk.endTransaction();
                tk.endOperation();
                return -1L;
            }

            // fr is a copy of the template whose fileId is replaced by the insert below; every
            // item built later is grouped under that new ID.
            ActionItem fr = new ActionItem(0);
            fr.copyFrom(et);
            // attributes follows from the INTTOP status: status 2 gives 1, status 1 gives 3, and
            // status 0 gives 2, or 3 when forceEncoding is set.
            int topStatus = getTopStatus(data);
            int attributes;
            if (topStatus != 0) {
                if (topStatus != 1) {
                    attributes = 1;
                } else {
                    attributes = 3;
                }
            } else if (!forceEncoding) {
                attributes = 2;
            } else {
                attributes = 3;
            }
            fr.attributes = attributes;
            // Bit 0x800 is set when all CNFORI values in data agree, or there are none, and
            // cleared when they differ.
            if (!hasMixedOrigins(data)) {
                fr.flags |= 0x800;
            } else {
                fr.flags &= ~0x800;
            }
            // The insert stores every copied field at once; a non-positive ID aborts before any
            // item is added.
            if ((fr.fileId = tk.insertFinger(fr.flags, fr.order, fr.skip, fr.repeat, fr.attributes,
                    fr.name, fr.className, fr.packageName, fr.intent,
                    fr.startPos, fr.count, fr.totalTime, fr.color,
                    fr.created, fr.updated, fr.lastUsed,
                    fr.gtrigger, fr.tag, fr.vars)) <= 0L) {
                tk.endTransaction();
                tk.endOperation();
                return -1L;
            }
            // The matcher's maps are cleared only when shortcuts are wanted, since only the
            // shortcut code below passes the matcher to collectStrokePoints.
            if (addShortcuts) {
                matcher.clearMaps();
            }

            ItemList target = new ItemList();
            target.groupId = fr.fileId;
            int len = ids.size();
            // One cursor serves every segment and the trailing window, so its index only moves
            // forward and each event is returned at most once; it starts at 0 with no remembered
            // INTTOP or CNFORI.
            EventCursor sc = new EventCursor();
            sc.events = data;
            EventCursor.CursorState state = new EventCursor.CursorState();
            state.intTop = null;
            state.cnFori = null;
            sc.state = state;
            sc.index = 0;
            // segmentEnd is the lower bound of the next event window; it ends up at the nextEnd of
            // the last segment that had a range.
            long segmentEnd = start;
            // nd is the insertion position in target, advanced by the count of each block
            // inserted, so blocks keep source order.
            int nd = 0;
            // first stays true until the first segment that has a range and bounds, so only that
            // segment's events skip their opening INTTOP and CNFORI.
            boolean first = true;
            for (int i = 0; i < len; i++) {
                long id = (Long) ids.get(i);
                ActionItem entry = new ActionItem();
                Cursor cursor = tk.queryFingerById(id);
                if (cursor != null) {
                    cursor.moveToFirst();
                    tk.fingerTable.readRecord(entry, cursor);
                    cursor.close();
                }
                // A source that cannot be read aborts the whole build without committing.
                if (entry.fileId <= 0L) {
                    tk.endTransaction();
                    tk.endOperation();
                    return -1L;
                }
                ItemList seq;
                // Only system files try their function sequence; when it is copied in with a
                // positive count, the file skips event and shortcut handling and segmentEnd does
                // not advance.
                if (entry.isSystemFile()) {
                    seq = tk.loadFunctionSequence(entry.fileId, false);
                } else {
                    seq = null;
                }
                int ss;
                if (seq != null) {
                    ss = target.appendCopy(nd, seq);
                } else {
                    ss = 0;
                }
                if (ss > 0) {
                    nd += ss;
                    continue;
                }
                // Otherwise the memory sequence is required: a null or empty one leaves ss at 0
                // and aborts below.
                StrokeGroup q = tk.loadMemSequenceChecked(entry.fileId, false);
                if (q != null && q.rows.size() > 0) {
                    int count = q.rows.size();
                    RecordTable.IdRange qi = null;
                    boolean nearEnd = false;
                    // qi comes from the first local row; without one, this file gets no events or
                    // shortcut, keeps its full timing, and is given skip 2 below.
                    for (int k = 0; k < count; k++) {
                        SearchEntry qp = q.getRow(k);
                        if (qp != null && qp.isLocal()) {
                            qi = q.getRow(k).extraInfo;
                            break;
                        }
                    }
                    // bounds[i - 1] holds the start of segment i, and segment 0 starts at start;
                    // the size test ensures that index exists.
                    if (qi != null && bounds != null && bounds.size() >= i) {
                        long segmentStart;
                        if (i == 0) {
                            segmentStart = start;
                        } else {
                            segmentStart = (Long) bounds.get(i - 1);
                        }
                        // The segment ends recTime after its start; for example segmentStart 20000
                        // and recTime 8000 give 28000. A positive firstEnd overrides this for the
                        // first segment only.
                        long nextEnd = segmentStart + qi.recTime;
                        if (i == 0 && firstEnd > 0L) {
                            nextEnd = firstEnd;
                        }
                        // The window runs from the previous segment end to this one's end, so
                        // events in the gap before segmentStart are included here.
                        ArrayList kr = EventCursor.collectEvents(sc, segmentEnd, nextEnd);
                        if (kr != null && kr.size() > 0) {
                            ItemList cl = new ItemList();
                            cl.groupId = fr.fileId;
                            // Items are timed from segmentStart, and ef is the time of the last
                            // non-null event returned.
                            long ef = applyEvents(at, tk, cl, fr, kr, segmentEnd, segmentStart, first);
                            if (cl.size() > 0) {
                                // When more than 200 ms of the segment remain after ef, recTime
                                // shrinks to that remainder so the section replays only what
                                // follows; nextEnd 28000 and ef 24000 give 4000. Otherwise the
                                // section is flagged as near its end and gets skip 2.
                                if (nextEnd > 200L + ef) {
                                    qi.recTime = (int) (nextEnd - ef);
                                } else {
                                    entry.skip = 2;
                                    nearEnd = true;
                                }
                                // Event items go in before this file's section, at nd.
                                ss = target.appendCopy(nd, cl);
                            }
                            if (ss > 0) {
                                nd += ss;
                            }
                        }
                        if (addShortcuts) {
                            // shortcut item showing the touched points on the screenshot of this segment
                            int repX = (int) (nextEnd - segmentStart + 3000L);
                            String txt = at.getText(R.string.touch_shortcut_item).toString();
                            ItemList shortcut;
                            // A shortcut needs the file's start image: without it, or after a
                            // failed load or decode, or with no stroke points, shortcut stays
                            // null, and nd moves only if appendCopy reports a positive count.
                            if (entry.startPos > 0L) {
                                if (txt == null) {
                                    txt = at.getText(R.string.touch_shortcut_item).toString();
                                }
                                Selections.AppRef lm = new Selections.AppRef();
                                if (tk.loadImageWithData(lm, entry.startPos)) {
                                    DecodedImage os = FrepSession.decodeBitmap(0, 0, lm, false);
                                    if (os != null && os.bitmap != null) {
                                        ArrayList<SearchEntry> ln = q.rows;
                                        int scx = os.getScaledWidth();
                                        int scy = os.getScaledHeight();
                                        // Bits 0x4 and 0x8 of cfg.flags select the axis mode: 4
                                        // gives 1, 8 gives 2, 12 gives 3 and 0 gives 0. The four
                                        // colour fields form a Rect unless all are zero, in which
                                        // case null is passed.
                                        int axis = cfg.flags & 0xc;
                                        ArrayList<Point> qz = StrokeReplayer.collectStrokePoints(false, ln, matcher,
                                                scx, scy,
                                                axis != 4 ? axis != 8 ? axis != 12 ? 0 : 3 : 2 : 1,
                                                cfg.red == 0 && cfg.green == 0 && cfg.blue == 0 && cfg.alpha == 0
                                                        ? null : new Rect(cfg.red, cfg.green, cfg.blue, cfg.alpha));
                                        if (qz != null && qz.size() != 0) {
                                            AppEntry pt;
                                            mark: {
                                                if (entry.startPos > 0L) {
                                                    int delayMs = repX < 3000 ? 3000 : repX;
                                                    // The mark radius is 32 density-scaled pixels, at
                                                    // least 24; density 2 gives 64 and a mark 128
                                                    // across, or 256 with large marks.
                                                    int radius = (int) (32 * scale);
                                                    if (radius < 24) {
                                                        radius = 24;
                                                    }
                                                    int markSize = largeMarks ? radius * 4 : radius * 2;
                                                    Rect qq = new Rect(0, 0, os.getScaledWidth(), os.getScaledHeight());
                                                    Rect qr = new Rect();
                                                    int max = qz.size();
                                                    // qr starts empty and grows to hold a square of
                                                    // markSize centred on each point; it is then clipped
                                                    // to the image, and a union lying wholly outside it
                                                    // gives no shortcut.
                                                    for (int k = 0; k < max; k++) {
                                                        Point crx = qz.get(k);
                                                        int dxy = markSize / 2;
                                                        qr.union(crx.x - dxy, crx.y - dxy, crx.x + dxy, crx.y + dxy);
                                                    }
                                                    if (qr.intersect(qq)) {
                                                        Paint mr = new Paint();
                                                        Paint lr = new Paint();
                                                        Paint pk = new Paint();
                                                        lr.setAntiAlias(false);
                                                        lr.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                                                        lr.setARGB(255, 255, 255, 255);
                                                        pk.setAntiAlias(false);
                                                        pk.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                                                        pk.setARGB(0, 0, 0, 0);
                                                        mr.setAntiAlias(false);
                                                        mr.setFilterBitmap(false);
                                                        mr.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                                                        Rect aj = new Rect();
                                                        Point en = new Point();
                                                        // When the decoded bitmap is reduced by os.scale,
                                                        // the crop is mapped into bitmap space and clamped
                                                        // to its size, an empty result abandons the
                                                        // shortcut, and the radius shrinks by the same
                                                        // factor; at scale 2 a radius of 64 becomes 32.
                                                        if (os.scale > 1) {
                                                            os.updateRect(aj, qr);
                                                            if (aj.right > os.getWidth()) {
                                                                aj.right = os.getWidth();
                                                            }
                                                            if (aj.bottom > os.getHeight()) {
                                                                aj.bottom = os.getHeight();
                                                            }
                                                            if (aj.isEmpty()) {
                                                                pt = null;
                                                                break mark;
                                                            }
                                                            radius /= os.scale;
                                                        } else {
                                                            // At full size the crop is qr itself.
                                                            aj.set(qr);
                                                        }
                                                        // The mask bitmap starts transparent; circles are
                                                        // drawn opaque white with SRC so they overwrite
                                                        // rather than blend.
                                                        Bitmap qp = Bitmap.createBitmap(aj.width(), aj.height(),
                                                                Bitmap.Config.ARGB_8888);
                                                        Canvas canvas = new Canvas(qp);
                                                        canvas.drawARGB(0, 0, 0, 0);
                                                        int edge = qz.size();
                                                        for (int k = 0; k < edge; k++) {
                                                            Point p = qz.get(k);
                                                            // Points are in scaled-image units and are divided
                                                            // by os.scale to reach bitmap pixels, then shifted
                                                            // by the crop origin.
                                                            int sc1 = os.scale;
                                                            if (sc1 > 1) {
                                                                en.set(p.x / sc1, p.y / sc1);
                                                            } else {
                                                                en.set(p.x, p.y);
                                                            }
                                                            // Large marks are drawn at twice the radius so that
                                                            // the later transparent pass can hollow them.
                                                            if (largeMarks) {
                                                                canvas.drawCircle(en.x - aj.left, en.y - aj.top,
                                                                        radius * 2, lr);
                                                            } else {
                                                                canvas.drawCircle(en.x - aj.left, en.y - aj.top,
                                                                        radius, lr);
                                                            }
                                                        }
                                                        if (largeMarks) {
                                                            // clear the inner part to leave rings
                                                            for (int k = 0; k < edge; k++) {
                                                                Point p = qz.get(k);
                                                                int sc1 = os.scale;
                                                                if (sc1 > 1) {
                                                                    en.set(p.x / sc1, p.y / sc1);
                                                                } else {
                                                                    en.set(p.x, p.y);
                                                                }
                                                                canvas.drawCircle(en.x - aj.left, en.y - aj.top,
                                                                        radius, pk);
                                                            }
                                                        }
                                                        // SRC_IN copies the screenshot crop only where the
                                                        // mask is opaque, so the result holds the screenshot
                                                        // inside the circles or rings and transparency
                                                        // elsewhere.
                                                        Rect me = new Rect(aj);
                                                        me.offsetTo(0, 0);
                                                        canvas.drawBitmap(os.bitmap, aj, me, mr);
                                                        // The decoded bitmap is recycled right after this
                                                        // copy and is not used again.
                                                        os.bitmap.recycle();
                                                        Selections.AppRef pm = new Selections.AppRef();
                                                        // Position and size are stored in qr's scaled-image
                                                        // units while the pixels stay at os.scale, which
                                                        // setData stores alongside the PNG bytes.
                                                        pm.xLeft = qr.left;
                                                        pm.yTop = qr.top;
                                                        pm.width = qr.width();
                                                        pm.height = qr.height();
                                                        byte[] img = FileUtils.toPngBytes(qp);
                                                        pm.setData(os.scale, img);
                                                        // baseId ties the crop to the image it was cut from.
                                                        pm.baseId = entry.startPos;
                                                        pt = AppEntry.createShortcut(fr.fileId, delayMs, txt, pm,
                                                                true, !finalPage);
                                                    } else {
                                                        pt = null;
                                                    }
                                                } else {
                                                    pt = null;
                                                }
                                            }
                                            if (pt == null) {
                                                shortcut = null;
                                            } else {
                                                ControlTable.Control action = pt.action;
                                                // For type 1 actions a negative autoUpgrade clears
                                                // bit 2 and sets 0 ms; otherwise bit 2 is set and
                                                // autoUpgrade becomes the ms value. The before delay
                                                // is 300 in both cases.
                                                if (action != null && action.type == 1) {
                                                    if (autoUpgrade < 0) {
                                                        action.flag &= ~2;
                                                        action.setMs(0, true);
                                                    } else {
                                                        action.flag |= 2;
                                                        action.setMs(autoUpgrade, true);
                                                    }
                                                    pt.action.setBeforeMs(Math.max(0, 300));
                                                }
                                                // The shortcut is wrapped in its own single-item
                                                // list under the new file's ID so it can be inserted
                                                // at nd like the event items.
                                                pt.orderKey = 0;
                                                pt.setMarked(true);
                                                shortcut = new ItemList();
                                                shortcut.groupId = fr.fileId;
                                                shortcut.add(pt);
                                            }
                                        } else {
                                            shortcut = null;
                                        }
                                    } else {
                                        shortcut = null;
                                    }
                                } else {
                                    shortcut = null;
                                }
                            } else {
                                shortcut = null;
                            }
                            // The shortcut lands after this segment's event items and before its
                            // section.
                            int ds = target.appendCopy(nd, shortcut);
                            if (ds > 0) {
                                nd += ds;
                            }
                        }
                        // Both updates happen only for segments with a range and bounds, so the
                        // next window starts where this one ended.
                        first = false;
                        segmentEnd = nextEnd;
                    }
                    // Section names count from 1, for example 2/5 for the second of five sources.
                    entry.name = i + 1 + "/" + len;
                    // skip 1 requires a local range of at least 50 ms that was not cut near its
                    // end; otherwise the section gets skip 2.
                    if (!nearEnd && qi != null && qi.recTime >= 50) {
                        entry.skip = 1;
                    } else {
                        entry.skip = 2;
                    }
                    // The section is built from the possibly shortened range and inserted at nd; a
                    // non-positive count aborts.
                    ss = target.buildSection(q, entry, nd, at.getResources());
                }
                if (ss <= 0) {
                    tk.endTransaction();
                    tk.endOperation();
                    return -1L;
                }
                nd += ss;
            }

            // events after the last segment
            if (bounds != null && bounds.size() >= ids.size()) {
                // By the indexing above, bounds[len - 1] is the boundary after the last segment,
                // and trailing events are timed from it; no opening records are skipped here and
                // the returned time is not used.
                long lastStart = (Long) bounds.get(ids.size() - 1);
                ArrayList kr = EventCursor.collectEvents(sc, segmentEnd, end);
                if (kr != null && kr.size() > 0) {
                    ItemList cl = new ItemList();
                    cl.groupId = fr.fileId;
                    applyEvents(at, tk, cl, fr, kr, segmentEnd, lastStart, false);
                    if (cl.size() > 0) {
                        // The count of this last append is not added to nd, since nothing is
                        // inserted after it.
                        target.appendCopy(nd, cl);
                    }
                }
            }

            ArrayList<Long> rn = new ArrayList<>();
            ArrayList<Long> bh = new ArrayList<>();
            ArrayList bn = new ArrayList<>();
            // replaceFunctionSequence receives the assembled list and fills bh and rn, which are
            // handed to the cleanup calls once the memory sequence is saved; bn goes to
            // cleanUnusedControls empty.
            if (tk.replaceFunctionSequence(fr.fileId, target, bh, rn) <= 0) {
                tk.endTransaction();
                tk.endOperation();
                return -1L;
            }
            // Unlike saveReplay, the group is built without a cache map.
            StrokeGroup hd = target.buildGroup(null);
            if (tk.saveMemSequence(fr.fileId, hd) <= 0) {
                tk.endTransaction();
                tk.endOperation();
                return -1L;
            }
            tk.deleteOrphanMembins(rn);
            tk.cleanUnusedControls(bh, bn);
            // totalTime is taken from the assembled list; skip becomes 2 only for category index 2
            // and 1 otherwise.
            fr.totalTime = ItemList.totalSize(target);
            fr.flags |= 0x180000;
            fr.skip = categoryIdx != 2 ? 1 : 2;
            tk.updateFinger(fr);
            // This is the only commit; every earlier failure ended the transaction without it.
            tk.commitTransaction();
            tk.endTransaction();
            tk.endOperation();
            return fr.fileId;
        }
        return -1L;
    }

    /**
     * Converts a list of input scripts to compressed frame data.
     *
     * @param scripts the scripts to convert
     * @param task the conversion state
     * @return the encoded data, or null on error
     */
    public static ArrayList<byte[]> encodeFrames(ArrayList<EventScript> scripts, ConvertTask task) {
        // Without a task there is no slot state to convert with, so null is returned.
        if (task == null) {
            return null;
        }
        ArrayList frames = new ArrayList<>();
        ConvertTask.PayloadSource sr = task.source;
        // Device slots are reset only when any are configured: counters lose their keys, each
        // tracking index becomes -1, and the writer, both frames and the active bits are cleared,
        // so a task can be reused across calls.
        if (sr.maxKey > 0) {
            // reset single devices
            int length = sr.slots.length;
            for (int i = 0; i < length; i++) {
                ConvertTask.SlotState st = sr.slots[i];
                if (st != null) {
                    st.counter.keys.clear();
                    for (int s = 0; s < st.mode; s++) {
                        st.indexes[s] = -1;
                    }
                    st.writer.reset();
                    st.current.reset();
                    st.previous.reset();
                    st.activeBits.clear();
                    st.active = false;
                    st.errorCode = 0;
                }
            }
        }
        // task.payloads collects every stroke and key group from all scripts and is cleared first;
        // the tracker, flags and error code are reset too.
        ArrayList list = task.payloads;
        list.clear();
        ConvertTask.SlotTracker state = task.tracker;
        state.restart();
        task.flags = 0;
        task.errorCode = 0;

        int size = scripts.size();
        // delay holds the first script's value until the final script packs everything.
        int delay = 0;
        boolean invalid = false;
        for (int i = 0; i < size; i++) {
            EventScript cur = scripts.get(i);
            if (cur == null) {
                invalid = true;
                break;
            }
            boolean failed = false;
            for (int j = 0; j < cur.count; j++) {
                // Events that cannot be read into the scratch record are skipped; the same scratch
                // object is reused for every event.
                if (!cur.readEventInto(j, state.scratch)) {
                    continue;
                }
                EventScript.InputEvent2 ev = state.scratch;
                // state.generation accumulates the event delays, so every point and key group is
                // stamped with its time since the start.
                state.generation += ev.delay;
                // get the device object
                short devid = ev.devid;
                ConvertTask.SlotState tr;
                // Device 512 means the device at sr.devId. Other IDs are 1-based indexes
                // into sr.slots, and anything out of range gives a null track and the event is
                // ignored.
                if (devid == 512) {
                    int active = sr.devId;
                    if (active > 0 && active <= sr.maxKey) {
                        tr = sr.slots[active - 1];
                    } else {
                        tr = null;
                    }
                } else if (devid > 0 && devid <= sr.maxKey) {
                    tr = sr.slots[devid - 1];
                } else {
                    tr = null;
                }
                short type = ev.type;
                // Type 0 with code 0 closes a frame from the pending per-slot values; code 2 only
                // advances the writer slot and marks the device changed.
                if (type == 0) {
                    short code = ev.code;
                    if (code == 0) {
                        if (tr != null) {
                            boolean ok;
                            // A frame is built only when something changed since the last close;
                            // otherwise the event succeeds without output.
                            if (tr.active) {
                                FrepState fc = tr.current;
                                fc.clearMasks();
                                BitSet used = tr.pressedBits;
                                used.clear();
                                StateWriter pending = tr.writer;
                                BitSet activeSlots = tr.activeBits;
                                FrepState.Slot[] slots = fc.slots;
                                int[] indexById = fc.indexMap;
                                StrokeFeeder info = tr.feeder;
                                int maxSlots = tr.mode;
                                // Touched pending slots are compacted into consecutive frame
                                // slots, with next counting how many were filled.
                                int next = 0;
                                boolean mapped = true;
                                for (int a = 0; a < maxSlots; a++) {
                                    if (!pending.touched.get(a)) {
                                        continue;
                                    }
                                    // Touched slots beyond the device mode are dropped.
                                    if (next >= maxSlots) {
                                        break;
                                    }
                                    StateWriter.Step e = pending.steps[a];
                                    FrepState.Slot c = slots[next];
                                    c.start = e.x;
                                    c.end = e.y;
                                    c.depth = e.pressure;
                                    // Touch minor also sets bit 4 and raises parent to at least
                                    // its value; width minor does the same with bit 8 and right. A
                                    // tool width overwrites both right and top.
                                    if (e.hasFlag(4)) {
                                        c.parent = e.touchMajor;
                                    }
                                    if (e.hasFlag(16)) {
                                        c.left = e.touchMinor;
                                        if (!c.hasFlag(4)) {
                                            c.flags |= 4;
                                        }
                                        if (c.parent < e.touchMinor) {
                                            c.parent = e.touchMinor;
                                        }
                                    }
                                    if (e.hasFlag(8)) {
                                        c.right = e.widthMajor;
                                    }
                                    if (e.hasFlag(32)) {
                                        c.top = e.widthMinor;
                                        if (!c.hasFlag(8)) {
                                            c.flags |= 8;
                                        }
                                        if (c.right < e.widthMinor) {
                                            c.right = e.widthMinor;
                                        }
                                    }
                                    if (e.hasFlag(128)) {
                                        c.right = c.top = e.toolWidth;
                                    }
                                    c.bottom = e.distance;
                                    // The step's flags are kept, merged with bits 0x3c already on
                                    // the slot, such as the 4 and 8 just set.
                                    c.flags = e.flags | c.flags & 0x3c;
                                    if (e.hasFlag(64)) {
                                        c.minX = e.tiltX;
                                        c.minY = e.tiltY;
                                        c.visible = true;
                                    } else {
                                        c.minX = 0;
                                        c.minY = 0;
                                        c.visible = false;
                                    }
                                    // Tool type 0 maps to 1, 1 to 2 and anything else to 0; a 0 is
                                    // then replaced by the counter's current tool, and by 1 if
                                    // that is also 0, so minZ ends non-zero.
                                    int tool;
                                    if (e.hasFlag(2)) {
                                        int tt = e.toolType;
                                        if (tt == 0) {
                                            tool = 1;
                                        } else if (tt == 1) {
                                            tool = 2;
                                        } else {
                                            tool = 0;
                                        }
                                    } else {
                                        tool = 0;
                                    }
                                    c.minZ = tool;
                                    if (tool == 0 && (c.minZ = tr.counter.currentTool()) == 0) {
                                        c.minZ = 1;
                                    }
                                    // A slot counts as active only when the feeder is enabled and
                                    // flipped, the tool is not 3, and depth is at most 0.
                                    if (info.enabled) {
                                        c.active = c.minZ != 3 && info.flipped && c.depth <= 0;
                                    } else {
                                        c.active = false;
                                    }
                                    if (mapped) {
                                        // find the slot already used by this tracking ID, or take a free one
                                        int trackingId = e.trackingId;
                                        int rep;
                                        // A match keeps the slot its ID held last frame; the scan
                                        // has no break, so the last matching slot wins. A new ID
                                        // takes the lowest free slot below maxSlots, and a
                                        // negative ID or a full table yields -1.
                                        if (trackingId >= 0) {
                                            int found = -1;
                                            if (!activeSlots.isEmpty()) {
                                                for (int ip = activeSlots.nextSetBit(0); ip >= 0;
                                                        ip = activeSlots.nextSetBit(ip + 1)) {
                                                    if (trackingId == tr.indexes[ip]) {
                                                        found = ip;
                                                    }
                                                }
                                            }
                                            if (found < 0) {
                                                rep = activeSlots.nextClearBit(0);
                                                if (rep >= 0 && rep < maxSlots) {
                                                    activeSlots.set(rep);
                                                    tr.indexes[rep] = trackingId;
                                                } else {
                                                    rep = found;
                                                }
                                            } else {
                                                rep = found;
                                            }
                                        } else {
                                            rep = -1;
                                        }
                                        // One unmappable slot clears the masks and turns off
                                        // mapping for the rest of the frame, which sends the whole
                                        // frame to position matching below.
                                        if (rep < 0) {
                                            fc.clearMasks();
                                            used.clear();
                                            mapped = false;
                                        } else {
                                            c.type = rep;
                                            indexById[rep] = next;
                                            fc.mark(rep, c.active);
                                            used.set(rep);
                                        }
                                    }
                                    next++;
                                }
                                // activeSlots now holds only IDs used in this frame, so slots of
                                // lifted IDs become free for the next one.
                                fc.count = next;
                                activeSlots.clear();
                                activeSlots.or(used);
                                // Single-touch pending values are cleared after each frame;
                                // multi-touch values persist until changed.
                                if (!pending.multiTouch) {
                                    pending.reset();
                                }
                                FrepState fp = tr.previous;
                                matching: {
                                    if (!mapped) {
                                        // tracking IDs are unusable, match the slots by tool and nearest position
                                        int curCount = fc.count;
                                        int prevCount = fp.count;
                                        fc.clearMasks();
                                        if (curCount != 0) {
                                            // With no previous frame, slot s simply gets ID s.
                                            if (prevCount == 0) {
                                                for (int s = 0; s < curCount; s++) {
                                                    slots[s].type = s;
                                                    indexById[s] = s;
                                                    fc.mark(s, fc.isMarked(s));
                                                }
                                            } else {
                                                FrepState.Slot[] prevSlots = fp.slots;
                                                // One slot on each side with the same tool keeps the
                                                // previous ID without building pairs.
                                                if (curCount == 1 && prevCount == 1) {
                                                    FrepState.Slot c = slots[0];
                                                    FrepState.Slot p = prevSlots[0];
                                                    if (c.minZ == p.minZ) {
                                                        int id = p.type;
                                                        c.type = id;
                                                        indexById[id] = 0;
                                                        fc.mark(id, fc.isMarked(0));
                                                        break matching;
                                                    }
                                                }
                                                if (tr.masks == null) {
                                                    ConvertTask.SlotState.SlotMasks heap = tr.new SlotMasks();
                                                    // The pair array is sized for the worst case: every
                                                    // current slot paired with every previous slot,
                                                    // maxSlots squared entries. With maxSlots 10 that is
                                                    // 100 pairs, allocated once and kept in tr.masks
                                                    // for reuse.
                                                    int total = maxSlots * maxSlots;
                                                    heap.entries = new ConvertTask.SlotState.SlotMasks.SlotEntry[total];
                                                    for (int k = 0; k < total; k++) {
                                                        heap.entries[k] = heap.new SlotEntry();
                                                    }
                                                    heap.setBits = new BitSet(maxSlots);
                                                    heap.clearBits = new BitSet(maxSlots);
                                                    heap.marks = new BitSet(maxSlots);
                                                    tr.masks = heap;
                                                }
                                                ConvertTask.SlotState.SlotMasks heap = tr.masks;
                                                int pairCount = 0;
                                                // Pairs are formed only between slots with the same
                                                // tool, keyed by squared distance; current (110,205)
                                                // against previous (100,200) gives 100 + 25 = 125.
                                                for (int ci = 0; ci < curCount; ci++) {
                                                    for (int pi = 0; pi < prevCount; pi++) {
                                                        FrepState.Slot c = slots[ci];
                                                        FrepState.Slot p = prevSlots[pi];
                                                        if (c.minZ == p.minZ) {
                                                            long dx = c.start - p.start;
                                                            long dy = c.end - p.end;
                                                            ConvertTask.SlotState.SlotMasks.SlotEntry pair =
                                                                    heap.entries[pairCount];
                                                            pair.slot = ci;
                                                            pair.index = pi;
                                                            pair.stamp = dy * dy + dx * dx;
                                                            pairCount++;
                                                        }
                                                    }
                                                }
                                                // build a min-heap on the distances
                                                int n = pairCount / 2;
                                                while (n != 0) {
                                                    n--;
                                                    int parent = n;
                                                    while (true) {
                                                        int right = parent * 2;
                                                        int child = right + 1;
                                                        if (child >= pairCount) {
                                                            break;
                                                        }
                                                        right += 2;
                                                        if (right < pairCount) {
                                                            ConvertTask.SlotState.SlotMasks.SlotEntry[] pairs = heap.entries;
                                                            if (pairs[right].stamp < pairs[child].stamp) {
                                                                child = right;
                                                            }
                                                        }
                                                        ConvertTask.SlotState.SlotMasks.SlotEntry[] pairs = heap.entries;
                                                        if (pairs[parent].stamp <= pairs[child].stamp) {
                                                            break;
                                                        }
                                                        heap.swap(parent, child);
                                                        parent = child;
                                                    }
                                                }
                                                BitSet usedPrevious = heap.setBits;
                                                usedPrevious.clear();
                                                BitSet usedCurrent = heap.clearBits;
                                                usedCurrent.clear();
                                                BitSet assigned = heap.marks;
                                                assigned.clear();
                                                // Greedy assignment: up to min(curCount, prevCount)
                                                // times, pop the nearest pair whose current and
                                                // previous slots are both unused and give the
                                                // current slot the previous ID. The first pop reads
                                                // the root as built; later pops move the last entry
                                                // to the root and sift it down.
                                                int min = Math.min(curCount, prevCount);
                                                boolean firstPop = true;
                                                for (; pairCount > 0 && min > 0; min--) {
                                                    while (pairCount > 0) {
                                                        if (!firstPop) {
                                                            // remove the top element of the heap
                                                            ConvertTask.SlotState.SlotMasks.SlotEntry[] pairs = heap.entries;
                                                            ConvertTask.SlotState.SlotMasks.SlotEntry top = pairs[0];
                                                            ConvertTask.SlotState.SlotMasks.SlotEntry tail = pairs[pairCount];
                                                            top.slot = tail.slot;
                                                            top.index = tail.index;
                                                            top.stamp = tail.stamp;
                                                            int parent = 0;
                                                            while (true) {
                                                                int right = parent * 2;
                                                                int child = right + 1;
                                                                if (child >= pairCount) {
                                                                    break;
                                                                }
                                                                right += 2;
                                                                ConvertTask.SlotState.SlotMasks.SlotEntry[] hp;
                                                                if (right >= pairCount
                                                                        || (hp = heap.entries)[right].stamp
                                                                        >= hp[child].stamp) {
                                                                    right = child;
                                                                }
                                                                ConvertTask.SlotState.SlotMasks.SlotEntry[] hp1 = heap.entries;
                                                                if (hp1[parent].stamp <= hp1[right].stamp) {
                                                                    break;
                                                                }
                                                                heap.swap(parent, right);
                                                                parent = right;
                                                            }
                                                        } else {
                                                            firstPop = false;
                                                        }
                                                        pairCount--;
                                                        int ci = heap.entries[0].slot;
                                                        if (!usedCurrent.get(ci)) {
                                                            int pi = heap.entries[0].index;
                                                            if (!usedPrevious.get(pi)) {
                                                                usedCurrent.set(ci);
                                                                usedPrevious.set(pi);
                                                                int id = prevSlots[pi].type;
                                                                slots[ci].type = id;
                                                                indexById[id] = ci;
                                                                fc.mark(id, fc.isMarked(ci));
                                                                assigned.set(id);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                // give the remaining slots the free IDs
                                                for (int left = curCount - usedCurrent.cardinality(); left != 0;
                                                        left--) {
                                                    // Unmatched current slots take the lowest IDs not
                                                    // assigned in this frame; if ID 0 went to the
                                                    // matched slot, the other slot gets ID 1.
                                                    int ci = usedCurrent.nextClearBit(0);
                                                    if (ci < maxSlots) {
                                                        usedCurrent.set(ci);
                                                    }
                                                    int id = assigned.nextClearBit(0);
                                                    if (id < maxSlots) {
                                                        assigned.set(id);
                                                    }
                                                    if (ci < maxSlots && id < maxSlots) {
                                                        slots[ci].type = id;
                                                        indexById[id] = ci;
                                                        fc.mark(id, fc.isMarked(ci));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                Rect insets = info.insets;
                                int rotation = info.rotation;
                                // Rotation is clamped: negative values become 3 and values above 3
                                // become 0.
                                if (rotation < 0) {
                                    rotation = 3;
                                }
                                if (rotation > 3) {
                                    rotation = 0;
                                }
                                int height = info.height;
                                int width = info.width;
                                ok = false;
                                points: {
                                    // add the current points, normalized to the screen orientation
                                    for (int s = 0; s < fc.count; s++) {
                                        FrepState.Slot c = slots[s];
                                        float x;
                                        float y;
                                        // Coordinates are divided by the screen size in screen
                                        // orientation; with insets the border is subtracted and
                                        // the inner size used. Example, rotation 1 with width 1080
                                        // and height 2400: start 270 and end 600 give x 0.25 and y
                                        // 0.75.
                                        switch (rotation) {
                                            case 1:
                                                if (insets == null) {
                                                    x = (float) ((double) c.end / height);
                                                    y = (float) ((double) (width - c.start) / width);
                                                } else {
                                                    x = (float) ((double) (c.end - insets.top)
                                                            / (height - insets.top - insets.bottom));
                                                    y = (float) ((double) (width - c.start - insets.right)
                                                            / (width - insets.left - insets.right));
                                                }
                                                break;
                                            case 2:
                                                if (insets == null) {
                                                    x = (float) ((double) (width - c.start) / width);
                                                    y = (float) ((double) (height - c.end) / height);
                                                } else {
                                                    x = (float) ((double) (width - c.start - insets.right)
                                                            / (width - insets.left - insets.right));
                                                    y = (float) ((double) (height - c.end - insets.bottom)
                                                            / (height - insets.top - insets.bottom));
                                                }
                                                break;
                                            case 3:
                                                if (insets == null) {
                                                    x = (float) ((double) (height - c.end) / height);
                                                    y = (float) ((double) c.start / width);
                                                } else {
                                                    x = (float) ((double) (height - c.end - insets.bottom)
                                                            / (height - insets.top - insets.bottom));
                                                    y = (float) ((double) (c.start - insets.left)
                                                            / (width - insets.left - insets.right));
                                                }
                                                break;
                                            default:
                                                if (insets == null) {
                                                    x = (float) ((double) c.start / width);
                                                    y = (float) ((double) c.end / height);
                                                } else {
                                                    x = (float) ((double) (c.start - insets.left)
                                                            / (width - insets.left - insets.right));
                                                    y = (float) ((double) (c.end - insets.top)
                                                            / (height - insets.top - insets.bottom));
                                                }
                                                break;
                                        }
                                        // Each point is stamped with the running generation time;
                                        // a negative result from trackPoint sets error 2 and
                                        // leaves ok false.
                                        if (state.trackPoint(tr.devId, c.type, x, y, state.generation, false) < 0) {
                                            tr.errorCode = 2;
                                            break points;
                                        }
                                    }
                                    // add the end points of the released IDs
                                    BitSet curIds = fc.clearBits;
                                    BitSet prevIds = fp.clearBits;
                                    // released holds IDs present in the previous frame's bits but
                                    // not in the current one's; previous {0,1} and current {1}
                                    // release 0.
                                    BitSet released = tr.seenBits;
                                    released.clear();
                                    released.or(prevIds);
                                    released.andNot(curIds);
                                    if (!released.isEmpty()) {
                                        for (int id = released.nextSetBit(0); id >= 0;
                                                id = released.nextSetBit(id + 1)) {
                                            // fp.indexMap maps the released ID back to its slot
                                            // in the previous frame; the current frame no longer
                                            // holds it.
                                            FrepState.Slot c = fp.slots[fp.indexMap[id]];
                                            float x;
                                            float y;
                                            switch (rotation) {
                                                case 1:
                                                    if (insets == null) {
                                                        x = (float) ((double) c.end / height);
                                                        y = (float) ((double) (width - c.start) / width);
                                                    } else {
                                                        x = (float) ((double) (c.end - insets.top)
                                                                / (height - insets.top - insets.bottom));
                                                        y = (float) ((double) (width - c.start - insets.right)
                                                                / (width - insets.left - insets.right));
                                                    }
                                                    break;
                                                case 2:
                                                    if (insets == null) {
                                                        x = (float) ((double) (width - c.start) / width);
                                                        y = (float) ((double) (height - c.end) / height);
                                                    } else {
                                                        x = (float) ((double) (width - c.start - insets.right)
                                                                / (width - insets.left - insets.right));
                                                        y = (float) ((double) (height - c.end - insets.bottom)
                                                                / (height - insets.top - insets.bottom));
                                                    }
                                                    break;
                                                case 3:
                                                    if (insets == null) {
                                                        x = (float) ((double) (height - c.end) / height);
                                                        y = (float) ((double) c.start / width);
                                                    } else {
                                                        x = (float) ((double) (height - c.end - insets.bottom)
                                                                / (height - insets.top - insets.bottom));
                                                        y = (float) ((double) (c.start - insets.left)
                                                                / (width - insets.left - insets.right));
                                                    }
                                                    break;
                                                default:
                                                    if (insets == null) {
                                                        x = (float) ((double) c.start / width);
                                                        y = (float) ((double) c.end / height);
                                                    } else {
                                                        x = (float) ((double) (c.start - insets.left)
                                                                / (width - insets.left - insets.right));
                                                        y = (float) ((double) (c.end - insets.top)
                                                                / (height - insets.top - insets.bottom));
                                                    }
                                                    break;
                                            }
                                            // End points are tracked with true and the same time
                                            // stamp as this frame's points.
                                            if (state.trackPoint(tr.devId, c.type, x, y, state.generation, true) < 0) {
                                                tr.errorCode = 2;
                                                break points;
                                            }
                                        }
                                        if (curIds.isEmpty()) {
                                            // all touches released, emit the collected strokes
                                            if (state.activeSlots > 0) {
                                                ArrayList<GestureBuilder.StrokeGroup> strokes = state.buildGestureGroups();
                                                if (strokes == null) {
                                                    tr.errorCode = 3;
                                                    break points;
                                                }
                                                list.addAll(strokes);
                                            }
                                            state.reset();
                                        }
                                    }
                                    if (prevIds.isEmpty()) {
                                        curIds.isEmpty();
                                    }
                                    ok = true;
                                }
                                // Even after a failure the current frame becomes the previous one,
                                // and the device waits for the next change.
                                fp.copyFrom(fc);
                                tr.active = false;
                            } else {
                                ok = true;
                            }
                            // A failed frame copies the device error to the task and abandons this
                            // script and all later ones.
                            if (!ok) {
                                task.errorCode = tr.errorCode;
                                failed = true;
                                break;
                            }
                        }
                    } else if (code == 2 && tr != null) {
                        tr.writer.slot++;
                        tr.active = true;
                    }
                } else if (type == 1) {
                    // For key events value 1 is a press. Device 257 keeps its code; the others go
                    // through mapKeyCode.
                    if (ev.value == 1) {
                        int kc;
                        if (devid == 257) {
                            kc = ev.code;
                        } else {
                            kc = ImageUtils.mapKeyCode(ev.code);
                        }
                        // A mapped key becomes a key group stamped at the current time and sets a
                        // task flag: 3 sets 2, 4 sets 1, 187 sets 4, and any other sets
                        // 0x10000000, which makes this method return null.
                        if (kc != 0) {
                            GestureBuilder.StrokeGroup fr = new GestureBuilder.StrokeGroup(0);
                            int pos = state.generation;
                            fr.kind = 2;
                            fr.flags = kc;
                            fr.start = pos;
                            fr.end = pos;
                            if (kc != 3) {
                                if (kc != 4) {
                                    if (kc != 187) {
                                        task.flags |= 0x10000000;
                                    } else {
                                        task.flags |= 4;
                                    }
                                } else {
                                    task.flags |= 1;
                                }
                            } else {
                                task.flags |= 2;
                            }
                            list.add(fr);
                            continue;
                        }
                        // An unmapped press only updates the device's key counter.
                        if (tr != null) {
                            tr.counter.update(ev.code, ev.value);
                        }
                    } else if (tr != null) {
                        // With smoothing on, a release that leaves no key pressed marks the device
                        // changed, so the next close rebuilds the frame.
                        Counter keys = tr.counter;
                        boolean wasPressed = keys.isPressed();
                        if (keys.update(ev.code, ev.value) && tr.feeder.smooth && wasPressed && !keys.isPressed()) {
                            tr.active = true;
                        }
                    }
                } else if (type == 3) {
                    if (tr != null) {
                        short code = ev.code;
                        int value = ev.value;
                        StateWriter pending = tr.writer;
                        // In multi-touch mode code 47 picks the slot; otherwise slot 0 is used
                        // whenever none is set. Slots of 32 or more are ignored.
                        boolean multiTouch = pending.multiTouch;
                        if (multiTouch) {
                            if (code == 47) {
                                pending.slot = value;
                            }
                        } else if (pending.slot < 0) {
                            pending.slot = 0;
                        }
                        int slotIndex = pending.slot;
                        StateWriter.Step step;
                        if (32 <= slotIndex) {
                            step = null;
                        } else {
                            step = pending.steps[slotIndex];
                        }
                        if (step != null) {
                            // Each stored field first calls tr.finish(); paired codes such as 0
                            // and 53 write the same field, and codes that set an optional field
                            // also set its flag.
                            switch (code) {
                                case 0:
                                case 53:
                                    tr.finish();
                                    step.x = value;
                                    break;
                                case 1:
                                case 54:
                                    tr.finish();
                                    step.y = value;
                                    break;
                                case 24:
                                case 58:
                                    tr.finish();
                                    step.pressure = value;
                                    break;
                                case 25:
                                case 59:
                                    tr.finish();
                                    step.distance = value;
                                    step.setFlag(256);
                                    break;
                                case 26:
                                    tr.finish();
                                    step.tiltX = value;
                                    step.setFlag(64);
                                    break;
                                case 27:
                                    tr.finish();
                                    step.tiltY = value;
                                    step.setFlag(64);
                                    break;
                                case 28:
                                    tr.finish();
                                    step.toolWidth = value;
                                    step.setFlag(128);
                                    break;
                                case 48:
                                    tr.finish();
                                    step.touchMajor = value;
                                    step.setFlag(4);
                                    break;
                                case 49:
                                    tr.finish();
                                    step.touchMinor = value;
                                    step.setFlag(16);
                                    break;
                                case 50:
                                    tr.finish();
                                    step.widthMajor = value;
                                    step.setFlag(8);
                                    break;
                                case 51:
                                    tr.finish();
                                    step.widthMinor = value;
                                    step.setFlag(32);
                                    break;
                                case 52:
                                    tr.finish();
                                    break;
                                case 55:
                                    tr.finish();
                                    step.toolType = value;
                                    step.setFlag(2);
                                    break;
                                case 57:
                                    // A negative value for code 57 in multi-touch mode deactivates
                                    // the pending slot and marks the device changed instead of
                                    // storing an ID.
                                    if (multiTouch && value < 0) {
                                        tr.active = true;
                                        pending.setActive(false);
                                        break;
                                    }
                                    tr.finish();
                                    step.trackingId = value;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (task.errorCode == 0) {
                        task.errorCode = 256;
                    }
                }
            }
            if (failed) {
                invalid = true;
                break;
            }
            // Only the first script's value is used as delay, and packing happens once after the
            // last script, so all groups are packed together.
            if (i == 0) {
                delay = cur.value;
            }
            if (i == size - 1) {
                if (!ConvertTask.packChunks(frames, list, delay)) {
                    invalid = true;
                    break;
                }
                delay = 0;
            }
        }
        if (invalid) {
            return null;
        }
        if ((task.flags & 0x10000000) != 0) {
            return null;
        }
        // More packed chunks than scripts are rejected.
        if (frames.size() > scripts.size()) {
            return null;
        }
        // Chunks without data are skipped, so the result can be shorter than the chunk list.
        ArrayList ret = new ArrayList<>(scripts.size());
        int count = frames.size();
        for (int i = 0; i < count; i++) {
            EventScript es = (EventScript) frames.get(i);
            if (es != null) {
                byte[] data = es.data;
                if (data != null && data.length > 0) {
                    ret.add(data);
                }
            }
        }
        return ret;
    }

    /**
     * Gets the status of the INTTOP records found.
     *
     * @param qz the events to consider
     * @return 0 when all match, 1 when only the second value differs, 2 when the third value differs
     */
    public static int getTopStatus(ArrayList<Track> qz) {
        int nq = qz.size();
        if (nq == 0) {
            return 0;
        }
        Track prev = null;
        boolean multiple = false;
        // prev is the reference: the first INTTOP with a stringValues[2]. A later record whose
        // stringValues[2] differs returns 2 at once; differing stringValues[1], both present, give
        // 1. prev moves on only while its own stringValues[1] is null. Example: (a,X),(b,X) gives
        // 1 and (a,X),(a,Y) gives 2.
        for (int i = 0; i < nq; i++) {
            if (qz.get(i) != null && qz.get(i).title.equals("INTTOP")) {
                IntentRecord mq = (IntentRecord) qz.get(i);
                String tm0 = mq.stringValues[2];
                if (tm0 != null) {
                    if (prev != null) {
                        if (!tm0.equals(prev.stringValues[2])) {
                            return 2;
                        }
                        String tm1 = mq.stringValues[1];
                        // A later record without stringValues[1] cannot differ and leaves prev
                        // unchanged.
                        if (tm1 == null) {
                            continue;
                        }
                        String pm1 = prev.stringValues[1];
                        if (pm1 != null) {
                            if (!tm1.equals(pm1)) {
                                multiple = true;
                            }
                            continue;
                        }
                    }
                    prev = mq;
                }
            }
        }
        if (multiple) {
            return 1;
        }
        return 0;
    }

    /**
     * Checks whether the CNFORI records found hold different values.
     *
     * @param vc the events to consider
     * @return true if at least two values differ
     */
    public static boolean hasMixedOrigins(ArrayList<Track> vc) {
        int nq = vc.size();
        if (nq == 0) return false; // empty list
        int i = 0;
        // last holds the first CNFORI value as reference; while it is negative the next value
        // replaces it, so negative values are not compared. Example: 1, 1, 0 returns true; -1, 2
        // returns false.
        int last = -1;
        for (; i < nq; i++) {
            if (vc.get(i) != null && vc.get(i).title.equals("CNFORI")) {
                ValueRecord mq = (ValueRecord) vc.get(i);
                if (last < 0) {
                    last = mq.intValues[0];
                } else if (last != mq.intValues[0]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gets the string resource describing the result of a conversion.
     *
     * @param tk the conversion state
     * @return the string resource ID
     */
    public static int getErrorMessageId(ConvertTask tk) {
        if (tk == null) {
            return R.string.convert_nothing;
        }
        // The unsupported-key flag wins over any error code, including 0.
        if ((tk.flags & 0x10000000) != 0) {
            return R.string.convert_unsupported_key;
        }
        // Codes 2 and 3 come from frame building and 256 from an unknown device; any other
        // non-zero code gives the generic failure text.
        switch (tk.errorCode) {
            case 0:
                return R.string.convert_done;
            case 2:
                return R.string.convert_too_many_touches;
            case 3:
                return R.string.convert_too_long;
            case 256:
                return R.string.convert_unknown_device;
        }
        return R.string.convert_failed;
    }

    /**
     * Creates a new replay file from the given file entries.
     *
     * @param mn the new replay file, not yet stored
     * @param tl the source file entries
     * @param tk the database
     * @param rv the resources
     * @return the ID of the new file, -1 on error
     */
    public static long saveReplay(ActionItem mn, ArrayList<ActionItem> tl, FrepSession tk, Resources rv) {
        // A null session or resources, or an empty entry list, returns -1 without opening the
        // session.
        if (tk != null && rv != null && tl.size() > 0) {
            // An item with a positive fileId is refused; the insert below assigns the ID.
            if (mn.fileId > 0L) {
                return -1L;
            }
            if (!tk.ensureOpen(500)) {
                return -1L;
            }
            tk.beginTransaction();
            if ((mn.fileId = tk.insertFinger(mn.flags, mn.order, mn.skip, mn.repeat, mn.attributes,
                    mn.name, mn.className, mn.packageName, mn.intent,
                    mn.startPos, mn.count, mn.totalTime, mn.color,
                    mn.created, mn.updated, mn.lastUsed,
                    mn.gtrigger, mn.tag, mn.vars)) <= 0L) {
                tk.endTransaction();
                tk.endOperation();
                return -1L;
            }
            ItemList lx = new ItemList();
            lx.groupId = mn.fileId;
            int len = tl.size();
            int nd = 0;
            for (int i = 0; i < len; i++) {
                ActionItem p = tl.get(i);
                if (p != null && p.fileId > 0L) {
                    ItemList seq;
                    if (p.isSystemFile()) {
                        seq = tk.loadFunctionSequence(p.fileId, false);
                    } else {
                        seq = null;
                    }
                    // The function sequence is copied in when present; otherwise, or when nothing
                    // was inserted, a section is built from the memory sequence, and failure
                    // aborts. Either way the next entry goes after what was added.
                    int ss;
                    if (seq == null || (ss = lx.addItems(ItemList.copyList(seq, false), nd)) <= 0) {
                        StrokeGroup q = tk.loadMemSequenceChecked(p.fileId, false);
                        if (q != null && q.rows.size() > 0) {
                            ss = lx.buildSection(q, p, nd, rv);
                        } else {
                            ss = 0;
                        }
                        if (ss <= 0) {
                            tk.endTransaction();
                            tk.endOperation();
                            return -1L;
                        }
                    }
                    nd += ss;
                } else {
                    // placeholder for a missing file
                    AppEntry tmp = AppEntry.createBlank(5000, 0L, rv.getText(R.string.missing_finger_item).toString(), true);
                    tmp.orderKey = lx.size();
                    lx.add(tmp);
                }
            }
            // bh and bn are filled by replaceFunctionSequence and passed to the cleanup calls; the
            // third list is passed to cleanUnusedControls empty.
            ArrayList<Long> bn = new ArrayList<>();
            ArrayList<Long> bh = new ArrayList<>();
            ArrayList unused = new ArrayList<>();
            HashMap<Long, StrokeGroup> zh = new HashMap<>();
            if (tk.replaceFunctionSequence(mn.fileId, lx, bh, bn) <= 0) {
                tk.endTransaction();
                tk.endOperation();
                return -1L;
            }
            // refreshCache fills zh from lx before buildGroup reads it.
            tk.refreshCache(zh, lx);
            StrokeGroup wh = lx.buildGroup(zh);
            if (tk.saveMemSequence(mn.fileId, wh) <= 0) {
                tk.endTransaction();
                tk.endOperation();
                return -1L;
            }
            tk.deleteOrphanMembins(bn);
            tk.cleanUnusedControls(bh, unused);
            mn.totalTime = ItemList.totalSize(lx);
            // gtrigger is reset before fillFromGroup derives fields from the saved group.
            mn.gtrigger = 0;
            ActionItem.fillFromGroup(mn, wh, tk, true);
            tk.updateFinger(mn);
            tk.commitTransaction();
            tk.endTransaction();
            tk.endOperation();
            return mn.fileId;
        }
        return -1L;
    }

    /**
     * Encodes the scripts of the given entries and stores the results in their ranges.
     *
     * @param kr the entries to process
     * @param tk the conversion state
     */
    public static void applyCompressedData(ArrayList kr, ConvertTask tk) {
        if (kr != null && kr.size() > 0) {
            ArrayList<EventScript> targets = new ArrayList<>();
            // Only basic entries with a script buffer are encoded, in list order.
            for (SearchEntry p : (ArrayList<SearchEntry>) kr) {
                if (p != null && p.isBasic()) {
                    RecordTable.IdRange rg = p.extraInfo;
                    if (rg != null) {
                        byte[] script = rg.buf;
                        if (script == null) {
                            continue;
                        }
                        targets.add(new EventScript(script));
                    }
                }
            }
            // A null result, or more outputs than entries, leaves every entry unchanged.
            ArrayList fr = encodeFrames(targets, tk);
            if (fr != null && kr.size() >= fr.size()) {
                // Outputs go in order to every entry that has a range, basic or not, so output k
                // lands on the k-th such range; fewer ranges than outputs changes nothing.
                ArrayList fx = new ArrayList<>();
                for (SearchEntry p : (ArrayList<SearchEntry>) kr) {
                    if (p != null) {
                        RecordTable.IdRange rg = p.extraInfo;
                        if (rg != null) {
                            fx.add(rg);
                        }
                    }
                }
                if (fx.size() < fr.size()) {
                    return;
                }
                for (int k = 0; k < fx.size(); k++) {
                    RecordTable.IdRange rg = (RecordTable.IdRange) fx.get(k);
                    // Ranges beyond the outputs get a bare header, and every collected range is
                    // marked type 1.
                    if (k < fr.size() && fr.get(k) != null) {
                        rg.abuf = (byte[]) fr.get(k);
                    } else {
                        rg.abuf = EventScript.buildHeader();
                    }
                    rg.type = 1;
                }
            }
        }
    }

    /**
     * Walks through the time-sorted events, remembering the last INTTOP and CNFORI event.
     */
    public static final class EventCursor {

        /** The cursor position in `events`. */
        public int index;

        /** The list of events sorted by time. */
        public ArrayList<Track> events;

        /** The last seen INTTOP and CNFORI events. */
        public CursorState state;

        /**
         * Collects the events used for a replay segment.
         *
         * @param st the cursor
         * @param startTime the start time in milliseconds
         * @param endTime the end time in milliseconds inclusive
         * @return the sorted WAITSHOT events plus the last changed INTTOP and CNFORI events
         */
        public static ArrayList collectEvents(EventCursor st, long startTime, long endTime) {
            // A cursor without events returns null rather than an empty list.
            ArrayList<Track> tk = st.events;
            ArrayList ret = null;
            if (tk != null) {
                int i = st.index;
                int k = tk.size();
                // The first pass starts at the saved index, skips events before startTime and
                // remembers the last INTTOP and CNFORI among them, so only later changes are
                // reported.
                for (; i < k; i++) {
                    Track p = tk.get(i);
                    if (p != null) {
                        if (p.time >= startTime) {
                            break;
                        }
                        // remember the last value before the start
                        CursorState ch = st.state;
                        if (p.title.equals("INTTOP")) {
                            ch.intTop = (IntentRecord) p;
                        } else if (p.title.equals("CNFORI")) {
                            ch.cnFori = (ValueRecord) p;
                        }
                    }
                }
                ret = new ArrayList<>();
                IntentRecord et = null;
                ValueRecord ec = null;
                // The second pass takes events up to endTime inclusive. An INTTOP or CNFORI that
                // differs from the remembered one replaces it and becomes the candidate, and only
                // the last candidate of each kind is returned; every WAITSHOT in the window is
                // returned.
                for (; i < k; i++) {
                    Track p = tk.get(i);
                    if (p != null) {
                        if (p.time > endTime) {
                            break;
                        }
                        CursorState ch = st.state;
                        if (p.title.equals("INTTOP")) {
                            if (!p.matches(ch.intTop)) {
                                et = (IntentRecord) p;
                                ch.intTop = et;
                                continue;
                            }
                        } else if (p.title.equals("CNFORI") && !p.matches(ch.cnFori)) {
                            ec = (ValueRecord) p;
                            ch.cnFori = ec;
                            continue;
                        }
                        if (p.title.equals("WAITSHOT")) {
                            ret.add(p);
                        }
                    }
                }
                // The index stops at the first event past endTime, so the next call resumes there.
                // Example: INTTOP A at 1000, WAITSHOT at 3000 and INTTOP B at 6000, with B
                // differing from A, in a window to 8000 return the WAITSHOT and B; A is dropped.
                st.index = i;
                if (et != null) {
                    ret.add(et);
                }
                if (ec != null) {
                    ret.add(ec);
                }
                // The list is sorted by the natural order of Track before it is returned.
                Collections.sort(ret);
                return ret;
            }
            return ret;
        }

        /**
         * Held by reference in EventCursor.state, so the remembered records persist from one
         * collectEvents call to the next.
         */
        public static final class CursorState {

            /** The last used INTTOP event. */
            public IntentRecord intTop;

            /** The last used CNFORI event. */
            public ValueRecord cnFori;

        }

    }

}
