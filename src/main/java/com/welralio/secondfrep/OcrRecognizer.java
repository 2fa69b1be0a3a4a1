/*
 * Reads short strings of digits and punctuation from a bitmap by comparing gradient histograms
 * with stored font templates. recognizeBitmap loads the templates from raw resources, keeping only
 * fonts whose style bits match the control, and turns the rendered, rotated image into gray levels
 * or key-colour distances. It then calls decodeText, which turns Sobel gradients into a signed
 * edge-strength byte map and cuts it into segments with extractSegments (and splitNNRects for
 * components that are too wide). decodeText then prunes, splits and pads those segments through
 * mergeSegments and computePadding, and scores each one with scoreSegment and
 * computeSubpixelWeights. Each segment takes the CHARSET entry of its nearest template, and the
 * characters are joined in reading order into an OcrParam, whose separators normalizeText can
 * rewrite afterwards. Every byte map uses -128 for an empty cell.
 */
package com.welralio.secondfrep;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * All methods are static and keep no state between calls; the public constant arrays are the only
 * shared data, and this class only reads them.
 */
public final class OcrRecognizer {
    /**
     * Parallel to FONT_RES_IDS: entry i names the raw resource at the same index, and
     * recognizeBitmap walks both arrays with one index, so they must keep the same length and
     * order.
     */
    public static final String[] FONT_NAMES = new String[]{
            "roboto", "arial", "impact", "ocrb", "sylfaen",
            "bizudgothic", "linuxlibertine", "lucida", "mincho", "mochiypopone",
            "msserif", "changaone",
            "zs_allerta", "zs_anonymouspro", "zs_audiowide",
            "zs_mitr", "zs_consolas", "zs_novamono", "zs_sharetechmono"};
    public static final int[] FONT_RES_IDS = new int[]{
            R.raw.roboto, R.raw.arial, R.raw.impact, R.raw.ocrb, R.raw.sylfaen,
            R.raw.bizudgothic, R.raw.linuxlibertine, R.raw.lucida, R.raw.mincho, R.raw.mochiypopone,
            R.raw.msserif, R.raw.changaone,
            R.raw.zs_allerta, R.raw.zs_anonymouspro, R.raw.zs_audiowide,
            R.raw.zs_mitr, R.raw.zs_consolas, R.raw.zs_novamono, R.raw.zs_sharetechmono};
    // 0-9 , . : ; / + -
    public static final char[] CHARSET = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            ',', '.', ':', ';', '/', '+', '-'};

    /**
     * Equals the number of CHARSET entries; it sizes the template read buffer in recognizeBitmap
     * (an 8-byte header plus this many vectors of 1024 bytes) and the matches array in decodeText.
     */
    public static final int MAX_SEGMENT_WIDTH = 17;
    // Reverse of the natural segment order, used when reading from the right
    public static final Comparator ORDER_COMPARATOR = (o1, o2) -> ((Segment) o2).compareTo(o1);

    /**
     * Thresholds the signed byte map at colorSeed, where pixels at or above it are foreground, and
     * labels 8-connected components in one raster pass using a union table. Returns one Segment
     * per component, sorted by Segment.compareTo. Returns null when the image is under 2 by 2,
     * colorSeed is -128, or labels run out. Labels are bytes counting up from -127, with -128
     * meaning unlabeled, so at most 255 labels exist at once. When split is set, components wider
     * than charMaxWidth are cut by splitNNRects. Example: with colorSeed 0 a pixel of value 0 is
     * foreground and one of -1 is not.
     */
    public static ArrayList extractSegments(final byte[] gray, final int w, final int h,
                                            byte colorSeed, int charMaxWidth, boolean split) {
        int rasters = gray.length;
        // Label map of the same size as gray; splitNNRects later reads component ids from it.
        byte[] work = new byte[rasters];
        int nLabels;
        // An image narrower or shorter than 2 pixels gives -1 and therefore a null result.
        if (rasters <= 0 || rasters != gray.length || w < 2 || h < 2) {
            nLabels = -1;
        } else if (colorSeed == -128) {
            nLabels = 0;
        } else {
            // Connected component labeling; links maps each label to its representative
            for (int p = 0; p < gray.length; p++) {
                // -128 marks background, so any cell not labeled below stays empty.
                work[p] = -128;
            }
            // links[k] holds the representative of label k - 128; each label starts as its own
            // representative.
            final byte[] links = new byte[256];
            for (int k = 0; k < 256; k++) {
                links[k] = (byte) (k - 128);
            }
            nLabels = 0;
            labeling:
            for (int y = 0; y < h; y++) {
                final int row = w * y;
                for (int x = 0; x < w; x++) {
                    final int pnt = row + x;
                    // Below the threshold: background, left at -128.
                    if (gray[pnt] < colorSeed) {
                        continue;
                    }
                    // Checks the four neighbours already visited (upper-left, up, upper-right,
                    // left) for 8-connectivity, resolving each through links so that joined labels
                    // compare equal.
                    byte label = -128;
                    if (x > 0 && y > 0 && work[pnt - w - 1] != -128) {
                        label = links[work[pnt - w - 1] + 128];
                    }
                    if (y > 0 && work[pnt - w] != -128) {
                        final byte other = links[work[pnt - w] + 128];
                        if (label == -128) {
                            label = other;
                        } else if (label != other) {
                            // Two different components meet at this pixel; mergeLabels records the
                            // join in links and returns the label this pixel takes.
                            label = Labeler.mergeLabels(label, other, links);
                        }
                    }
                    if (x < w - 1 && y > 0 && work[pnt - w + 1] != -128) {
                        final byte other = links[work[pnt - w + 1] + 128];
                        if (label == -128) {
                            label = other;
                        } else if (label != other) {
                            label = Labeler.mergeLabels(label, other, links);
                        }
                    }
                    if (x > 0 && work[pnt - 1] != -128) {
                        final byte other = links[work[pnt - 1] + 128];
                        if (label == -128) {
                            label = other;
                        } else if (label != other) {
                            label = Labeler.mergeLabels(label, other, links);
                        }
                    }
                    // No labeled neighbour, so a new label is needed. At 255 labels the byte range
                    // is used up and compactLabels is asked to reduce the count; if the count it
                    // returns is still out of range, labeling stops and the method returns null.
                    if (label == -128) {
                        if (nLabels >= 255) {
                            nLabels = Labeler.compactLabels(nLabels, work, links);
                            if (nLabels <= 0 || nLabels >= 255) {
                                nLabels = -1;
                                break labeling;
                            }
                        }
                        // Label ids run -127, -126 and so on, so nLabels 0 gives -127, whose links
                        // slot is nLabels + 1.
                        label = (byte) (nLabels - 127);
                        nLabels++;
                    }
                    work[pnt] = label;
                }
            }
            // Final compaction before findRects; rects[i] then belongs to label i - 127, which is
            // why splitNNRects receives group i + 1 and rebuilds the byte as group - 128.
            if (nLabels > 0) {
                nLabels = Labeler.compactLabels(nLabels, work, links);
            }
        }
        if (nLabels <= 0) {
            return null;
        }
        // Entries of the returned array may be null and are skipped below.
        final Rect[] rects = Labeler.findRects(work, w, h, nLabels);
        final ArrayList segs = new ArrayList();
        for (int i = 0; i < rects.length; i++) {
            if (rects[i] != null) {
                // Labels wider than a character are split into character-wide parts
                if (split && rects[i].right - rects[i].left + 1 > charMaxWidth) {
                    // Every part except the first gets LEFTEXCEED and every part except the last
                    // gets RIGHTEXCEED, so later steps know which sides were cut. A non-null but
                    // empty list adds nothing and still skips the whole-box fallback, so that
                    // component yields no segment.
                    final ArrayList nnrs = splitNNRects(work, w, h, rects[i], i + 1, charMaxWidth);
                    if (nnrs != null) {
                        final int nSegs = nnrs.size();
                        for (int s = 0; s < nSegs; s++) {
                            segs.add(new Segment((Rect) nnrs.get(s), charMaxWidth, s > 0, s < nSegs - 1));
                        }
                        continue;
                    }
                }
                // Add if not split into parts
                segs.add(new Segment(rects[i], charMaxWidth, false, false));
            }
        }
        // Orders by left edge, then right, top and bottom.
        Collections.sort(segs);
        return segs;
    }

    /**
     * Re-labels the pixels of one component (group) inside its bounding box, column by column,
     * then picks a left-to-right chain of non-overlapping parts no wider than maxWidth. Returns
     * the parts in image coordinates, all of them as tall as the box. Returns null when the box
     * cannot be cropped or findRects gives null, and may return an empty list.
     */
    private static ArrayList splitNNRects(final byte[] array, final int w, final int h,
                                          final Rect element, final int group, final int maxWidth) {
        ArrayList segments = null;
        // Parts narrower than a quarter of the character width are dropped; e.g. maxWidth 17 gives
        // 4.
        final int minWidth = maxWidth / 4;
        // Crop the element's area out of the label map
        final int left = Math.max(element.left, 0);
        final int top = Math.max(element.top, 0);
        final int right = Math.min(w - 1, element.right);
        final int bottom = Math.min(h - 1, element.bottom);
        // Bounds are inclusive, so a box from column 10 to 25 is 16 wide.
        final int sw = right - left + 1;
        final int sh = bottom - top + 1;
        final int sdata = sw * sh;
        final byte[] src = new byte[sdata];
        final byte[] dest2 = new byte[sdata];
        final byte[] links = new byte[256];
        final ArrayList bounds = new ArrayList();
        // The clamping above keeps the crop inside the map; otherwise the method returns null.
        if (sw > 0 && sh > 0 && left >= 0 && top >= 0 && left + sw <= w && top + sh <= h) {
            for (int y = 0; y < sh; y++) {
                final int srcPnt = left + (y + top) * w;
                final int dstPnt = y * sw;
                for (int x = 0; x < sw; x++) {
                    // src keeps every id in the crop, so pixels of other components inside the box
                    // count as non-group values.
                    src[dstPnt + x] = array[srcPnt + x];
                }
            }
            int districts;
            // districts counts labels in dest2; -1 marks a crop too small to label.
            if (sdata > 0 && sw >= 2 && sh >= 2) {
                // group must map to a byte label; otherwise nothing is labeled and districts stays
                // 0.
                if (group > 0 && group <= 255) {
                    for (int p = 0; p < sdata; p++) {
                        dest2[p] = -128;
                    }
                    for (int k = 0; k < 256; k++) {
                        links[k] = (byte) (k - 128);
                    }
                    // Same encoding as extractSegments: the label byte is group - 128.
                    final byte seed = (byte) (group - 128);
                    districts = 0;
                    // Label the group column by column, one vertical run at a time
                    labeling:
                    for (int x = 0; x < sw; x++) {
                        // Run state is reset for each column, so a run still open at the bottom of
                        // a column is never labeled.
                        int runStart = -1;
                        int runEnd = -1;
                        boolean hasGroup = false;
                        boolean closed = false;
                        for (int y = 0; y < sh; y++) {
                            final int pnt = sw * y + x;
                            final byte value = src[pnt];
                            // A group pixel above background opens a run on the row below it; a
                            // later group pixel, the bottom row or a non-background cell below
                            // closes any run that already has an end.
                            if (value == seed) {
                                if (runStart >= 0 || y >= sh - 1 || src[pnt + sw] != -128) {
                                    if (runEnd >= runStart && runEnd >= 0) {
                                        hasGroup = true;
                                        closed = true;
                                    }
                                } else {
                                    runStart = y + 1;
                                    hasGroup = true;
                                }
                            } else if (x <= 0 || x >= sw - 1 || src[pnt - 1] != seed || src[pnt + 1] != seed) {
                                if (value == -128) {
                                    if (runStart >= 0) {
                                        runEnd = y;
                                    } else if (x > 0 && dest2[pnt - 1] != -128) {
                                        runStart = y;
                                        runEnd = runStart;
                                    }
                                } else if (runStart < 0 && y < sh - 1 && src[pnt + sw] == -128) {
                                    runStart = y + 1;
                                } else if (runEnd >= runStart && runEnd >= 0) {
                                    closed = true;
                                }
                            } else {
                                // A cell between two group pixels in the same row joins the run
                                // and marks it as belonging to the group.
                                if (runStart < 0) {
                                    runStart = y;
                                }
                                runEnd = y;
                                hasGroup = true;
                            }
                            // A closed run is labeled cell by cell with 4-connectivity to the left
                            // and upper cells of dest2, using the same links and compaction scheme
                            // as extractSegments; running out of labels ends the whole scan with
                            // -1.
                            if (hasGroup && closed && runStart >= 0 && runEnd >= 0) {
                                for (; runStart <= runEnd; runStart++) {
                                    final int cell = runStart * sw + x;
                                    byte label = -128;
                                    if (x > 0 && dest2[cell - 1] != -128) {
                                        label = links[dest2[cell - 1] + 128];
                                    }
                                    if (runStart > 0 && dest2[cell - sw] != -128) {
                                        final byte other = links[dest2[cell - sw] + 128];
                                        if (label == -128) {
                                            label = other;
                                        } else if (label != other) {
                                            label = Labeler.mergeLabels(label, other, links);
                                        }
                                    }
                                    if (label == -128) {
                                        if (districts >= 255) {
                                            districts = Labeler.compactLabels(districts, dest2, links);
                                            if (districts <= 0 || districts >= 255) {
                                                districts = -1;
                                                break labeling;
                                            }
                                        }
                                        label = (byte) (districts - 127);
                                        districts++;
                                    }
                                    dest2[cell] = label;
                                }
                                // Reset so that the next run in this column starts fresh.
                                runStart = -1;
                                hasGroup = false;
                                closed = false;
                                runEnd = -1;
                            }
                        }
                    }
                    if (districts > 0) {
                        districts = Labeler.compactLabels(districts, dest2, links);
                    }
                } else {
                    districts = 0;
                }
            } else {
                districts = -1;
            }
            // Boxes of the labeled runs, in crop coordinates.
            final Rect[] found = Labeler.findRects(dest2, sw, sh, districts);
            if (found != null) {
                for (int i = 0; i < found.length; i++) {
                    if (found[i] != null) {
                        // Exclude small sized
                        final int wd = found[i].right - found[i].left + 2;
                        if (wd < minWidth || wd > maxWidth) {
                            continue;
                        }
                        // Exclude thin height
                        if (found[i].top == found[i].bottom) {
                            continue;
                        }
                        // Single-column boxes are dropped too.
                        if (found[i].left == found[i].right) {
                            continue;
                        }
                        bounds.add(found[i]);
                    }
                }
                // Candidates are put in Labeler.BYPOSITION order before the greedy pass.
                Collections.sort(bounds, Labeler.BYPOSITION);
                // ColumnWindow decides which candidate in the current window comes first; its
                // offset moves to each new window start.
                final Labeler.ColumnWindow offsetSorter = new Labeler.ColumnWindow();
                offsetSorter.offset = 0;
                offsetSorter.maxWidth = maxWidth;
                int start = 0;
                final ArrayList rows = new ArrayList();
                final ArrayList results = new ArrayList();
                // Greedy pass: the window [start, start + maxWidth] in crop columns holds the
                // candidates that fit inside it completely, one is taken, and the next window
                // starts just after it. The pass stops when fewer than minWidth columns remain or
                // when no candidate fits.
                while (sw - start >= minWidth) {
                    rows.clear();
                    for (final Rect rect : (ArrayList<Rect>) bounds) {
                        if (rect != null && start <= rect.left && rect.right <= start + maxWidth) {
                            rows.add(rect);
                        }
                    }
                    if (rows.size() <= 0) {
                        break;
                    }
                    offsetSorter.offset = start;
                    Collections.sort(rows, offsetSorter);
                    final Rect sub = (Rect) rows.get(0);
                    // Removing the chosen box keeps it from being picked again.
                    bounds.remove(sub);
                    // Each chosen part grows by one pixel on both sides but never back past start,
                    // and the previous part gives up its extra column when this part needs it, so
                    // consecutive parts do not overlap.
                    final int xPos = Math.max(start, sub.left - 1);
                    // Clamped to the last column of the crop.
                    final int rightPos = Math.min(sw - 1, sub.right + 1);
                    if (!results.isEmpty()) {
                        final Rect prev = (Rect) results.get(results.size() - 1);
                        // Converted to image columns through left; e.g. crop left 100 and xPos 20
                        // give image column 120, so the previous part ends at 119 at most.
                        prev.right = Math.min(prev.right, xPos + left - 1);
                    }
                    // Uses the full crop height, not the candidate's own height.
                    final Rect segRect = new Rect(xPos + left, top, rightPos + left, bottom);
                    results.add(segRect);
                    // The next window starts after the candidate's own right edge, not after the
                    // widened part.
                    start = sub.right + 1;
                }
                segments = results;
            }
        }
        return segments;
    }

    // Spreads each pixel position over 8 bins; units gets the lower bin and normal
    // the share of the pixel that falls into it
    public static void computeSubpixelWeights(int[] units, double[] normal, int values, int left, int top) {
        int i, lastUnit, thisUnit;
        final int angles = 8;
        // center is the padded length: the pixels plus both margins. The parameters named left and
        // top are those two margins, which scoreSegment passes as top/bottom or left/right
        // padding. Each pixel position i + left within that length maps onto 8 equal bins.
        final int center = values + left + top;
        for (i = 0; i < values; ++i) {
            lastUnit = angles * (i + left) / center;
            thisUnit = angles * (i + left + 1) / center;
            units[i] = lastUnit;
            // Either the whole pixel falls in one bin, or its right edge lands exactly on a bin
            // boundary and thisUnit is merely the next bin; in both cases the pixel belongs wholly
            // to lastUnit. This also keeps the second bin below 8 for scoreSegment.
            if (lastUnit == thisUnit || (angles * (i + left + 1) % center == 0)) {
                normal[i] = 1.0;
            } else {
                final double lastStart = (double) angles * (i + left) / (double) center;
                final double lastEnd = (double) angles * (i + left + 1) / (double) center;
                // Share of the pixel before the boundary at thisUnit. Example: values 10 with no
                // margins, i 1: the pixel spans 0.8 to 1.6, so units is 0 and normal is 0.25, and
                // the other 0.75 goes to bin 1.
                normal[i] = ((double) thisUnit - lastStart) / (((double) thisUnit - lastStart) + (lastEnd - (double) thisUnit));
            }
        }
    }

    // Builds the 256-bin direction/position histogram of a segment; returns the total weight
    public static int scoreSegment(final int[] dest, final int[] src, final byte[] gray, final int width, final Segment segment) {
        // The bin index is column bin + 8 * row bin + 64 * direction, so direction codes must be 0
        // to 3 to stay within 256. decodeText passes its direction map as gray and its edge
        // weights as src. A missing box returns -1.
        if (segment.bounds == null) {
            return -1;
        }
        // Cleared first because decodeText reuses one histogram for every segment.
        for (int i = 0; i < dest.length; i++) {
            dest[i] = 0;
        }
        final int w = segment.bounds.right - segment.bounds.left + 1;
        final int h = segment.bounds.bottom - segment.bounds.top + 1;
        final Rect padded = segment.padding;
        // Padding shifts the glyph inside the 8 by 8 grid; without padding the box fills all bins.
        final int topDelta = padded == null ? 0 : padded.top;
        final int bottomDelta = padded == null ? 0 : padded.bottom;
        final int leftDelta = padded == null ? 0 : padded.left;
        final int rightDelta = padded == null ? 0 : padded.right;
        int value, x, y;
        final int[] ly = new int[h];
        final double[] ry = new double[h];
        final int[] lx = new int[w];
        final double[] rx = new double[w];
        computeSubpixelWeights(ly, ry, h, topDelta, bottomDelta);
        computeSubpixelWeights(lx, rx, w, leftDelta, rightDelta);
        // Make histogram
        int weight;
        int score = 0;
        for (y = 0; y < h; y++) {
            final int points = (segment.bounds.top + y) * width;
            int i = ly[y];
            // j is the second row bin when the row straddles a boundary, otherwise it equals i.
            int j = ry[y] >= 1.0 ? i : i + 1;
            for (x = 0; x < w; x++) {
                final int pnt = segment.bounds.left + x + points;
                // Pixels with zero weight add nothing and are skipped, and they also stay out of
                // the returned total.
                if ((weight = src[pnt]) <= 0) {
                    continue;
                }
                value = gray[pnt] * 64;
                final int u = lx[x];
                final int v = rx[x] >= 1.0 ? u : u + 1;
                if (u == v) {
                    if (i == j) {
                        dest[u + value + i * 8] += weight;
                    } else {
                        // Splits the weight between the two row bins, and the second bin gets the
                        // remainder so truncation loses nothing. Example: weight 100 and ry 0.25
                        // give 25 to row i and 75 to row j.
                        final int lcont = (int) (weight * ry[y]);
                        dest[u + value + i * 8] += lcont;
                        dest[u + value + j * 8] += (weight - lcont);
                    }
                } else {
                    if (i == j) {
                        final int lcont = (int) (weight * rx[x]);
                        dest[u + value + i * 8] += lcont;
                        dest[v + value + i * 8] += (weight - lcont);
                    } else {
                        // Bilinear split over four bins; each split gives the remainder to the
                        // second bin, so the four parts still add up to weight.
                        final int lcont = (int) (weight * ry[y]);
                        final int ucont = weight - lcont;

                        int llcont = (int) (lcont * rx[x]);
                        dest[u + value + i * 8] += llcont;
                        dest[v + value + i * 8] += (lcont - llcont);

                        llcont = (int) (ucont * rx[x]);
                        dest[u + value + j * 8] += llcont;
                        dest[v + value + j * 8] += (ucont - llcont);
                    }
                }
                // The returned sum of weights is what decodeText divides by to normalise the
                // histogram.
                score += weight;
            }
        }
        return score;
    }

    /**
     * Merges segments whose column ranges overlap, then gives each remaining segment padding.
     * Short segments get vertical padding up to 75% of deviceHeight, small ones are shifted toward
     * the top or bottom of the alignment band, and narrow ones get horizontal padding up to half
     * their padded height. The list is changed in place and the Segment objects are mutated;
     * scoreSegment later reads this padding.
     */
    public static void mergeSegments(final ArrayList segments, final int deviceHeight, int charWidth) {
        if (segments.size() > 0) {
            // Example: deviceHeight 40 gives a typical height of 30.
            final int typical = deviceHeight * 75 / 100;
            // Merge segments whose horizontal ranges overlap
            final ArrayList scan = new ArrayList();
            final ArrayList removes = new ArrayList();
            // scan is a separate copy, so removals can be tracked in both lists while walking
            // backwards.
            scan.addAll(segments);
            for (int i = scan.size() - 1; i >= 0; i--) {
                final Segment target = (Segment) scan.get(i);
                computePadding(target.bounds.right - target.bounds.left + 1, typical);
                for (int t = scan.size() - 1; t >= 0; t--) {
                    final Segment other = (Segment) scan.get(t);
                    if (target != other) {
                        // Column ranges overlap, counted inclusively. Rows are ignored, so pieces
                        // stacked vertically join into one box.
                        if (target.bounds.left <= other.bounds.right && other.bounds.left <= target.bounds.right) {
                            computePadding(other.bounds.right - other.bounds.left + 1, typical);
                            if (target.bounds != null && target != other) {
                                // other grows to cover target and loses its padding. OVERWIDTH is
                                // recomputed from the new width, while the cut bits of both
                                // segments are kept.
                                other.bounds.union(target.bounds);
                                other.padding = null;
                                other.flagBits = (other.bounds.right - other.bounds.left + 1 > charWidth ? Segment.DETECT_OVERWIDTH : 0) |
                                        (target.flagBits | other.flagBits) &
                                                Segment.DETECT_LEFTEXCEED | (target.flagBits | other.flagBits) &
                                        Segment.DETECT_RIGHTEXCEED;
                                // The matched label no longer fits the changed box.
                                other.label = -1;
                            }
                            // target leaves both lists, so each target is merged at most once.
                            // Because i only decreases, removing scan index i does not shift
                            // entries that are still to be visited.
                            segments.remove(target);
                            scan.remove(i);
                            break;
                        }
                    }
                }
            }

            // Align top/bottom of each segment
            int topAlign = -1, bottomAlign = -1;
            for (int i = 0; i < segments.size(); i++) {
                final Rect r = ((Segment) segments.get(i)).bounds;
                final int h = r.bottom - r.top + 1;
                // Segments at least typical tall set the alignment band: the smallest top and the
                // largest bottom.
                if (h >= typical) {
                    topAlign = topAlign >= 0 ? Math.min(r.top, topAlign) : r.top;
                    bottomAlign = bottomAlign >= 0 ? Math.max(r.bottom, bottomAlign) : r.bottom;
                } else {
                    // Shorter segments get vertical padding up to the typical height, with the odd
                    // row on top. Example: typical 30 and h 21 give margin 9, top 5 and bottom 4.
                    final int margin = typical - h;
                    final int lead = (margin + 1) / 2;
                    final int trail = margin - lead;

                    if (((Segment) segments.get(i)).padding == null) {
                        ((Segment) segments.get(i)).padding = new Rect(0, lead, 0, trail);
                    } else {
                        ((Segment) segments.get(i)).padding.top = lead;
                        ((Segment) segments.get(i)).padding.bottom = trail;
                    }
                }
            }

            // No segment reached the typical height, align to the tallest one
            if (topAlign < 0 || bottomAlign < 0) {
                // In this case every segment got padding in the loop above, so max.padding is
                // non-null.
                int maxH = 0;
                Segment max = null;
                for (int i = 0; i < segments.size(); i++) {
                    if (((Segment) segments.get(i)).bounds.height() > maxH) {
                        maxH = ((Segment) segments.get(i)).bounds.height();
                        max = (Segment) segments.get(i);
                    }
                }
                if (max != null) {
                    topAlign = max.bounds.top - max.padding.top;
                    bottomAlign = max.bounds.bottom + max.padding.bottom;
                }
            }
            // Apply valid alignment range to the smaller
            final int validRange = bottomAlign - topAlign + 1;
            int h;
            Rect bounds;
            for (int i = 0; i < segments.size(); i++) {
                if (segments.get(i) != null) {
                    bounds = ((Segment) segments.get(i)).bounds;
                    // Only segments at most half the height of the band (or of typical, if larger)
                    // are moved.
                    if (bounds != null && (h = bounds.bottom - bounds.top + 1) * 2 <= Math.max(
                            validRange, typical)) {
                        // Up or bottom ?
                        final int headSize = (topAlign + bottomAlign) / 2;
                        final int contSize = (bounds.bottom + bounds.top) / 2;
                        // The segment's centre lies within three quarters of the upper half, so
                        // the padding is redistributed to set the glyph high in its box, keeping
                        // padding.top + padding.bottom unchanged. Example: total padding 22 and h
                        // 8 give m 30, half 15, rest 7, top 4 and bottom 18.
                        if (contSize - topAlign <= (headSize - topAlign) * 3 / 4) {
                            final Rect padding = ((Segment) segments.get(i)).padding;
                            if (padding != null) {
                                final int m = padding.top + h + padding.bottom;
                                final int half = m / 2;
                                final int rest = m - half - h;
                                // rest below 0 means the glyph is taller than half its box, and
                                // the padding stays as it is.
                                if (rest >= 0) {
                                    final int c1 = rest / 2;
                                    padding.top = rest - c1;
                                    padding.bottom = half + c1;
                                }
                            }
                        } else if (bottomAlign - contSize <= (bottomAlign - headSize) * 3 / 4) {
                            final Rect padding = ((Segment) segments.get(i)).padding;
                            if (padding != null) {
                                final int m = padding.top + h + padding.bottom;
                                final int half = m / 2;
                                final int rest = m - half - h;
                                if (rest >= 0) {
                                    final int c1 = rest / 2;
                                    padding.top = half + c1;
                                    padding.bottom = rest - c1;
                                }
                            }
                        }
                    }
                }
                // Horizontal padding is based on the padded height, so a narrow glyph is widened
                // to about half of that height.
                if (segments.get(i) != null && (bounds = ((Segment) segments.get(i)).bounds) != null) {
                    h = bounds.bottom - bounds.top + 1;
                    if (((Segment) segments.get(i)).padding != null) {
                        h += ((Segment) segments.get(i)).padding.top +
                                ((Segment) segments.get(i)).padding.bottom;
                    }

                    final int margin = computePadding(bounds.right - bounds.left + 1, h);
                    if (((Segment) segments.get(i)).padding == null) {
                        ((Segment) segments.get(i)).padding = new Rect(
                                Math.max(0, margin), 0, Math.max(0, margin), 0);
                    } else {
                        ((Segment) segments.get(i)).padding.right =
                                ((Segment) segments.get(i)).padding.left = Math.max(0, margin);
                    }
                }
            }
        }
    }

    /**
     * Per-side margin that brings width w up to at least h / 2, rounding up. Example: w 6 and h 30
     * give margin 9 and return 5, so 6 + 2 * 5 = 16, which reaches 15. Returns 0 when w already
     * reaches h / 2.
     */
    public static int computePadding(int w, int h) {
        // Compute margins for both sides
        final int margin = Math.max(0, h / 2 - w);
        final int mod = margin % 2 == 1 ? 1 : 0;
        return (margin / 2) + mod;
    }

    /**
     * Runs the whole recognition on one image. It builds an edge-strength byte map from Sobel
     * gradients and segments it, then filters, splits and pads the segments. Each segment's
     * histogram is matched to the nearest template by summed absolute difference, and the CHARSET
     * characters are joined in reading order. Returns null for images under 8 by 8 or a gray array
     * of the wrong size, an OcrParam with empty text when no segment is found, and otherwise the
     * text. fg below 0 selects gray input with non-maximum suppression; fg of 0 or more treats
     * gray as a colour distance.
     */
    public static OcrParam decodeText(ArrayList templates, int[] gray, BitSet edges, int width, int height,
                                      int fg, ControlTable.Control control, boolean bitmap) {
        if (width >= 8 && height >= 8) {
            System.currentTimeMillis();
            final int range = width * height;
            final OcrParam current = new OcrParam();
            current.text = null;
            current.fromright = false;
            current.leftright = true;
            current.splitWidth = false;
            current.widthpx = 0;
            current.digits = 0;
            current.separation = 0;
            current.maxdistance = 1000;
            current.debugBitmap = null;
            // Control bits: 8 reads from right to left, 0x40 turns off splitting inside
            // extractSegments, and 0x80 turns on the later width split.
            current.fromright = (control.flag & 8) != 0;
            current.leftright = (control.flag & 0x40) == 0;
            current.splitWidth = (control.flag & 0x80) != 0;
            // Bits 16 to 23 of fromIndex tighten the accepted template distance; e.g. 150 gives
            // (200 - 150) * 10 = 500, while 0 or a value over 200 keeps 1000.
            int param = (control.fromIndex & 0xff0000) >>> 16;
            current.maxdistance = param > 0 && param <= 200 ?
                    (200 - param) * 10 : 1000;
            param = control.readIntKey("widthpx:");
            // The character width must be positive and at most 1.2 times the image height,
            // otherwise the height is used; e.g. height 40 accepts up to 48.
            current.widthpx = param > 0 && param <= height * 12 / 10 ? param : height;
            current.digits = control.readIntKey("digits:");
            int interval = control.readIntKey("separation:");
            // Separation codes 1 to 5 set the largest gap between characters as a fraction of
            // widthpx, any other non-negative code sets two thirds of it, and a negative code
            // gives -1, which turns the check off. Example with widthpx 30: codes 1 to 5 give 10,
            // 7, 5, 3 and 1, and code 0 gives 20.
            current.separation = interval >= 0 && current.widthpx > 0 ?
                    (interval == 1 ? Math.max(1, current.widthpx / 3) :
                            (interval == 2 ? Math.max(1, current.widthpx / 4) :
                                    (interval == 3 ? Math.max(1, current.widthpx / 6) :
                                            (interval == 4 ? Math.max(1, current.widthpx / 8) :
                                                    (interval == 5 ? 1 : Math.max(1, current.widthpx * 2 / 3)))))) : -1;
            final int scanTopLine = Math.max(current.widthpx / 8, 1);
            param = control.fromIndex;
            // The low byte of fromIndex, shifted to signed, sets the level under which edge bytes
            // are cleared after segmentation and the value given to border pixels. A byte of 0
            // defaults to -96, which matches a gradient magnitude of about 64.
            byte longLines = (byte) ((param & 0xff) - 128);
            if (longLines == -128) {
                longLines = -96;
            }
            // The second byte is the foreground threshold for extractSegments; a byte of 0
            // defaults to 0, a magnitude of about 256. It is raised to at least longLines.
            byte shortLines = (byte) (((param & 0xff00) >>> 8) - 128);
            if (shortLines == -128) {
                shortLines = 0;
            }
            if (longLines > shortLines) {
                shortLines = longLines;
            }
            // recognizeBitmap passes -1 for plain gray input and 24 for key-colour distance.
            final boolean preferLight = fg < 0;
            // One direction code from 0 to 3 per pixel; cells that are not filtered keep 0.
            final byte[] directions = new byte[range];
            final int rightLine = width - 1;
            final int topLine = height - 1;
            byte[] dest;
            // gray must hold exactly width * height values, otherwise null is returned.
            if (gray.length > 0 && gray.length % width == 0 && range == gray.length) {
                final int[] mag = new int[gray.length];
                dest = new byte[gray.length];
                // Rows covered by set bits in edges are skipped instead of filtered
                int detectEdge = 0;
                // detectEdge is the row of the next set bit in edges, or -1 when there is none or
                // the image is too small.
                if (edges == null || 2 >= rightLine || 2 >= topLine || (detectEdge = edges.nextSetBit(0)) < 0
                        || (detectEdge /= width) > height) {
                    detectEdge = -1;
                }
                for (int y = 1; y < topLine; y++) {
                    final int mid = y * width;
                    int leftDetectEdge;
                    // For rows at or just below a set bit, leftDetectEdge is a column found by
                    // ImageUtils.findNearestSetBit on the row above, and pixels from that column
                    // on take the skip path.
                    if (detectEdge >= 0 && y <= detectEdge + 1) {
                        leftDetectEdge = ImageUtils.findNearestSetBit(edges, 0, y - 1, width);
                        detectEdge = edges.nextSetBit(mid);
                        if (detectEdge >= 0 && (detectEdge /= width) > height) {
                            detectEdge = -1;
                        }
                    } else {
                        leftDetectEdge = -1;
                    }
                    for (int x = 1; x < rightLine; x++) {
                        int newX;
                        // The skip path moves x to a column where bit rows y - 1, y and y + 1 are
                        // all clear, searching with nextClearBit. That column itself gets no
                        // gradient. x of -1 ends the current row and -2 ends all rows.
                        if (leftDetectEdge >= 0 && x >= leftDetectEdge - 1 &&
                                (newX = leftDetectEdge + 1 - x) >= 0) {
                            final int prevRow = y - 1;
                            final int up = prevRow * width;
                            final int end = edges.nextClearBit(x + newX + up);
                            clearRun:
                            {
                                if (end < 0) {
                                    x = -2;
                                } else {
                                    if (end / width <= prevRow) {
                                        x = end % width;
                                        int step = 1;
                                        while (true) {
                                            final int pnt = up + x;
                                            if (!edges.get(pnt) && !edges.get(pnt + width)
                                                    && !edges.get(width * 2 + pnt)) {
                                                break clearRun;
                                            }
                                            final int next = edges.nextClearBit(step * width + pnt);
                                            if (next < 0 || next / width > prevRow + step) {
                                                break;
                                            }
                                            x = next % width;
                                            if (++step > 2) {
                                                step = 0;
                                            }
                                        }
                                    }
                                    x = -1;
                                }
                            }
                            if (x < 0) {
                                if (x == -2) {
                                    y = topLine;
                                }
                                break;
                            }
                            leftDetectEdge = ImageUtils.findNearestSetBit(edges, x + 1, prevRow, width);
                        } else {
                            // Sobel gradient
                            final int primary = mid + x;
                            final int above = primary - width;
                            final int below = primary + width;
                            final int upLeft = gray[above - 1];
                            final int downLeft = gray[below - 1];
                            final int upRight = gray[above + 1];
                            final int downRight = gray[below + 1];
                            final int gradx = gray[primary + 1] * 2 - gray[primary - 1] * 2 + upRight + downRight - upLeft - downLeft;
                            final int grady = gray[above] * 2 - gray[below] * 2 + upLeft + upRight - downLeft - downRight;
                            // major ends up as the larger absolute component and minor as the
                            // smaller, as the length formula below needs.
                            int major = gradx < 0 ? -gradx : gradx;
                            int minor = grady < 0 ? -grady : grady;
                            if (major < minor) {
                                final int swap = minor;
                                minor = major;
                                major = swap;
                            }
                            // Approximates the gradient length with shifts
                            mag[primary] = (major << 8) + (major << 3) - (major << 4) - (major << 1) + (minor << 7) - (minor << 5)
                                    + (minor << 3) - (minor << 1) >>> 8;
                            // Direction code by slope: 0 when |grady| < 0.4 |gradx|, 1 when
                            // |grady| > 2.4 |gradx| or gradx is 0, else 2 for equal signs and 3
                            // for opposite signs. The values 0.4 and 2.4 are close to tan 22.5 and
                            // tan 67.5 degrees.
                            directions[primary] = gradx == 0 ? (byte) 1 :
                                    (grady == 0 ? (byte) 0 :
                                            ((grady * 5 < 0 ? -(grady * 5) : grady * 5) < (gradx * 2 < 0 ? -(gradx * 2) : gradx * 2) ?
                                                    (byte) 0 : ((grady * 5 < 0 ? -(grady * 5) : grady * 5) > (gradx * 2 < 0 ? -(gradx * 2) : gradx * 2) * 6 ?
                                                    (byte) 1 : ((gradx > 0 && grady > 0) || (gradx < 0 && grady < 0) ?
                                                    (byte) 2 : (byte) 3))));
                        }
                    }
                }
                // The top and bottom rows are never filtered and are set to empty.
                for (int x = 0; x < width; x++) {
                    dest[x] = -128;
                }
                for (int x = width * topLine; x < gray.length; x++) {
                    dest[x] = -128;
                }
                // Non-maximum suppression: a pixel survives only if its magnitude is at least that
                // of both neighbours along its code (0 left/right, 1 up/down, 2
                // upper-right/lower-left, 3 upper-left/lower-right).
                if (preferLight) {
                    // Keep only local maxima along the gradient direction
                    for (int y = 1; y < topLine; y++) {
                        final int is = y * width;
                        dest[is] = -128;
                        for (int x = 1; x < rightLine; x++) {
                            final int pnt = x + is;
                            final int value = mag[pnt];
                            switch (directions[pnt]) {
                                case 0:
                                    // The strength byte is magnitude / 2 shifted to signed; e.g.
                                    // 200 gives -28, and 510 or more saturates at 127.
                                    dest[pnt] = value >= mag[pnt - 1] && value >= mag[pnt + 1] ?
                                            (value < 510 ? (byte) ((value >>> 1) - 128) : 127) : -128;
                                    break;
                                case 1:
                                    dest[pnt] = value >= mag[pnt - width] && value >= mag[pnt + width] ?
                                            (value < 510 ? (byte) ((value >>> 1) - 128) : 127) : -128;
                                    break;
                                case 2:
                                    dest[pnt] = value >= mag[pnt - width + 1] && value >= mag[pnt + width - 1] ?
                                            (value < 510 ? (byte) ((value >>> 1) - 128) : 127) : -128;
                                    break;
                                case 3:
                                    dest[pnt] = value >= mag[pnt - width - 1] && value >= mag[pnt + width + 1] ?
                                            (value < 510 ? (byte) ((value >>> 1) - 128) : 127) : -128;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Clear other unused areas
                        for (int x = rightLine; x < width; x++) {
                            dest[x + is] = -128;
                        }
                    }
                } else {
                    // Colour-distance input keeps every magnitude, without suppression.
                    for (int y = 1; y < topLine; y++) {
                        final int is = y * width;
                        dest[is] = -128;
                        for (int x = 1; x < rightLine; x++) {
                            dest[is + x] = (mag[is + x] < 510 ? (byte) ((mag[is + x] >>> 1) - 128) : 127);
                        }
                        // Clear other unused areas
                        for (int x = rightLine; x < width; x++) {
                            dest[x + is] = -128;
                        }
                    }
                }
            } else {
                dest = null;
            }
            if (dest == null) {
                return null;
            }
            // Pixels whose value is under fg lose their edge strength.
            if (fg >= 0 && width >= 4 && height >= 4 && dest.length >= range) {
                for (int i = 0; i < dest.length; i++) {
                    if (gray[i] < fg) {
                        dest[i] = -128;
                    }
                }
            }
            // Border pixels whose value is under fg get longLines, with a direction code chosen
            // from which neighbours are strong, so they survive the later removal of values under
            // longLines.
            if (fg >= 0 && width >= 4 && height >= 4 && dest.length >= range) {
                // Set dark border pixels to longLines
                for (int x = 1; x < rightLine; x++) {
                    if (dest[x] < longLines && dest[x + width] < longLines && gray[x] < fg) {
                        dest[x] = longLines;
                        if (x == width - 2) {
                            directions[x] = 2;
                        } else {
                            directions[x] = 1;
                        }
                    }
                }
                int end = dest.length - 1;
                // Bottom row, without its two corners.
                for (int x = dest.length - width + 1; x < end; x++) {
                    if (dest[x] < longLines && dest[x - width] < longLines && gray[x] < fg) {
                        dest[x] = longLines;
                        if (x == end - width) {
                            directions[x] = 2;
                        } else if (x == dest.length - 2) {
                            directions[x] = 3;
                        } else {
                            directions[x] = 1;
                        }
                    }
                }
                end = dest.length - width;
                int is = width;
                // Walks rows 1 to height - 2: first the left pixel of row is, then, after
                // advancing, the right pixel of that same row.
                while (is < end) {
                    if (dest[is] < longLines && dest[is + 1] < longLines && gray[is] < fg) {
                        dest[is] = longLines;
                    }
                    is += width;
                    final int last = is - 1;
                    if (dest[last] < longLines && dest[is - 2] < longLines && gray[last] < fg) {
                        dest[last] = longLines;
                    }
                }
                // Each corner is checked against a diagonal neighbour, and its code depends on
                // which side neighbours are strong.
                if (dest[0] < longLines && dest[width + 1] < longLines && gray[0] < fg) {
                    dest[0] = longLines;
                    if (dest[1] >= longLines) {
                        directions[0] = dest[width] >= longLines ? (byte) 3 : (byte) 1;
                    } else {
                        directions[0] = dest[width] >= longLines ? (byte) 0 : (byte) 3;
                    }
                }
                if (dest[rightLine] < longLines) {
                    final int below = rightLine + width;
                    if (dest[below - 1] < longLines && gray[rightLine] < fg) {
                        dest[rightLine] = longLines;
                        if (dest[width - 2] >= longLines) {
                            directions[rightLine] = dest[below] >= longLines ? (byte) 2 : (byte) 1;
                        } else {
                            directions[rightLine] = dest[below] >= longLines ? (byte) 0 : (byte) 2;
                        }
                    }
                }
                end = dest.length - width;
                if (dest[end] < longLines) {
                    final int above = end - width;
                    if (dest[above + 1] < longLines && gray[end] < fg) {
                        dest[end] = longLines;
                        if (dest[end + 1] >= longLines) {
                            directions[end] = dest[above] >= longLines ? (byte) 2 : (byte) 1;
                        } else {
                            directions[end] = dest[above] >= longLines ? (byte) 0 : (byte) 2;
                        }
                    }
                }
                end = dest.length - 1;
                if (dest[end] < longLines) {
                    final int above = end - width;
                    if (dest[above - 1] < longLines && gray[end] < fg) {
                        dest[end] = longLines;
                        if (dest[dest.length - 2] >= longLines) {
                            directions[end] = dest[above] >= longLines ? (byte) 3 : (byte) 1;
                        } else {
                            directions[end] = dest[above] >= longLines ? (byte) 0 : (byte) 3;
                        }
                    }
                }
            }
            System.currentTimeMillis();
            // Segmentation uses shortLines as the foreground threshold and widthpx as the
            // character width; leftright enables the cutting of components that are too wide.
            final ArrayList segs = extractSegments(dest, width, height, shortLines, current.widthpx,
                    current.leftright);
            // Finding no component still returns an OcrParam, with empty text, unlike the null
            // returned for bad input.
            if (segs == null) {
                current.text = "";
                return current;
            }
            // Because of the default above, longLines is never -128 here, so weak edges are always
            // cleared.
            if (longLines != -128) {
                for (int i = 0; i < dest.length; i++) {
                    if (dest[i] < longLines) {
                        dest[i] = -128;
                    }
                }
            }
            final int length = dest.length;
            int[] charHist = new int[length];
            for (int x = 0; x < dest.length; x++) {
                // Weights from 0 to 255: the strength byte plus 128, so empty cells weigh 0.
                charHist[x] = dest[x] - -128;
            }
            final int detectw = current.widthpx;
            // Example: height 100 gives 10, so a segment wider than widthpx and at most 10 rows
            // tall is dropped.
            final int charHeight = height * 10 / 100;
            // Drop segments wider than a character that are at most 10% of the height
            for (final Iterator iter = segs.iterator(); iter.hasNext(); ) {
                final Segment segment = (Segment) iter.next();
                if (segment != null && segment.bounds != null) {
                    if (segment.bounds.right - segment.bounds.left + 1 <= detectw) {
                        continue;
                    }
                    if (segment.bounds.bottom - segment.bounds.top + 1 > charHeight) {
                        continue;
                    }
                    iter.remove();
                }
            }
            // Mark inside contained subsegments to remove at the next
            final int count = segs.size();
            // Rect.contains also accepts an equal rectangle, so two segments with identical bounds
            // mark each other and both are removed.
            for (int i = 0; i < count; i++) {
                final Segment merge = (Segment) segs.get(i);
                if (merge != null && merge.bounds != null) {
                    merge.contained = false;
                    for (int j = 0; j < count; j++) {
                        if (i != j) {
                            final Segment merged = (Segment) segs.get(j);
                            if (merged == null || merged.bounds == null) {
                                continue;
                            }
                            if (merged.bounds.contains(merge.bounds)) {
                                merge.contained = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Remove inside contained subsegments
            segs.removeIf(seg -> ((Segment) seg).contained);
            // Suppress invalid/noisy segment
            for (final Iterator iter = segs.iterator(); iter.hasNext(); ) {
                final Segment seg = (Segment) iter.next();
                if (seg == null || seg.bounds == null) {
                    continue;
                }
                // Scan bitmap rectangle, if less than 2 x max(w,h) pixels, reject it
                final int w = seg.bounds.right - seg.bounds.left + 1;
                final int h = seg.bounds.bottom - seg.bounds.top + 1;
                // Example: a 10 by 20 box needs at least 40 pixels with non-zero weight.
                int nPixels = 0;
                for (int y = 0; y < h; y++) {
                    final int pnt = (seg.bounds.top + y) * width;
                    for (int x = 0; x < w; x++) {
                        if (charHist[seg.bounds.left + x + pnt] > 0) {
                            nPixels++;
                        }
                    }
                }
                if (nPixels < Math.max(w, h) * 2) {
                    iter.remove();
                }
            }
            // Split segments wider than a character
            if (current.splitWidth) {
                final int charMax = current.widthpx;
                final int scissorMinW = charMax / 4;
                final boolean rightside = current.fromright;
                final ArrayList news = new ArrayList();
                for (int s = segs.size() - 1; s >= 0; s--) {
                    final Segment seg = (Segment) segs.get(s);
                    if (seg == null || seg.bounds == null) {
                        continue;
                    }
                    final int w = seg.bounds.right - seg.bounds.left + 1;
                    // A segment is cut only if it is wider than widthpx and at least two quarter
                    // widths wide.
                    if (w <= charMax || w < (scissorMinW * 2)) {
                        continue;
                    }
                    segs.remove(s);
                    int det = w / charMax;
                    int partWidth;
                    int remain;
                    // Spread the width evenly over one more part if the rest is wide enough
                    if (w % charMax > 0 && charMax > scissorMinW &&
                            w / scissorMinW > det) {
                        // Example: charMax 20 and w 50 give det 2 with remainder 10; since 50 / 5
                        // = 10 > 2, det becomes 3, partWidth 16 and remain 2, so the first two
                        // parts are 17 wide and the last 16, which adds up to 50.
                        det++;
                        partWidth = w / det;
                        remain = w - partWidth * det;
                    } else {
                        // Exact multiples are cut into parts exactly charMax wide.
                        partWidth = charMax;
                        remain = 0;
                    }
                    // cut segment
                    if (rightside) {
                        // Cuts from the right edge leftwards, each part ending one column before
                        // the start of the previous one.
                        int y1 = seg.bounds.right;
                        for (int x = 0; x < det; x++) {
                            // The first remain parts are partWidth + 1 wide and the rest are
                            // partWidth wide.
                            int subx = y1 - partWidth;
                            if (x >= remain) {
                                subx++;
                            }
                            final Rect rc = new Rect(subx, seg.bounds.top,
                                    y1, seg.bounds.bottom);
                            y1 = subx - 1;
                            // In cutting order, every part except the first gets LEFTEXCEED and
                            // every part except the last gets RIGHTEXCEED.
                            final Segment se = new Segment(rc, charMax, x != 0,
                                    x != det - 1);
                            news.add(se);
                        }
                    } else {
                        // The same cut, from the left edge rightwards.
                        int y1 = seg.bounds.left;
                        for (int x = 0; x < det; x++) {
                            int subx = y1 + partWidth;
                            if (x >= remain) {
                                subx--;
                            }
                            Rect rc = new Rect(y1, seg.bounds.top,
                                    subx, seg.bounds.bottom);
                            y1 = subx + 1;
                            final Segment se = new Segment(rc, charMax, x != 0,
                                    x != det - 1);
                            news.add(se);
                        }
                    }
                }
                // New parts are added only after the loop, so the backward walk never visits them;
                // the sort restores position order.
                segs.addAll(news);
                Collections.sort(segs);
            }
            // Merges overlapping segments and sets the padding that scoreSegment reads.
            mergeSegments(segs, height, current.widthpx);
            // Draw the segment frames into a debug bitmap if requested
            if (bitmap) {
                final int size = segs.size();
                final Rect[] bounds = new Rect[size];
                for (int i = 0; i < size; i++) {
                    // The frames are copies that include the padding, clipped to the last column
                    // and row so the drawing loops stay inside dst.
                    bounds[i] = new Rect(((Segment) segs.get(i)).bounds);
                    if (((Segment) segs.get(i)).padding != null) {
                        bounds[i].left -= ((Segment) segs.get(i)).padding.left;
                        bounds[i].top -= ((Segment) segs.get(i)).padding.top;
                        bounds[i].right += ((Segment) segs.get(i)).padding.right;
                        bounds[i].bottom += ((Segment) segs.get(i)).padding.bottom;

                        bounds[i].intersect(0, 0, rightLine, topLine);
                    }
                }
                Bitmap debug;
                if (width > 2 && length >= 9) {
                    final int[] dst = new int[length];
                    for (int p = 0; p < length; p++) {
                        // The background shows the edge weights as gray.
                        int planeGray = charHist[p] & 0xff;
                        dst[p] = Color.argb(255, planeGray, planeGray, planeGray);
                    }
                    for (int i = 0; i < size; i++) {
                        int color;
                        // Colours repeat every four segments, so neighbouring frames differ.
                        switch (i % 4) {
                            case 1:
                                color = 0xFFFF00FF;
                                break;
                            case 2:
                                color = 0xFFFFFF00;
                                break;
                            case 3:
                                color = 0xFF00FF00;
                                break;
                            default:
                                color = 0xFF00FFFF;
                                break;
                        }
                        final Rect rect = bounds[i];
                        final int frameTop = rect.top;
                        for (int x = rect.left; x <= rect.right; x++) {
                            dst[frameTop * width + x] = color;
                        }
                        final int frameBottom = rect.bottom;
                        for (int x = rect.left; x <= rect.right; x++) {
                            dst[frameBottom * width + x] = color;
                        }
                        final int frameLeft = rect.left;
                        for (int y = rect.top + 1; y < rect.bottom; y++) {
                            dst[y * width + frameLeft] = color;
                        }
                        final int frameRight = rect.right;
                        for (int y = rect.top + 1; y < rect.bottom; y++) {
                            dst[y * width + frameRight] = color;
                        }
                    }
                    // length / width is the image height, because dest holds width * height cells.
                    debug = Bitmap.createBitmap(dst, width, length / width,
                            Bitmap.Config.ARGB_8888);
                } else {
                    debug = null;
                }
                current.debugBitmap = debug;
            }
            // Match segments with templates
            final int[] hist = new int[256];
            final ArrayList results = new ArrayList();
            final int[] matches = new int[MAX_SEGMENT_WIDTH];
            for (int i = 0; i < segs.size(); i++) {
                final Segment seg = (Segment) segs.get(i);
                if (seg == null || seg.bounds == null) {
                    continue;
                }
                // charHist supplies the weights and directions selects the direction plane of each
                // bin.
                int score = scoreSegment(hist, charHist, directions, width, seg);
                if (score <= 0) {
                    continue;
                }
                if (score > 0) {
                    for (int j = 0; j < 256; j++) {
                        // Normalised to parts per thousand of the total weight, so segments of any
                        // size compare alike; e.g. a bin of 250 with score 2000 becomes 125.
                        hist[j] = hist[j] * 1000 / score;
                    }
                }
                seg.label = -1;
                // Find min distance
                int min = Integer.MAX_VALUE;
                int scoreIndex = -1;
                // The nearest template over all fonts wins, and its index k within its font
                // becomes the CHARSET index, so each font's vectors follow CHARSET order.
                // Templates farther than maxdistance are ignored, and when none is near enough the
                // label stays -1.
                for (final FontTemplates template : (ArrayList<FontTemplates>) templates) {
                    for (int k = 0; k < template.count; k++) {
                        int distance;
                        if (template.templates != null && k >= 0 && k < template.templates.length) {
                            final int[] vector = template.templates[k];
                            // The distance is the sum of absolute bin differences.
                            if (256 == vector.length) {
                                distance = 0;
                                for (int n = 0; n < 256; n++) {
                                    distance = Math.abs(hist[n] - vector[n]) + distance;
                                }
                            } else {
                                distance = -1;
                            }
                        } else {
                            distance = -1;
                        }

                        matches[k] = distance;
                        if (distance > current.maxdistance) {
                            continue;
                        }
                        if (min > distance) {
                            min = distance;
                            scoreIndex = k;
                        }
                    }
                }
                seg.label = scoreIndex;
            }
            // Sort final segments
            if (current.fromright) {
                Collections.sort(segs, ORDER_COMPARATOR);
            } else {
                Collections.sort(segs);
            }
            current.text = "";
            // det holds the far edge of the last accepted character, and is -1 before the first
            // one.
            int det = -1;
            int gap;
            for (int i = 0; i < segs.size(); i++) {
                final Segment seg = (Segment) segs.get(i);
                if (seg == null || seg.bounds == null || seg.getCharacter() == null) {
                    continue;
                }
                // offsetx is the near edge of this segment in reading direction and posx its far
                // edge.
                final int offsetx = current.fromright ? seg.bounds.right : seg.bounds.left;
                final int posx = current.fromright ? seg.bounds.left : seg.bounds.right;
                // Example, reading from the left: previous right edge 40, next left edge 55,
                // separation 10 give a gap of 15, so this segment is skipped and det stays at 40.
                if (det >= 0) {
                    gap = offsetx - det;
                    // Reading from the right, offsetx lies left of det, so the sign is flipped to
                    // get a positive gap.
                    if (current.fromright) {
                        gap *= -1;
                    }
                    if (current.separation > 0 && gap > current.separation) {
                        continue;
                    }
                }
                det = posx;
                if (current.fromright) {
                    // Characters read from the right are put in front, so the text still runs left
                    // to right.
                    current.text = seg.getCharacter() + current.text;
                } else {
                    current.text = current.text + seg.getCharacter();
                }
                // Stops once the requested number of characters is collected; digits of 0 or less
                // means no limit.
                if (current.digits > 0 && current.digits <= current.text.length())
                    break;
            }
            return current;
        }
        return null;
    }

    /**
     * Loads the histogram templates of every font in FONT_RES_IDS whose style bits pass the masks
     * in control.flag. Renders the selected area of the source through
     * TemplateMatcher.renderMasked and rotates it as the flag asks. Converts it to gray levels or
     * to the distance from a key colour, and hands everything to decodeText. Returns null when no
     * font qualifies, flip or its bitmap is missing, rendering fails, or the image is under 8 by
     * 8.
     */
    public static OcrParam recognizeBitmap(final Bitmap source, int density, Selections.AppRef metrics,
                                           ControlTable.Control control, DecodedImage flip, Resources resources, TaskMonitor device,
                                           boolean bitmap) {
        IntBuffer intBuffer;
        final ArrayList results = new ArrayList();
        // Template file: count and flags, then up to MAX_SEGMENT_WIDTH vectors of 256 ints
        final int maxWriteSize = MAX_SEGMENT_WIDTH * 1024 + 8;
        // Style bits a font must have
        int flags = ((control.flag & 0x1000000) != 0 ? 1 : 0) |
                ((control.flag & 0x4000000) != 0 ? 2 : 0) |
                ((control.flag & 0x10000000) != 0 ? 4 : 0);
        // Style bits a font must not have
        int infmask = ((control.flag & 0x2000000) != 0 ? 1 : 0) |
                ((control.flag & 0x8000000) != 0 ? 2 : 0) |
                ((control.flag & 0x20000000) != 0 ? 4 : 0);
        // One read buffer is shared by all fonts.
        final byte[] buffer = new byte[maxWriteSize];
        for (int i = 0; i < FONT_NAMES.length; i++) {
            final String font = FONT_NAMES[i];
            final int resId = FONT_RES_IDS[i];
            FontTemplates temp = null;
            // A resource id of 0 is skipped; a missing resource or a read error drops only that
            // font.
            if (resources != null && resId != 0 && maxWriteSize > 0) {
                temp = new FontTemplates();
                temp.flags = 0;
                temp.count = 0;
                try (InputStream in = resources.openRawResource(resId)) {
                    if (in == null) {
                        temp = null;
                    } else {
                        int x;
                        int k = 0;
                        // read may return fewer bytes than asked, so the loop keeps reading until
                        // the stream ends or the buffer is full.
                        while ((x = in.read(buffer, k, maxWriteSize - k)) >= 0 &&
                                (k += x) < maxWriteSize) {
                        }
                    }
                } catch (Resources.NotFoundException | IOException e) {
                    temp = null;
                }
                if (temp != null) {
                    // Put bin data to buffer, must use LITTLE ENDIAN !
                    intBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                    // Header: the vector count, then the style flags.
                    temp.count = intBuffer.get();
                    temp.flags = intBuffer.get();
                    // A file with no vectors is treated like a missing one.
                    if (temp.count > 0) {
                        temp.templates = new int[temp.count][256];
                        for (int x = 0; x < temp.count; x++) {
                            intBuffer.get(temp.templates[x], 0, 256);
                        }
                    } else {
                        temp = null;
                    }
                }
            }
            if (temp == null || temp.templates == null) {
                continue;
            }
            // Example: flag bits 0x1000000 and 0x8000000 give flags 1 and infmask 2, so a font
            // must have style bit 1 and must lack bit 2.
            if (flags != 0 && (temp.flags & flags) != flags) {
                continue;
            }
            if (infmask != 0 && (temp.flags & infmask) != 0) {
                continue;
            }
            results.add(temp);
        }
        if (results.size() <= 0) {
            return null;
        }
        if (flip == null || flip.bitmap == null) {
            return null;
        }
        Bitmap input = TemplateMatcher.renderMasked(source, density, metrics, flip, device);
        if (input == null) {
            return null;
        }
        // Flag bits 1 and 2 choose a rotation of 90, 180 or 270 degrees through
        // FileUtils.rotateBitmap; 0 leaves the image as it is.
        switch (control.flag & 6) {
            case 2:
                input = FileUtils.rotateBitmap(input, 90.0F);
                break;
            case 4:
                input = FileUtils.rotateBitmap(input, 180.0F);
                break;
            case 6:
                input = FileUtils.rotateBitmap(input, 270.0F);
                break;
            default:
                break;
        }
        // decodeText needs at least 8 by 8 too; checking here skips the pixel conversion.
        if (input.getWidth() < 8 || input.getHeight() < 8) {
            return null;
        }
        intBuffer = FileUtils.getPixelBuffer(input);
        final int w = input.getWidth();
        final int h = input.getHeight();
        final int keyColor = control.reservedInt;
        int[] gray;
        // Without a key color use gray levels, else the distance to the key color
        if (keyColor == 0) {
            // keyColor 0 means no key colour, and the channel is taken by FastCornerDetector with
            // a flag for the native byte order.
            gray = FastCornerDetector.extractChannel(intBuffer.array(), 8, ByteOrder.LITTLE_ENDIAN ==
                    ByteOrder.nativeOrder());
        } else {
            int[] pixels = intBuffer.array();
            final boolean littleEndian = ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder();
            if (pixels != null && pixels.length > 0) {
                final int red = Color.red(keyColor);
                final int green = Color.green(keyColor);
                final int blue = Color.blue(keyColor);
                final int length = pixels.length;
                gray = new int[length];
                // The byte order decides where red sits in the packed int: the lowest byte in
                // little-endian order, the top byte otherwise.
                if (littleEndian) {
                    for (int p = 0; p < length; p++) {
                        // Sum of absolute channel differences; e.g. (200, 100, 50) against a key
                        // of (180, 120, 40) gives 20 + 20 + 10 = 50.
                        int distance = Math.abs((pixels[p] & 0xff) - red);
                        distance = Math.abs((pixels[p] >> 8 & 0xff) - green) + distance;
                        gray[p] = Math.abs((pixels[p] >> 16 & 0xff) - blue) + distance;
                    }
                } else {
                    for (int p = 0; p < length; p++) {
                        int distance = Math.abs((pixels[p] >>> 24) - red);
                        distance = Math.abs((pixels[p] >> 16 & 0xff) - green) + distance;
                        gray[p] = Math.abs((pixels[p] >> 8 & 0xff) - blue) + distance;
                    }
                }
                for (int p = 0; p < length; p++) {
                    // The sum can reach 765, so it is capped at 255 to fit the gray range.
                    gray[p] = Math.min(gray[p], 255);
                }
            } else {
                gray = null;
            }
        }
        final BitSet edges = FastCornerDetector.zeroMask(intBuffer.array());
        if (gray == null) {
            return null;
        }
        // With a key colour, fg 24 marks pixels within a distance of 24 of it; -1 selects the gray
        // path.
        return decodeText(results, gray, edges, w, h, keyColor == 0 ? -1 : 24, control, bitmap);
    }

    // Rewrites decimal and time separators of the recognized text as the control flags ask;
    // returns true if some text remains
    public static boolean normalizeText(OcrParam stdchar, final ControlTable.Control control) {
        boolean ret = false;
        if (stdchar.text != null && stdchar.text.length() > 0 && control != null) {
            // Bits 8 to 10 pick the number format: 256 drops '.' and ',', 512 turns '.' into ',',
            // 768 turns ',' into '.', and 1024 keeps the last separator as a '.' decimal point and
            // drops the rest. Other values leave the text unchanged.
            int mask = control.flag & 0x700;
            String decoded = stdchar.text;
            final int sep = Math.max(decoded.lastIndexOf('.'), decoded.lastIndexOf(','));
            // Nothing happens unless a '.' or ',' is present.
            if (mask != 0 && sep >= 0) {
                String format = null;
                if (mask == 1024) {
                    // Keep the last separator as a decimal point and drop the others
                    if (decoded.length() - 1 == sep) {
                        decoded = sep == 0 ? "" : decoded.substring(0, sep);
                        format = ".";
                    } else {
                        format = "." + decoded.substring(sep + 1);
                        decoded = decoded.substring(0, sep);
                    }
                    // The part before the kept separator then goes through the drop-all branch.
                    mask = 256;
                }
                if (decoded.length() > 0) {
                    if (mask == 256) {
                        decoded = decoded.replaceAll("[.,]",
                                "");
                    } else if (mask == 512) {
                        decoded = decoded.replaceAll("\\.",
                                ",");
                    } else if (mask == 768) {
                        decoded = decoded.replaceAll(",",
                                ".");
                    }
                }
                stdchar.text = decoded;
                if (format != null)
                    stdchar.text = stdchar.text + format;
            }
            // Bits 12 and 13: 4096 drops ';' and ':', 8192 turns ':' into ';', and 12288 turns ';'
            // into ':'. They apply only when one of those marks is present.
            mask = control.flag & 0x3000;
            if (mask != 0 && stdchar.text.length() > 0) {
                String time = stdchar.text;
                final int colon = Math.max(time.lastIndexOf(';'),
                        time.lastIndexOf(':'));
                if (colon >= 0) {
                    if (mask == 4096) {
                        time = time.replaceAll("[;:]",
                                "");
                    } else if (mask == 8192) {
                        time = time.replaceAll(":",
                                ";");
                    } else if (mask == 12288) {
                        time = time.replaceAll(";",
                                ":");
                    }
                    stdchar.text = time;
                }
            }
            // Returns true only when text is left after both rewrites; null text or a null control
            // gives false.
            if (stdchar.text.length() > 0) {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Result and settings of one decodeText call; the settings fields are filled from the control
     * before recognition starts.
     */
    public static final class OcrParam {
        public String text;
        public boolean fromright;
        public boolean leftright;
        public boolean splitWidth;
        public int widthpx;
        public int digits;
        /**
         * The largest gap allowed between characters, in pixels, or -1 when the check is off.
         */
        public int separation;
        /**
         * The largest template distance accepted for a match.
         */
        public int maxdistance;
        public Bitmap debugBitmap;

        @Override
        public final String toString() {
            // The timing fields are printed as fixed zeros.
            return "OCRparam{result='" + text + "', fromright=" + fromright + ", startms=0, elapsedms=0}";
        }
    }

    /**
     * Templates of one font, as read from its raw resource.
     */
    public static final class FontTemplates {
        public int count;         // number of templates
        /**
         * Style bits tested against the required and excluded masks in recognizeBitmap.
         */
        public int flags;
        public int[][] templates; // count x 256 histogram vectors
    }

    /**
     * One character candidate: its box, the padding used when scoring, flags for cuts and width,
     * and the matched CHARSET index. Ordered by left, right, top and bottom.
     */
    public static final class Segment implements Comparable {
        /**
         * OVERWIDTH means wider than the character width; LEFTEXCEED and RIGHTEXCEED mean another
         * part of the same cut lies on that side, or was merged in from a segment that had one.
         */
        static final int DETECT_OVERWIDTH = 1;
        static final int DETECT_LEFTEXCEED = 2;
        static final int DETECT_RIGHTEXCEED = 4;
        // Set when another segment's bounds contain this one
        public boolean contained;
        // Bounding box of the segment
        public final Rect bounds;
        // Margins added around bounds when scoring
        public Rect padding;
        // DETECT_* bits
        public int flagBits;
        // Index into CHARSET, or -1
        public int label;

        /**
         * The given Rect is stored as it is, so the union in mergeSegments changes that same
         * object.
         */
        public Segment(Rect top, int maxwidth, boolean hasleft, boolean hasright) {
            bounds = top;
            padding = null;
            flagBits = (top != null && top.right - top.left + 1 > maxwidth ?
                    DETECT_OVERWIDTH : 0) | (hasleft ? DETECT_LEFTEXCEED : 0) | (hasright ? DETECT_RIGHTEXCEED : 0);
            label = -1;
        }

        /**
         * A label from 0 to 16 picks from CHARSET; -1 or any other value gives null, which
         * decodeText skips.
         */
        public final String getCharacter() {
            return label >= 0 && label < 17 ? String.valueOf(CHARSET[label]) :
                    null;
        }

        @Override
        public final int compareTo(Object o) {
            final Segment seg = (Segment) o;
            if (seg != null && seg.bounds != null && bounds != null) {
                if (bounds.left != seg.bounds.left) {
                    return bounds.left - seg.bounds.left;
                } else if (bounds.right != seg.bounds.right) {
                    return bounds.right - seg.bounds.right;
                } else if (bounds.top != seg.bounds.top) {
                    return bounds.top - seg.bounds.top;
                } else return bounds.bottom - seg.bounds.bottom;
            }
            return 0;
        }

    }
}
