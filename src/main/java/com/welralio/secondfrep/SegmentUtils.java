/*
 * Edits lists of recorded segments (SearchEntry rows) for trimming, moving or rescaling strokes,
 * retiming, and splitting into parts. StrokeSpan values locate each stroke inside the list:
 * firstStrokeIndex through lastStrokeIndex select segments, and startIndex and endIndex select
 * events or stroke groups within the first and last of them. Most editing methods copy every
 * entry, zero its id and updatedAt, rebuild its IdRange and recompute the hash after the bytes
 * change. rebuildSegments and appendAdjustedSegments turn decoded GestureBuilder stroke groups
 * back into rows through ConvertTask.packChunks, then pass them to normalizeSegments.
 * normalizeSegments prepends a leading item and assigns run-position type codes. Callers are
 * expected to check time and mode with isRangeValid before they reach applyResizeMode.
 */
package com.welralio.secondfrep;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


public final class SegmentUtils {
	/**
	 * Appends to list shifted copies of the stroke groups that lie strictly after position
	 * (from_seg, from_index) and strictly before (to_seg, to_index), in segment order. For
	 * example, from (2,3) to (4,1) takes index 4 onward in segment 2, all of segment 3, and only
	 * index 0 of segment 4. Collection stops at the first segment in the walk that has no builder
	 * or no strokes.
	 */
	public static void collectRange(
			ArrayList<GestureBuilder.StrokeGroup> list, int from_seg,
			int from_index, int to_seg, int to_index,
			SparseArray<GestureBuilder> builders, int time_offset)
	{
		// An empty or reversed range adds nothing.
		if ((from_seg > to_seg) || (from_seg == to_seg && from_index >= to_index))
			return;
		// A from_seg of -1, as rebuildSegments passes before its first span, gets past this check.
		// builders.get(-1) is then null, so the search below starts at the lowest builder key, at
		// index 0.
		if (from_seg >= 0 && from_index < 0)
			return;
		int start_seg;
		int start_index = 0;
		GestureBuilder gb = builders.get(from_seg);
		if (gb == null) {
			// continue at the first following segment that has a builder
			start_seg = -1;
			// SparseArray keys are iterated in ascending order, so the first key not below
			// from_seg is the nearest following segment.
			for (int i = 0; i < builders.size(); i++) {
				int key = builders.keyAt(i);
				if (from_seg <= key) {
					GestureBuilder mgb = builders.get(key);
					if (mgb == null)
						continue;
					start_seg = key;
					break;
				}
			}
			if (start_seg < 0)
				return;
		} else {
			ArrayList<GestureBuilder.StrokeGroup> strokes = gb.strokes;
			if (strokes == null)
				return;
			// from_index was already taken by the caller, so the walk begins one past it. If that
			// runs off the end, it rolls over to index 0 of the next segment number, which ends
			// the walk if that number has no builder.
			start_index = from_index + 1;
			if (start_index >= strokes.size()) {
				start_seg = from_seg + 1;
				start_index = 0;
			} else {
				start_seg = from_seg;
			}
		}
		// Segment numbers are walked consecutively. Any number in the range that has no builder
		// ends the collection rather than being skipped.
		for (int i = start_seg; i <= to_seg; i++) {
			gb = builders.get(i);
			if (gb == null)
				return;
			ArrayList<GestureBuilder.StrokeGroup> strokes = gb.strokes;
			if (strokes == null)
				return;
			int last_index;
			int first_index = (i == start_seg) ? start_index : 0;
			if (i == to_seg) {
				// to_index is exclusive. rebuildSegments passes strokes.size() here to include the
				// last group. A to_index of 0 gives -1 and returns below.
				last_index = to_index - 1;
			} else {
				last_index = strokes.size() - 1;
			}
			if (last_index < 0)
				return;
			for (int j = first_index; j <= last_index; j++) {
				GestureBuilder.StrokeGroup sg = strokes.get(j);
				if (sg == null)
					continue;
				// time_offset carries the delay change accumulated from earlier retimed spans.
				list.add(sg.shift(time_offset));
			}
		}
	}

	public static String scaleNumericString(String text, float scale, int offset, int max) {
		if (ScriptLine.typeOf(text) != 1)
			return text;
		int value;
		try {
			if (scale <= 0)
				value = (int)ScriptLine.toDouble(text);
			else
				value = (int)(ScriptLine.toDouble(text) * scale);
			value += offset;
			if (value < 0)
				value = 0;
			else if (value > max)
				value = max;
			text = String.valueOf(value);
		} catch (NumberFormatException e) {}
		return text;
	}

