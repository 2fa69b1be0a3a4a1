package com.welralio.secondfrep;

import android.graphics.Rect;

import java.util.Comparator;

/**
 * Connected-component labels for the OCR segmenter. A label is a signed byte: -128 is background
 * and label n is stored as n - 127, so links[label + 128] gives the label it was merged into.
 * links is kept flat, so one lookup always gives the final label.
 */
public final class Labeler {

    // Joins two labels into the smaller one and returns it.
    public static byte mergeLabels(final byte label, final byte other, final byte[] links) {
        final byte keep = label < other ? label : other;
        final byte drop = label < other ? other : label;
        for (int k = 0; k < links.length; k++) {
            if (links[k] == drop) {
                links[k] = keep;
            }
        }
        return keep;
    }

    /**
     * Renumbers the count labels in use so that the merged ones leave no gaps, rewrites the pixels
     * of work to the new numbers, resets links and returns the new count.
     */
    public static int compactLabels(final int count, final byte[] work, final byte[] links) {
        final byte[] renumbered = new byte[256];
        int next = 0;
        for (int n = 0; n < count; n++) {
            // Only labels that are their own final label get a new number; the merged ones take
            // the number of the label they were merged into.
            if (links[n + 1] == (byte) (n - 127)) {
                renumbered[n + 1] = (byte) (next - 127);
                next++;
            }
        }
        for (int n = 0; n < count; n++) {
            renumbered[n + 1] = renumbered[links[n + 1] + 128];
        }
        for (int p = 0; p < work.length; p++) {
            if (work[p] != -128) {
                work[p] = renumbered[work[p] + 128];
            }
        }
        for (int k = 0; k < 256; k++) {
            links[k] = (byte) (k - 128);
        }
        return next;
    }

    /**
     * The bounding box of each of the count labels, with right and bottom inclusive: index i holds
     * label i (stored as i - 127), null when no pixel has it. Null when count is 0 or less.
     */
    public static Rect[] findRects(final byte[] work, final int w, final int h, final int count) {
        if (count <= 0) {
            return null;
        }
        final Rect[] rects = new Rect[count];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int i = work[y * w + x] + 127;
                if (i < 0 || i >= count) {
                    continue;
                }
                if (rects[i] == null) {
                    rects[i] = new Rect(x, y, x, y);
                } else {
                    rects[i].union(x, y);
                }
            }
        }
        return rects;
    }

    // Left to right, then top to bottom.
    public static final Comparator<Rect> BYPOSITION = (a, b) -> a.left != b.left ? a.left - b.left : a.top - b.top;

    /**
     * Ranks the parts that fit in the character window starting at offset: first the one that
     * leaves the least of the window unused, counting the gap before it and how much narrower
     * than maxWidth it is; then the leftmost.
     */
    public static final class ColumnWindow implements Comparator<Rect> {
        public int offset;
        public int maxWidth;

        private int unused(final Rect r) {
            return (r.left - this.offset) + (this.maxWidth - (r.right - r.left + 1));
        }

        @Override
        public int compare(final Rect a, final Rect b) {
            final int d = unused(a) - unused(b);
            return d != 0 ? d : a.left - b.left;
        }
    }
}