	/**
	 * Fixes up a freshly built segment list in place. When the first entry is basic and carries
	 * event or stroke bytes, a copy of loose_start's leading item is prepended; false is returned
	 * if loose_start or its item is missing. Each run of consecutive basic entries is then
	 * labelled: 0 for a single entry, 1 for the first, 2 for the middle and 3 for the last. An
	 * empty list returns false.
	 */
	public static boolean normalizeSegments(ArrayList<SearchEntry> segments, SearchEntry loose_start)
	{
		if (segments.size() <= 0)
			return false;
		SearchEntry prev = null;
		SearchEntry ref = segments.get(0);
		if (ref.isBasic() &&
				(ref.extraInfo.buf != null || ref.extraInfo.abuf != null)) {
			byte[] events = ref.extraInfo.buf;
			if (events == null)
				events = ref.extraInfo.abuf;
			// The header is read as one byte followed by four little-endian ints, 17 bytes in all.
			// Only the count and the sleep time are used.
			ByteBuffer bb = ByteBuffer.wrap(events).order(ByteOrder.LITTLE_ENDIAN);
			byte command = bb.get();
			bb.getInt();
			int count = bb.getInt();
			int sleep_time = bb.getInt();
			bb.getInt();
			if (count > 0) {
				int param = EventScript.commandParam(command);
				// For these command parameters the sleep time passed to the prepended item becomes
				// 0. The other cases keep the sleep time read from the header.
				switch (param) {
				case -4:
				case -2:
				case -1:
				case 1:
				case 2:
				case 3:
					sleep_time = 0;
					break;
				case 8:
				case 32:
				case 512:
					System.arraycopy(events, 0, new byte[17 + count], 0, 17 + count);
					break;
				case 64:
				case 1024:
					System.arraycopy(events, 0, new byte[17], 0, 17);
					break;
				case 128:
					break;
				case 256:
					System.arraycopy(events, 0, new byte[17 + 420 * count], 0, 17 + 420 * count);
					break;
				default:
					System.arraycopy(events, 0, new byte[17 + 16 * count], 0, 17 + 16 * count);
					break;
				}
			}
			// This flag is set on the original first entry even when the method returns false just
			// below.
			ref.flags |= 0x1000000;
			// prepend a copy of the leading item that holds the first sleep time
			if (loose_start != null && loose_start.item != null) {
				// The Control and the entry are both copies, so loose_start and its item are not
				// changed. Ids and ordering fields are zeroed, and extraInfo is cleared so the
				// prepended row carries no bytes.
				ControlTable.Control ctrl = new ControlTable.Control(loose_start.item);
				ctrl.rowId = 0;
				ctrl.timeout = sleep_time;
				ref = new SearchEntry(loose_start);
				ref.id = 0;
				ref.updatedAt = 0;
				ref.type = 8;
				ref.flags = 0;
				ref.num = 0;
				ref.group = 0;
				ref.order = 0;
				ref.displayMode = 1;
				ref.extraInfo = null;
				ref.extraData = null;
				ref.item = ctrl;
				prev = ref;
			}
			if (prev == null)
				return false;
			segments.add(0, prev);
		}
		ref = null;
		int count = 0;
		// Each basic entry gets 1 if it starts a run and 2 otherwise. On reaching a non-basic
		// entry, the previous entry's 1 becomes 0 and its 2 becomes 3. For example, basic, basic,
		// other, basic ends as 1, 3, other, 0 once the check after the loop has run.
		for (int i = 0, n = segments.size(); i < n; i++) {
			SearchEntry se = segments.get(i);
			if (se.isBasic()) {
				if (count != 0)
					se.type = 2;
				else
					se.type = 1;
				count++;
			} else {
				if (ref != null) {
					switch (ref.type) {
					case 1:
						ref.type = 0;
						break;
					case 2:
						ref.type = 3;
						break;
					}
				}
				count = 0;
			}
			ref = se;
		}
		// Closes the final run, but only when the list ends with a basic entry.
		if (ref != null) {
			SearchEntry se = segments.get(segments.size() - 1);
			if (se.isBasic()) {
				switch (ref.type) {
				case 1:
					ref.type = 0;
					break;
				case 2:
					ref.type = 3;
					break;
				}
			}
		}
		return true;
	}

	/**
	 * A copy of orig to be stored as a new row, holding the events of part and no stroke bytes.
	 */
	static SearchEntry copyWithEvents(SearchEntry orig, EventScript part) {
		// The IdRange is built from the original's, so fields not set here carry over. Its buffer,
		// start time and recorded time are replaced by the slice's. computeHash runs last so that
		// it sees the new bytes.
		SearchEntry ne = new SearchEntry(orig);
		ne.id = 0;
		ne.updatedAt = 0;
		RecordTable.IdRange ir = new RecordTable.IdRange(orig.extraInfo);
		ne.extraInfo = ir;
		ir.id = 0;
		ir.buf = part.data;
		ir.type = 0;
		ir.abuf = null;
		ir.startTime = part.value;
		ir.recTime = part.span;
		ir.computeHash();
		return ne;
	}

	/**
	 * Writes into out the segment rows covered by spans from_index through to_index, trimmed to
	 * the spans' event bounds. Whole segments are added as they are, or as copies without stroke
	 * bytes. A segment whose span stops before its last event is held in headSeg, headStart and
	 * headEnd, so that a later span continuing in the same segment can extend it. The result is
	 * true on every path.
	 */
	public static boolean copyTrimmedRange(
			ArrayList out,
			ArrayList segments,
			ArrayList spans,
			int from_index, int to_index)
	{
		// A negative to_index means only the span at from_index is copied.
		if (to_index < 0)
			to_index = from_index;
		boolean hasHead = true;
		int headSeg = -1;
		int headStart = 1;
		int headEnd = -1;
		for (int i = from_index; i <= to_index; i++) {
			StrokeReplayer.StrokeSpan span = (StrokeReplayer.StrokeSpan) spans.get(i);
			if (span == null)
				continue;
			for (int seg = span.firstStrokeIndex; seg <= span.lastStrokeIndex; seg++) {
				// A part held from an earlier span that is not continued here is cut up to its end
				// index before anything later is written.
				if (headSeg >= 0 && headSeg != seg) {
					SearchEntry held = (SearchEntry) segments.get(headSeg);
					out.add(copyWithEvents(held, (new EventScript(held.extraInfo.buf)).slice(headStart, headEnd)));
					headSeg = -1;
					headStart = -1;
					headEnd = -1;
				}
				SearchEntry se = (SearchEntry) segments.get(seg);
				if (!se.isBasic())
					continue;
				byte[] events = se.extraInfo.buf;
				if (events == null)
					continue;
				EventScript script = new EventScript(events);
				int count = script.count;
				int line = span.startIndex;
				// The span starts partway into this segment, as its first segment with a nonzero
				// startIndex.
				if (line != 0 && seg <= span.firstStrokeIndex) {
					// Example: segment 5 has 10 events. Span A covers indices 0 to 3 and is held
					// with headStart 0 and headEnd 3. Span B then covers indices 4 to 9. B ends on
					// the last event, so the whole segment is emitted once instead of as two
					// slices.
					if (headSeg == seg) {
						if (seg >= span.lastStrokeIndex) {
							headEnd = span.endIndex;
							if (headEnd < count - 1)
								continue;
						}
						// headStart 0 means the held part began at the segment's first event. The
						// entry is reused as it is, or copied without its stroke bytes when it has
						// them.
						if (headStart == 0) {
							if (se.extraInfo.abuf != null) {
								SearchEntry ne = new SearchEntry(se);
								ne.id = 0;
								ne.updatedAt = 0;
								RecordTable.IdRange ir = new RecordTable.IdRange(se.extraInfo);
								ne.extraInfo = ir;
								ir.id = 0;
								ir.type = 0;
								ir.abuf = null;
								ir.computeHash();
								out.add(ne);
							} else {
								out.add(se);
							}
						} else {
							out.add(copyWithEvents(se, script.slice(headStart, -1)));
						}
						headSeg = -1;
						headStart = -1;
						headEnd = -1;
						continue;
					}
					// This span also ends early within the same segment, so the part from line
					// onward is held rather than written.
					if (seg >= span.lastStrokeIndex) {
						headEnd = span.endIndex;
						if (headEnd < count - 1) {
							headStart = line;
							headSeg = seg;
							continue;
						}
					}
					// Passes -1 as the end when the span reaches the segment's last event.
					out.add(copyWithEvents(se, script.slice(line, -1)));
				} else {
					// The whole segment is covered from its first event, unless the span's end
					// falls before the segment's last event.
					if (seg >= span.lastStrokeIndex) {
						headEnd = span.endIndex;
						if (headEnd < count - 1) {
							headSeg = seg;
							headStart = 0;
							continue;
						}
					}
					if (se.extraInfo.abuf != null) {
						SearchEntry ne = new SearchEntry(se);
						ne.id = 0;
						ne.updatedAt = 0;
						RecordTable.IdRange ir = new RecordTable.IdRange(se.extraInfo);
						ne.extraInfo = ir;
						ir.id = 0;
						ir.type = 0;
						ir.abuf = null;
						ir.computeHash();
						out.add(ne);
					} else {
						out.add(se);
					}
				}
				// Anything written for this segment clears the hold state.
				headSeg = -1;
				headStart = -1;
				headEnd = -1;
			}
		}
		// a part still pending at the end is cut up to its end index
		if (headSeg >= 0 && headStart >= 0 &&
				headSeg < segments.size() && ((SearchEntry) segments.get(headSeg)).isBasic() &&
				((StrokeReplayer.StrokeSpan) spans.get(to_index)).lastStrokeIndex == headSeg) {
			// Only a hold left in the last span's final segment is written here. A hold in any
			// other segment was already written inside the loop.
			SearchEntry orig = (SearchEntry) segments.get(headSeg);
			out.add(copyWithEvents(orig, (new EventScript(orig.extraInfo.buf)).slice(headStart, headEnd)));
		}
		return hasHead;
	}

	/**
	 * True only when the item, its firstEntry and its action are all present and the action type
	 * is 0, 1, 2 or 3.
	 */
	public static boolean hasSupportedMode(AppEntry item) {
		if (item == null)
			return false;
		if (item.firstEntry == null)
			return false;
		if (item.action == null)
			return false;
		switch (item.action.type) {
		case 0:
		case 1:
		case 2:
		case 3:
			return true;
		}
		return false;
	}

	/**
	 * Returns copies of every segment with stroke coordinates inside the selected spans rescaled.
	 * Coordinates are normalized to 0..1. The rect origin and offset are divided by the size minus
	 * one, and each point maps to (p - origin) * scale + origin + offset, clamped to [0, 1].
	 * Example: width 1080, rect_x 108, x 54 and scale_x 2 move px 0.3 to 0.2 * 2 + 0.1 + 0.05 =
	 * 0.55.
	 */
	public static ArrayList<SearchEntry> scaleSegments(
			ArrayList<SearchEntry> segments,
			Point rect_size, ArrayList<StrokeReplayer.StrokeSpan> spans,
			int start_index, int end_index, int x, int y,
			double scale_x, double scale_y,
			int rect_x, int rect_y)
	{
		int width = rect_size.x - 1;
		int height = rect_size.y - 1;
		double real_left = (double)rect_x / (double)width;
		double real_top = (double)rect_y / (double)height;
		double real_right = (double)x / (double)width;
		double real_bottom = (double)y / (double)height;
		int start_seg = 0;
		int start_index_or_time = 0;
		// A negative start_index starts at segment 0, index 0. A negative end_index runs to the
		// last segment and sets end_index_or_time to -1, which means through the last group.
		if (start_index >= 0) {
			StrokeReplayer.StrokeSpan span = spans.get(start_index);
			start_seg = span.firstStrokeIndex;
			start_index_or_time = span.startIndex;
		}
		int end_seg = segments.size() - 1;
		int end_index_or_time = -1;
		if (end_index >= 0) {
			StrokeReplayer.StrokeSpan span = spans.get(end_index);
			end_seg = span.lastStrokeIndex;
			end_index_or_time = span.endIndex;
		}
		ArrayList<SearchEntry> list = new ArrayList<SearchEntry>();
		for (int i = 0, s = segments.size(); i < s; i++) {
			SearchEntry orig = segments.get(i);
			SearchEntry se = new SearchEntry(orig);
			se.id = 0;
			se.updatedAt = 0;
			if (se.item != null) {
				ControlTable.Control ctrl = new ControlTable.Control(se.item);
				ctrl.rowId = 0;
				se.item = ctrl;
			}
			RecordTable.IdRange ir = se.extraInfo;
			if (ir != null) {
				if (ir.abuf != null) {
					// Entries with stroke bytes get a fresh IdRange of type 3 holding a copy of
					// the bytes. That copy is what gets rewritten, so the original entry's bytes
					// stay unchanged.
					ir = new RecordTable.IdRange();
					se.extraInfo = ir;
					ir.id = 0;
					ir.type = 3;
					ir.startTime = orig.extraInfo.startTime;
					ir.recTime = orig.extraInfo.recTime;
					ir.abuf = Arrays.copyOf(
							orig.extraInfo.abuf,
							orig.extraInfo.abuf.length);
					if (start_seg <= i && i <= end_seg) {
						GestureBuilder gb =
								GestureBuilder.fromBytes(orig.extraInfo.abuf);
						ArrayList<GestureBuilder.StrokeGroup> strokes = gb.strokes;
						if (strokes != null) {
							int first_index = (i == start_seg ? start_index_or_time : 0);
							int last_index;
							// Here the end index is inclusive, unlike the exclusive bound in
							// collectRange.
							if (i == end_seg && end_index_or_time >= 0)
								last_index = end_index_or_time;
							else
								last_index = strokes.size() - 1;
							for (int k = first_index; k <= last_index; k++) {
								GestureBuilder.StrokeGroup sg = strokes.get(k);
								if (sg == null)
									continue;
								// Groups whose kind lacks bit 1 are left unscaled.
								if (0 == (sg.kind & 1))
									continue;
								List<GestureBuilder.PointStroke> ps =
										sg.strokes;
								if (ps == null)
									continue;
								for (GestureBuilder.PointStroke stroke : ps) {
									if (stroke == null)
										continue;
									for (int c = stroke.pointCount,
											l = 0; l < c; l++) {
										float px = stroke.xs[l];
										// Negative coordinates pass through unchanged. Only values
										// of zero or more are mapped and clamped.
										if (!(px < 0)) {
											float scaled_x = (float)((px - real_left) * scale_x + real_left + real_right);
											if (scaled_x < 0)
												px = 0;
											else
												px = Math.min(scaled_x, 1.0F);
										}
										stroke.xs[l] = px;
										float py = stroke.ys[l];
										if (!(py < 0)) {
											float scaled_y = (float)((py - real_top) * scale_y + real_top + real_bottom);
											if (scaled_y < 0)
												py = 0;
											else
												py = Math.min(scaled_y, 1.0F);
										}
										stroke.ys[l] = py;
									}
								}
							}
						}
						// write the scaled stroke groups back into the copied bytes
						ByteBuffer bb = ByteBuffer.wrap(se.extraInfo.abuf).order(ByteOrder.LITTLE_ENDIAN);
						((Buffer) bb).position(17);
						// The builder's header fields and groups are written starting at offset 17
						// of the copied bytes. Writing stops at the first null group or the first
						// write that fails. Bytes past the written region keep their copied
						// values.
						strokes = gb.strokes;
						if (strokes.size() > 0) {
							int count = strokes.size();
							int last_index = count - 1;
							bb.putInt(gb.kind).putInt(gb.options);
							bb.putInt(count);
							int split_time = -1;
							for (int k = 0; k <= last_index; k++) {
								GestureBuilder.StrokeGroup current = strokes.get(k);
								if (current == null || !current.write(bb))
									break;
								int c = current.end;
								if (split_time < c)
									split_time = c;
							}
						}
					}
					// This runs for every entry with stroke bytes, including those outside the
					// scaled range, because their IdRange was replaced too.
					se.extraInfo.computeHash();
				} else {
					// Entries without stroke bytes still get their own IdRange built from the
					// original.
					se.extraInfo = new RecordTable.IdRange(orig.extraInfo);
				}
			}
			list.add(se);
		}
		return list;
	}

	/**
	 * Returns copies of all segments with the X and Y axis values of the selected spans' events
	 * moved and scaled as r + (v - r) * scale + offset. Every copy loses its stroke bytes and gets
	 * IdRange type 0. The bounds of the passed spans are changed in place. When the matcher has a
	 * per-device point map, the origin and offset are first converted into each device's value
	 * range.
	 */
	static public ArrayList transformSegments(
            ArrayList segments,
            Point rect_size, GroupMatcher matcher, ArrayList spans,
            int start_index, int end_index, int x, int y,
            double scale_x, double scale_y,
            int rect_x, int rect_y)
    {
        SparseArray<Point> devPtMap;
        SparseArray<Point> devPtMap1;
        // Example: a rect_size.x of 1081 gives width 1080. A device range of 4095 and rect_x 540
        // give 540 * 4095 / 1080 = 2047. The products are done in long so that they cannot
        // overflow int.
        if (rect_size != null && matcher != null && matcher.pointMap != null && matcher.pointMap.size() > 0) {
            SparseArray<Point> devPtMap2 = matcher.pointMap;
            int size = devPtMap2.size();
            devPtMap = new SparseArray<Point>(size);
            devPtMap1 = new SparseArray<Point>(size);
            int width = rect_size.x - 1;
            int height = rect_size.y - 1;
            for (int i = 0; i < size; i += 1) {
                int key = devPtMap2.keyAt(i);
                Point pt = devPtMap2.get(key);
                if (pt == null)
                    continue;
                int value_x = rect_x;
                if (width > 0 && pt.x > 0) {
                    value_x = (int) ((long) rect_x * (long) pt.x / (long) width);
                    // The device origin is clamped to [0, pt.x], but the offset computed below is
                    // not clamped.
                    if (value_x < 0)
                        value_x = 0;
                    else if (value_x > pt.x)
                        value_x = pt.x;
                }
                int value_y = rect_y;
                if (height > 0 && pt.y > 0) {
                    value_y = (int) ((long) rect_y * (long) pt.y / (long) height);
                    if (value_y < 0)
                        value_y = 0;
                    else if (value_y > pt.y)
                        value_y = pt.y;
                }
                devPtMap.put(key, new Point(value_x, value_y));
                value_x = x;
                if (width > 0 && pt.x > 0) {
                    value_x = (int) ((long) x * (long) pt.x / (long) width);
                }
                value_y = y;
                if (height > 0 && pt.y > 0) {
                    value_y = (int) ((long) y * (long) pt.y / (long) height);
                }
                devPtMap1.put(key, new Point(value_x, value_y));
            }
        } else {
            devPtMap = null;
            devPtMap1 = null;
        }
        ArrayList list = new ArrayList();
        for (int i = 0, s = segments.size(); i < s; i += 1) {
            SearchEntry orig = (SearchEntry) segments.get(i);
            SearchEntry se = new SearchEntry(orig);
            se.id = 0;
            se.updatedAt = 0;
            if (se.item != null) {
                ControlTable.Control ctrl = new ControlTable.Control(se.item);
                ctrl.rowId = 0;
                se.item = ctrl;
            }
            if (se.extraInfo != null) {
                RecordTable.IdRange ir = new RecordTable.IdRange(orig.extraInfo);
                se.extraInfo = ir;
                ir.id = 0;
                ir.type = 0;
                ir.abuf = null;
            }
            list.add(se);
        }
        EventScript.InputEvent2 ev2 = new EventScript.InputEvent2();
        // start_index and end_index are both inclusive span indices and must be valid positions in
        // spans.
        for (int index = start_index; index <= end_index; index += 1) {
            StrokeReplayer.StrokeSpan span = (StrokeReplayer.StrokeSpan) spans.get(index);
            if (span == null)
                continue;
            // The bounds are moved by the offset first, then their width and height are scaled
            // while left and top stay fixed.
            span.bounds.offset(x, y);
            span.bounds.right = span.bounds.left + (int) ((double) (span.bounds.right - span.bounds.left) * scale_x);
            span.bounds.bottom = span.bounds.top + (int) ((double) (span.bounds.bottom - span.bounds.top) * scale_y);
            for (int seg = span.firstStrokeIndex; seg <= span.lastStrokeIndex; seg += 1) {
                SearchEntry se = (SearchEntry) list.get(seg);
                do {
                    if (!se.isBasic())
                        break;
                    byte[] events = se.extraInfo.buf;
                    if (events == null)
                        break;
                    int last_index;
                    int line;
                    EventScript script = new EventScript(events);
                    last_index = script.count - 1;
                    if (seg == span.firstStrokeIndex) {
                        line = span.startIndex;
                    } else {
                        line = 0;
                    }
                    if (seg == span.lastStrokeIndex) {
                        last_index = span.endIndex;
                    }
                    Point pt2 = null;
                    int devid = -1;
                    Point pt = null;
                    for (int i = line; i <= last_index; i += 1) {
                        if (!script.readEventInto(i, ev2))
                            continue;
                        if (ev2.isXAxis()) {
                            if (devPtMap == null) {
                                // Example without a device map: rect_x 100, value 300, scale_x 1.5
                                // and x 20 give 100 + 300 + 20 = 420.
                                ev2.value = rect_x + (int) ((double) (ev2.value - rect_x) * scale_x) + x;
                            } else {
                                // Device lookups are cached while consecutive events share the
                                // same devid. A device missing from the map falls back to rect_x
                                // and x.
                                if (devid != ev2.devid) {
                                    pt = devPtMap.get(ev2.devid);
                                    pt2 = devPtMap1.get(ev2.devid);
                                    devid = ev2.devid;
                                }
                                int ox = x;
                                if (pt2 != null) {
                                    ox = pt2.x;
                                }
                                int rx = rect_x;
                                if (pt != null) {
                                    rx = pt.x;
                                }
                                ev2.value = rx + (int) ((double) (ev2.value - rx) * scale_x) + ox;
                            }
                        } else if (!ev2.isYAxis()) {
                            // Events that are neither X nor Y axis are not written back.
                            continue;
                        } else {
                            if (devPtMap == null) {
                                ev2.value = rect_y + (int) ((double) (ev2.value - rect_y) * scale_y) + y;
                            } else {
                                if (devid != ev2.devid) {
                                    pt = devPtMap.get(ev2.devid);
                                    pt2 = devPtMap1.get(ev2.devid);
                                    devid = ev2.devid;
                                }
                                int oy = y;
                                if (pt2 != null) {
                                    oy = pt2.y;
                                }
                                int ry = rect_y;
                                if (pt != null) {
                                    ry = pt.y;
                                }
                                ev2.value = ry + (int) ((double) (ev2.value - ry) * scale_y) + oy;
                            }
                        }
                        script.setEvent(i, ev2);
                    }
                    // The script's bytes replace the event buffer before the hash is recomputed.
                    se.extraInfo.buf = script.data;
                    se.extraInfo.computeHash();
                } while (false);
            }
        }
        return list;
    }

    /**
     * Rebuilds segment rows from decoded stroke groups after retiming the selected spans. For each
     * span, the time from startTime to endTime is passed through applyResizeMode, and the
     * difference shifts that span and everything after it. Groups between the selected spans are
     * carried over through collectRange with the running offset. Returns null when time or mode is
     * invalid, no span is selected, packing fails or normalizeSegments rejects the result.
     */
    public static ArrayList<SearchEntry> rebuildSegments(
            ArrayList<SearchEntry> segments,
            ArrayList<StrokeReplayer.StrokeSpan> spans, ArrayList<Integer> span_indices,
            int time, int mode)
    {
        if (!(isRangeValid(time, mode)) ||
                span_indices.size() <= 0) {
            return null;
        }
        SparseArray<GestureBuilder> builders =
                new SparseArray<GestureBuilder>(segments.size());
        int skip = -1;
        for (int i = 0; i < segments.size(); i++) {
            SearchEntry se = segments.get(i);
            if (se == null)
                continue;
            do {
                if (!se.isBasic())
                    break;
                if (se.extraInfo == null)
                    break;
                if (se.extraInfo.abuf == null)
                    break;
                GestureBuilder gb = GestureBuilder.fromBytes(se.extraInfo.abuf);
                if (gb == null)
                    break;
                if (gb.strokes == null || gb.strokes.size() <= 0)
                    break;
                // Builders are keyed by segment index. Only basic segments with stroke bytes that
                // decode into at least one group get one.
                builders.put(i, gb);
            } while (false);
            // A first segment whose item has type 0 supplies the leading delay passed to
            // packChunks.
            if (i == 0 && se.item != null &&
                    se.item.type == 0)
                skip = se.item.timeout;

        }
        ArrayList<GestureBuilder.StrokeGroup> list = new ArrayList<GestureBuilder.StrokeGroup>();
        int prev_seg = -1;
        int prev_index = -1;
        int time_offset = 0;
        for (int i = 0; i < span_indices.size(); i++) {
            StrokeReplayer.StrokeSpan span = spans.get(span_indices.get(i).intValue());
            if (span == null ||
                    (span.startIndex == 0 && segments.get(span.firstStrokeIndex).isFlag16())) {
                continue;
            }
            for (int seg = span.firstStrokeIndex; seg <= span.lastStrokeIndex; seg++) {
                GestureBuilder gb = builders.get(seg);
                if (gb == null)
                    continue;
                ArrayList<GestureBuilder.StrokeGroup> strokes = gb.strokes;
                if (strokes == null || strokes.size() <= 0)
                    continue;
                int last_index;
                int size = strokes.size();
                int first_index = (seg == span.firstStrokeIndex ?
                        span.startIndex : 0);
                if (seg == span.lastStrokeIndex) {
                    last_index = span.endIndex;
                } else {
                    last_index = size - 1;
                }
                // Copies the groups between the previous span's end and this segment's first
                // index, excluding both ends. Because prev_index is the last index already sliced,
                // no group is added twice.
                collectRange(list, prev_seg, prev_index, seg, first_index, builders, time_offset);
                int delta = 0;
                if (seg == span.firstStrokeIndex) {
                    int old_start_time = (int)(span.endTime - span.startTime);
                    // Example: a gap of 400 with time 200 in mode 1 becomes 600, so delta is 200
                    // and every later group moves 200 later. Without a leading delay, the first
                    // span's new gap becomes skip and its own gap becomes 0, so delta is -400
                    // there.
                    int start_time = applyResizeMode(old_start_time, time, mode);
                    if (skip < 0) {
                        skip = start_time;
                        start_time = 0;
                    }
                    delta = start_time - old_start_time;
                }
                List<GestureBuilder.StrokeGroup> sgs =
                        ConvertTask.slice(
                                first_index, last_index,
                                strokes.get(first_index).start + time_offset + delta,
                                strokes);
                for (GestureBuilder.StrokeGroup sg : sgs)
                    list.add(sg);
                // time_offset accumulates every delta, so later spans and the groups collected
                // between them inherit the earlier shifts.
                time_offset += delta;
                prev_index = last_index;
                prev_seg = seg;
            }
        }
        if (builders.size() > 0) {
            // After the last span, the rest up to the end of the highest-keyed builder is
            // collected. Passing strokes.size() as the exclusive end includes its last group.
            int last_seg = builders.keyAt(builders.size() - 1);
            GestureBuilder gb = builders.get(last_seg);
            if (gb != null) {
                ArrayList<GestureBuilder.StrokeGroup> strokes = gb.strokes;
                if (strokes.size() > 0) {
                    collectRange(list, prev_seg, prev_index, last_seg, strokes.size(), builders, time_offset);
                }
            }
        }
        if (skip < 0) {
            skip = 0;
        }
        ArrayList<EventScript> scripts = new ArrayList<EventScript>();
        if (ConvertTask.packChunks(scripts, list, skip) && scripts.size() > 0) {
            ArrayList<SearchEntry> entries = new ArrayList<SearchEntry>();
            for (int i = 0; i < scripts.size(); i++) {
                EventScript script = scripts.get(i);
                SearchEntry se = new SearchEntry();
                // Type codes follow the same run scheme as normalizeSegments: 0 for a single
                // chunk, 1 for the first, 2 for the middle and 3 for the last.
                if (scripts.size() == 1) {
                    se.type = 0;
                } else if (i == 0) {
                    se.type = 1;
                } else if (i == scripts.size() - 1) {
                    se.type = 3;
                } else {
                    se.type = 2;
                }
                RecordTable.IdRange ir = new RecordTable.IdRange();
                se.extraInfo = ir;
                ir.type = 3;
                ir.startTime = script.value;
                ir.recTime = script.span;
                ir.abuf = script.data;
                ir.computeHash();
                entries.add(se);
            }
            if (normalizeSegments(entries, findLeadingSegment(segments)))
                return entries;
        }
        return null;
    }

    /**
     * Returns copies of all segments with the delay before each selected span changed through
     * applyResizeMode. Every copy loses its stroke bytes and gets IdRange type 0. For a span that
     * starts a segment, the script's start value and the IdRange start time are replaced. For a
     * span starting later, that event's delay is replaced and the recorded time moves by the
     * difference. Returns null when time or mode is invalid or no span is selected.
     */
    public static ArrayList shiftSegments(
            ArrayList segments,
            ArrayList spans, ArrayList span_indices,
            int time, int mode)
    {
        if (!(isRangeValid(time, mode)) ||
                span_indices.size() <= 0) {
            return null;
        }
        ArrayList list = new ArrayList();
        int i = 0;
        for (int s = segments.size(); i < s; i++) {
            SearchEntry orig = (SearchEntry) segments.get(i);
            SearchEntry se = new SearchEntry(orig);
            se.id = 0;
            se.updatedAt = 0;
            if (se.item != null) {
                ControlTable.Control ctrl = new ControlTable.Control(se.item);
                ctrl.rowId = 0;
                se.item = ctrl;
            }
            if (se.extraInfo != null) {
                RecordTable.IdRange ir = new RecordTable.IdRange(orig.extraInfo);
                se.extraInfo = ir;
                ir.id = 0;
                ir.type = 0;
                ir.abuf = null;
            }
            list.add(se);
        }
        for (int l = 0, c = span_indices.size(); l < c; l += 1) {
            StrokeReplayer.StrokeSpan span =
                    (StrokeReplayer.StrokeSpan) spans.get((Integer) span_indices.get(l));
            if (span == null)
                continue;
            SearchEntry se = (SearchEntry) list.get(span.firstStrokeIndex);
            do {
                if (!se.isBasic())
                    break;
                if (se.extraInfo.buf == null)
                    break;
                // Spans starting at index 0 of a segment reporting isFlag16 are left untouched.
                if (span.startIndex == 0 && se.isFlag16()) {
                    break;
                }
                EventScript script =
                        new EventScript(se.extraInfo.buf);
                if (span.startIndex == 0) {
                    int result =
                            applyResizeMode(script.value, time, mode);
                    script.setValueAndUpdate(result, 0);
                    se.extraInfo.buf = script.data;
                    se.extraInfo.startTime = result;
                    se.extraInfo.recTime = script.span;
                    se.extraInfo.computeHash();
                } else if (span.startIndex > 0) {
                    EventScript.InputEvent2 ev2 = script.getEvent(span.startIndex);
                    if (ev2 == null)
                        break;
                    int result =
                            applyResizeMode(ev2.delay, time, mode);
                    // Example: a delay of 300 with time 500 in mode 3 becomes 150, so recTime
                    // drops by 150.
                    int delta = result - ev2.delay;
                    ev2.delay = result;
                    script.setEvent(span.startIndex, ev2);
                    se.extraInfo.buf = script.data;
                    se.extraInfo.recTime += delta;
                    se.extraInfo.computeHash();
                }
            } while (false);
        }
        return list;
    }

    /**
     * Appends to list new rows holding the stroke groups of spans from_index through to_index,
     * placed back to back. The first span's lead time becomes the leading delay passed to
     * packChunks. After that, each slice starts where the previous lead time plus trailing time
     * left off. normalizeSegments then runs over the whole list, including entries it held before
     * the call.
     */
    public static boolean appendAdjustedSegments(
            ArrayList<SearchEntry> list,
            ArrayList<SearchEntry> segments,
            ArrayList<StrokeReplayer.StrokeSpan> spans,
            int from_index, int to_index)
    {
        ArrayList<GestureBuilder.StrokeGroup> strokes_list =
                new ArrayList<GestureBuilder.StrokeGroup>();
        if (to_index < 0)
            to_index = from_index;
        int time_offset = -1;
        int other_time = 0;
        for (int k = from_index; k <= to_index; k++) {
            StrokeReplayer.StrokeSpan span = spans.get(k);
            if (span == null)
                continue;
            for (int j = span.firstStrokeIndex; j <= span.lastStrokeIndex; j++) {
                SearchEntry se = segments.get(j);
                do {
                    if (!se.isBasic())
                        break;
                    byte[] buf = se.extraInfo.abuf;
                    if (buf == null)
                        break;
                    GestureBuilder gb = GestureBuilder.fromBytes(buf);
                    if (gb == null)
                        break;
                    ArrayList<GestureBuilder.StrokeGroup> strokes = gb.strokes;
                    if (strokes == null || strokes.size() <= 0)
                        break;
                    int first_index;
                    int last_index;
                    int size = strokes.size();
                    if (j == span.firstStrokeIndex) {
                        first_index = span.startIndex;
                    } else {
                        first_index = 0;
                    }
                    if (j == span.lastStrokeIndex) {
                        last_index = span.endIndex;
                    } else {
                        last_index = size - 1;
                    }
                    int old_start_time = (int)(span.endTime - span.startTime);
                    int other_time2 = (int)(span.lastTime - span.endTime);
                    // Example: span A has lead 100 and tail 50, and span B has lead 200 and tail
                    // 30. A gives time_offset 100, starts at 0 and leaves other_time at 50. B
                    // starts at 50 + 200 = 250 and leaves 280.
                    if (time_offset < 0) {
                        time_offset = old_start_time;
                        old_start_time = 0;
                    }
                    List<GestureBuilder.StrokeGroup> sgs =
                            ConvertTask.slice(
                                    first_index, last_index,
                                    other_time + old_start_time,
                                    strokes);
                    for (GestureBuilder.StrokeGroup sg : sgs)
                        strokes_list.add(sg);
                    other_time += old_start_time + other_time2;
                } while (false);
            }
        }
        // When no groups were found, nothing is appended, and the result depends only on
        // normalizeSegments, which is false for an empty list.
        if (strokes_list.size() > 0) {
            ArrayList<EventScript> scripts = new ArrayList<EventScript>();
            if (!ConvertTask.packChunks(
                    scripts, strokes_list, time_offset) ||
                    scripts.size() <= 0)
                return false;
            for (int k = 0; k < scripts.size(); k += 1) {
                EventScript script = scripts.get(k);
                SearchEntry se = new SearchEntry();
                if (scripts.size() == 1) {
                    se.type = 0;
                } else if (k == 0) {
                    se.type = 1;
                } else if (k == scripts.size() - 1) {
                    se.type = 3;
                } else {
                    se.type = 2;
                }
                RecordTable.IdRange ir = new RecordTable.IdRange();
                se.extraInfo = ir;
                ir.type = 3;
                ir.startTime = script.value;
                ir.recTime = script.span;
                ir.abuf = script.data;
                ir.computeHash();
                list.add(se);
            }
        }
        return normalizeSegments(
                list, findLeadingSegment(segments));
    }

    /**
     * Returns the span indices where a new part begins, framed by 0 and spans.size(). A break
     * comes before span i when its tap time exceeds sleep_time, when the time since the last break
     * exceeds interval, or, with allow_position, when its flags differ from the previous span's. A
     * negative sleep_time or interval disables that test. Null means fewer than two spans or no
     * inner break.
     */
    public static ArrayList<Integer> findBreakPoints(
            ArrayList<StrokeReplayer.StrokeSpan> spans, int sleep_time, int interval,
            boolean allow_position)
    {
        if (spans == null || spans.size() <= 1)
            return null;
        int k = spans.size();
        int flags = 0;
        ArrayList<Integer> positions = new ArrayList<Integer>();
        positions.add(0);
        int rest_time = 0;
        for (int i = 0, s = k - 1; i <= s; i++) {
            StrokeReplayer.StrokeSpan span = spans.get(i);
            if (span == null)
                continue;
            int tap_time = (int)(span.endTime - span.startTime);
            int other_time = (int)(span.lastTime - span.endTime);
            int span_flags = span.flags;
            if (tap_time < 0)
                tap_time = 0;
            if (other_time < 0)
                other_time = 0;
            boolean is_break = false;
            // Example: tap times 100, 900 and 50 with sleep_time 500 break before span 1 only,
            // giving [0, 1, 3].
            if (sleep_time >= 0 && tap_time > sleep_time) {
                is_break = true;
            }
            if (!is_break && interval >= 0 && rest_time > interval) {
                is_break = true;
            }
            if (!is_break && allow_position &&
                    span_flags != flags) {
                is_break = true;
            }
            // Span 0 never causes a break, so flags starting at 0 cannot break on the first span.
            // Null spans do not update flags or rest_time.
            if (is_break && i > 0) {
                if (!positions.contains(Integer.valueOf(i)))
                    positions.add(i);
                rest_time = 0;
            }
            // After a break, rest_time restarts with the breaking span's own tap time and trailing
            // time.
            rest_time += tap_time + other_time;
            flags = span_flags;
        }
        positions.add(k);
        if (positions.size() <= 2)
            return null;
        return positions;
    }

    /**
     * Returns the indices of spans whose tap time, with negatives treated as 0, lies within
     * [min_time, max_time]. Negative bounds mean no bound. Returns null when there are fewer than
     * two spans, segments is null or nothing matches.
     */
    public static ArrayList<Integer> findMatchingIndices(
            ArrayList<SearchEntry> segments,
            ArrayList<StrokeReplayer.StrokeSpan> spans,
            int min_time, int max_time)
    {
        if (spans == null || spans.size() <= 1)
            return null;
        if (segments == null)
            return null;
        ArrayList<Integer> list = new ArrayList<Integer>();
        int i = 0;
        for (int s = spans.size(), c = s - 1; i <= c; i++) {
            StrokeReplayer.StrokeSpan span = spans.get(i);
            if (span != null) {
                int tap_time = (int)(span.endTime - span.startTime);
                if (tap_time < 0)
                    tap_time = 0;
                if (isInRange(tap_time, min_time, max_time))
                    list.add(i);
            }
        }
        if (list.size() <= 0)
            return null;
        return list;
    }

    /**
     * Mode 0 returns value itself. Mode 1 adds value to base_time, mode 2 subtracts it, mode 3
     * scales base_time by value per thousand, and mode 4 divides base_time * 1000 by value. Any
     * other mode gives 0. Negative results become 0. For example, base 400 with value 250 gives
     * 100 in mode 3, and base 400 with value 2000 gives 200 in mode 4. In mode 4, a value of 0
     * returns 0.
     */
    public static int applyResizeMode(int base_time, int value, int mode) {
        switch (mode) {
        case 0:
            break;
        case 1:
            value = base_time + value;
            break;
        case 2:
            value = base_time - value;
            break;
        case 3:
            value = base_time * value / 1000;
            break;
        case 4:
            if (value != 0)
                value = base_time * 1000 / value;
            break;
        default:
            value = 0;
            break;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Returns the first segment only when it is a media item whose item has type 0. Otherwise
     * returns null, and that null is what makes normalizeSegments refuse a list starting with a
     * basic entry that carries bytes.
     */
    public static SearchEntry findLeadingSegment(ArrayList<SearchEntry> segments) {
        if (segments == null)
            return null;
        if (segments.size() > 0) {
            SearchEntry se = segments.get(0);
            do {
                if (!se.isMediaItem())
                    break;
                if (se.item == null)
                    break;
                if (se.item.type != 0)
                    break;
                return se;
            } while (false);
        }
        return null;
    }

    /**
     * Scale counts only when both factors are positive and at least one differs from 1. Otherwise
     * a nonzero offset decides. For example, scale (1,1) with offset (0,0) is false, and scale
     * (0,2) with offset (0,5) is true because of the offset.
     */
    public static boolean isTransformed(PointF scale, Point offset) {
        if (scale != null && offset != null) {
            float sx = scale.x;
            if (!(sx <= 0.0)) {
                float sy = scale.y;
                if (!(sy <= 0.0) && (sx != 1.0 || sy != 1.0))
                    return true;
            }
            return offset.x != 0 || offset.y != 0;
        }
        return false;
    }

    /**
     * Accepts modes 0 to 4. It rejects time 0 in mode 4, which applyResizeMode would otherwise
     * divide by, and it allows a negative time only for modes 1 and 2.
     */
    public static boolean isRangeValid(int time, int mode) {
        if (0 <= mode && mode <= 4) {
            if (time == 0 && mode == 4) {
                return false;
            }
            if (time < 0) {
                return (mode == 1 || mode == 2);
            }
            return true;
        }
        return false;
    }

    /**
     * A negative value never matches. A negative min or max leaves that side unbounded.
     */
    public static boolean isInRange(int value, int min, int max) {
        return
                value >= 0 &&
                        (min < 0 || value >= min) &&
                        (max < 0 || value <= max);
    }
}
