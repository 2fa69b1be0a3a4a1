/*
 * Locates a template inside a larger bitmap, or tests one fixed region of it against the template,
 * using percentage tolerances taken from the action. The line-based search scans the bitmap for
 * one opaque row run of the template (a PixelLine), prunes the resulting origins with runs from
 * lower template rows, then verifies each survivor over the whole template. A CandidateList
 * carries batches of origins and the scan's resume position between scanCandidates and
 * filterCandidates, and the search repeats until a scan adds nothing or the list is full.
 * findMatchPointFast scales the bitmap first and then either runs that search exactly or matches
 * corner layouts, while the alignment helpers choose among several valid matches.
 */
package com.welralio.secondfrep;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Objects;

public final class TemplateMatcher {

    /**
     * Tolerant search over origBitmap as given, with template pixels read from intBuffer's backing
     * array. Returns the first verified origin in list order or, when aligning, the verified
     * origin nearest the align target, multiplied by image.scale when that exceeds 1. Returns null
     * on null inputs, cancellation, a template without opaque pixels, or no candidate within
     * tolerance. The allowed distance is (100 - fromIndex) percent of a weight, so a larger
     * fromIndex is stricter, and a fromIndex of 0 or below switches the scan and filter steps to
     * exact pixel equality.
     */
    public static Point findMatchPoint(Bitmap origBitmap,
                                       Selections.AppRef location,
                                       ControlTable.Control action,
                                       DecodedImage image,
                                       IntBuffer intBuffer,
                                       String challengeId,
                                       Rect searchRect,
                                       TaskMonitor monitor,
                                       int alignMode) {
        if (location == null || action == null || image == null) {
            return null;
        }
        intBuffer.position(0);
        int templateWidth;
        int templateHeight;
        // With a downscaled template (scale above 1) the size comes from the decoded image,
        // otherwise from the selected location; either way it has to describe the pixel layout of
        // intBuffer's array.
        if (image.scale > 1) {
            templateWidth = image.getWidth();
            templateHeight = image.getHeight();
        } else {
            templateWidth = location.width;
            templateHeight = location.height;
        }
        int[] data = intBuffer.array();
        // Three passes with looser rules: first an opaque run of at least 8 pixels that still has
        // 8 after trimLine drops its leading repeated pixels, then any run of at least 8, then any
        // opaque run at all. In each pass the topmost qualifying run wins.
        PixelLine sobelPattern = PixelLine.findFirstLine(0, data, templateWidth, true, true);
        if (sobelPattern == null) {
            sobelPattern = PixelLine.findFirstLine(0, data, templateWidth, false, true);
        }
        if (sobelPattern == null) {
            sobelPattern = PixelLine.findFirstLine(0, data, templateWidth, false, false);
        }
        if (sobelPattern == null) {
            // Without any opaque run the template cannot be searched, so the failure is recorded
            // on the monitor through errorId and failed; a message is shown only when a
            // challengeId is given.
            if (challengeId != null) {
                monitor.showMessage(R.drawable.ic_match_message, monitor.context.getString(R.string.match_no_line), challengeId, null, 2000);
            }
            monitor.errorId = R.string.match_no_line;
            monitor.failed = true;
            return null;
        }
        // The second probe row is searched from the bottom right. If it is null, every pruning
        // step below is skipped, and only the first line and the final full-template check decide.
        PixelLine pixelLine2 = PixelLine.findLastLineBelow(data, templateWidth, templateHeight, sobelPattern);
        int[] imageData = FileUtils.getPixelBuffer(origBitmap).array();
        int imageWidth = origBitmap.getWidth();
        int imageHeight = origBitmap.getHeight();
        CandidateList candidateList = new CandidateList();
        // Allowed full-template distance, e.g. a template weight of 50000 with fromIndex 90 gives
        // 50000 * 10 / 100 = 5000.
        long total = FastCornerDetector.totalWeight(data) * (100 - action.fromIndex) / 100L;
        // Each pass appends one batch of new candidates from where the last scan stopped. It then
        // prunes only that batch with up to four more template rows: the last line, the row midway
        // between first and last, and the midpoints of the two halves. Pruning stops once a filter
        // leaves no candidate in the batch.
        do {
            int lineMatches = scanCandidates(sobelPattern, candidateList, imageData, data, imageWidth, imageHeight, templateWidth, templateHeight, searchRect, action.fromIndex);
            if (monitor.isCancelled()) {
                return null;
            }
            // The scan found no further position, so the search area is exhausted and verification
            // can start.
            if (candidateList.count <= candidateList.previousCount) {
                break;
            }
            // lineMatches is the number of candidates left in the current batch; the next row is
            // tested only while at least one remains.
            if ((lineMatches > 1 || lineMatches == 1) && pixelLine2 != null) {
                lineMatches = filterCandidates(pixelLine2, candidateList, imageData, data, imageWidth, imageHeight, action.fromIndex, monitor);
                if (monitor.isCancelled()) {
                    return null;
                }
            }
            PixelLine pixelLine4;
            if ((lineMatches > 1 || lineMatches == 1) && pixelLine2 != null) {
                // midpointOffset gives -1 when the two rows are adjacent or equal, and
                // findFirstLine returns null for a negative row, so no middle filter runs in that
                // case. findFirstLine may also settle on a lower row than the midpoint when the
                // midpoint row has no qualifying run.
                pixelLine4 = PixelLine.findFirstLine(PixelLine.midpointOffset(sobelPattern, pixelLine2), data, templateWidth, true, true);
                if (pixelLine4 != null) {
                    lineMatches = filterCandidates(pixelLine4, candidateList, imageData, data, imageWidth, imageHeight, action.fromIndex, monitor);
                }
                if (monitor.isCancelled()) {
                    return null;
                }
            } else {
                pixelLine4 = null;
            }
            if ((lineMatches > 1 || lineMatches == 1) && pixelLine4 != null) {
                // Refines the upper half with the first qualifying run at or below the row midway
                // between the first line and the middle line.
                PixelLine upperLine = PixelLine.findFirstLine(PixelLine.midpointOffset(sobelPattern, pixelLine4), data, templateWidth, true, true);
                if (upperLine != null) {
                    lineMatches = filterCandidates(upperLine, candidateList, imageData, data, imageWidth, imageHeight, action.fromIndex, monitor);
                }
                if (monitor.isCancelled()) {
                    return null;
                }
            }
            if ((lineMatches > 1 || lineMatches == 1) && pixelLine4 != null) {
                // Refines the lower half between the middle and last lines. Its remaining count is
                // not kept because the batch is closed right after.
                PixelLine lowerLine = PixelLine.findFirstLine(PixelLine.midpointOffset(pixelLine4, pixelLine2), data, templateWidth, true, true);
                if (lowerLine != null) {
                    filterCandidates(lowerLine, candidateList, imageData, data, imageWidth, imageHeight, action.fromIndex, monitor);
                }
                if (monitor.isCancelled()) {
                    return null;
                }
            }
            // Closing the batch: filter calls only look at entries from previousCount on, so
            // survivors of this pass are not filtered again by later passes.
            candidateList.previousCount = candidateList.count;
        } while (!candidateList.isFull());
        // alignMask is non-zero when alignMode asks for an alignment. In that case every candidate
        // is verified, and the passing one nearest alignTarget wins instead of the first one.
        int alignMask = alignmentFlags(alignMode);
        Point alignTarget = computeAlignPoint(alignMode, templateWidth, templateHeight, imageWidth, imageHeight, searchRect);
        Point bestAligned;
        Point tmpPoint;
        if (alignMask != 0) {
            bestAligned = new Point(-1, -1);
            tmpPoint = new Point();
        } else {
            bestAligned = null;
            tmpPoint = null;
        }
        // Progress check: after the first candidate, if its elapsed time times the remaining
        // candidates exceeds 2000 ms, a slow-match status is set. For example, 12 ms for the first
        // of 200 candidates gives 12 * 199 = 2388, which triggers it.
        long notifyStart = System.currentTimeMillis();
        int totalCandidates = candidateList.count;
        int bestAlignDistance = Integer.MAX_VALUE;
        for (int candidateIdx = 0; candidateIdx < totalCandidates; candidateIdx++) {
            if (monitor.isCancelled()) {
                return null;
            }
            if (candidateIdx == 1 && (System.currentTimeMillis() - notifyStart) * (totalCandidates - 1) > 2000L) {
                monitor.setStatus(0, R.string.match_slow);
            }
            int hitX = candidateList.xs[candidateIdx];
            int hitY = candidateList.ys[candidateIdx];
            // Full-template verification at the candidate origin, with the allowed total passed as
            // the limit; the candidate passes when the returned distance does not exceed it. The
            // origins come from scanCandidates' bounds, which keep the template inside the image.
            if (FastCornerDetector.matchDistance(data, imageData, hitX, hitY, 0, templateWidth, templateHeight, imageWidth, imageHeight, imageWidth, total) <= total) {
                if (alignMask == 0) {
                    if (image.scale > 1) {
                        // The origin is scaled up by image.scale, e.g. a hit at (40, 75) with
                        // scale 2 returns (80, 150).
                        return new Point(hitX * image.scale, hitY * image.scale);
                    }
                    return new Point(hitX, hitY);
                }
                tmpPoint.x = hitX;
                tmpPoint.y = hitY;
                int dist = measureDistance(tmpPoint, alignMask, alignTarget);
                if (dist < bestAlignDistance) {
                    bestAligned.set(hitX, hitY);
                    bestAlignDistance = dist;
                }
            }
        }
        // bestAligned keeps (-1, -1) until some candidate passes, so the sign test tells whether
        // any verified origin was found.
        if (alignMask != 0 && bestAligned.x >= 0 && bestAligned.y >= 0) {
            if (image.scale > 1) {
                return new Point(bestAligned.x * image.scale, bestAligned.y * image.scale);
            }
            return bestAligned;
        }
        return null;
    }

    /**
     * Scales the source by captureScale / image.scale, then searches in one of two ways. With
     * action flag 32 clear it uses zero tolerance plus an exact per-pixel check; with flag 32 set
     * it matches corner layouts and verifies by distance. The corner path falls back to
     * findMatchPoint on the scaled bitmap when the template is too small to smooth or yields fewer
     * than two corners. Results follow findMatchPoint's rules: first hit or nearest to the align
     * target, multiplied by image.scale above 1, and null on failure or cancellation.
     */
    public static Point findMatchPointFast(Bitmap origBitmap,
                                           int captureScale,
                                           Selections.AppRef location,
                                           ControlTable.Control action,
                                           DecodedImage image,
                                           IntBuffer intBuffer,
                                           String challengeId,
                                           Rect searchRect,
                                           TaskMonitor monitor,
                                           int alignMode) {
        if (origBitmap == null || location == null || action == null || image == null || image.bitmap == null) {
            return null;
        }
        Bitmap screenBitmap = origBitmap;
        if (captureScale > 1 || image.scale > 1) {
            // The size is multiplied before the integer division, e.g. a 1080 x 2400 source with
            // captureScale 1 and image.scale 2 becomes 540 x 1200.
            screenBitmap = Bitmap.createScaledBitmap(origBitmap, (origBitmap.getWidth() * captureScale) / image.scale, (origBitmap.getHeight() * captureScale) / image.scale, true);
            if (monitor != null && monitor.isCancelled()) {
                return null;
            }
        }
        if (screenBitmap == null) {
            return null;
        }
        // The search rectangle is converted through image.updateRect only when the template is
        // downscaled. It stays as given when only captureScale changed the size.
        if (searchRect != null && image.scale > 1) {
            Rect scaledRect = new Rect();
            image.updateRect(scaledRect, searchRect);
            searchRect = scaledRect;
        }
        Rect fastRect = searchRect;
        if (image.bitmap != null) {
            if (!action.hasFlag(32)) {
                // exact pixel comparison
                if (image.bitmap == null) {
                    return null;
                }
                System.currentTimeMillis();
                intBuffer.position(0);
                int[] data = intBuffer.array();
                int templateWidth;
                int templateHeight;
                if (image.scale > 1) {
                    templateWidth = image.getWidth();
                    templateHeight = image.getHeight();
                } else {
                    templateWidth = location.width;
                    templateHeight = location.height;
                }
                // Same three-pass choice of the first probe line as in findMatchPoint.
                PixelLine sobelLine = PixelLine.findFirstLine(0, data, templateWidth, true, true);
                if (sobelLine == null) {
                    sobelLine = PixelLine.findFirstLine(0, data, templateWidth, false, true);
                }
                if (sobelLine == null) {
                    sobelLine = PixelLine.findFirstLine(0, data, templateWidth, false, false);
                }
                if (sobelLine == null) {
                    if (challengeId != null) {
                        monitor.showMessage(R.drawable.ic_match_message, monitor.context.getString(R.string.match_no_line), challengeId, null, 2000);
                    }
                    monitor.errorId = R.string.match_no_line;
                    monitor.failed = true;
                    return null;
                }
                PixelLine pixelLine2 = PixelLine.findLastLineBelow(data, templateWidth, templateHeight, sobelLine);
                sobelLine.toString();
                Objects.toString(pixelLine2);
                int[] imageData = FileUtils.getPixelBuffer(screenBitmap).array();
                int imageWidth = screenBitmap.getWidth();
                int imageHeight = screenBitmap.getHeight();
                CandidateList candidateList = new CandidateList();
                while (true) {
                    // Tolerance 0 selects the exact-equality branches of scanCandidates and
                    // filterCandidates. The batching, resume and pruning order are the same as in
                    // findMatchPoint.
                    int lineMatches = scanCandidates(sobelLine, candidateList, imageData, data, imageWidth, imageHeight, templateWidth, templateHeight, fastRect, 0);
                    if (monitor.isCancelled()) {
                        return null;
                    }
                    if (candidateList.count <= candidateList.previousCount) {
                        break;
                    }
                    if ((lineMatches > 1 || lineMatches == 1) && pixelLine2 != null) {
                        lineMatches = filterCandidates(pixelLine2, candidateList, imageData, data, imageWidth, imageHeight, 0, monitor);
                        if (monitor.isCancelled()) {
                            return null;
                        }
                    }
                    PixelLine strongLine;
                    if ((lineMatches > 1 || lineMatches == 1) && pixelLine2 != null) {
                        strongLine = PixelLine.findFirstLine(PixelLine.midpointOffset(sobelLine, pixelLine2), data, templateWidth, true, true);
                        if (strongLine != null) {
                            lineMatches = filterCandidates(strongLine, candidateList, imageData, data, imageWidth, imageHeight, 0, monitor);
                        }
                        if (monitor.isCancelled()) {
                            return null;
                        }
                    } else {
                        strongLine = null;
                    }
                    if ((lineMatches > 1 || lineMatches == 1) && strongLine != null) {
                        PixelLine upperLine = PixelLine.findFirstLine(PixelLine.midpointOffset(sobelLine, strongLine), data, templateWidth, true, true);
                        if (upperLine != null) {
                            lineMatches = filterCandidates(upperLine, candidateList, imageData, data, imageWidth, imageHeight, 0, monitor);
                        }
                        if (monitor.isCancelled()) {
                            return null;
                        }
                    }
                    if ((lineMatches > 1 || lineMatches == 1) && strongLine != null) {
                        PixelLine lowerLine = PixelLine.findFirstLine(PixelLine.midpointOffset(strongLine, pixelLine2), data, templateWidth, true, true);
                        if (lowerLine != null) {
                            filterCandidates(lowerLine, candidateList, imageData, data, imageWidth, imageHeight, 0, monitor);
                        }
                        if (monitor.isCancelled()) {
                            return null;
                        }
                    }
                    candidateList.previousCount = candidateList.count;
                    if (candidateList.isFull()) {
                        break;
                    }
                }
                // Same slow-match estimate as in findMatchPoint.
                long notifyStart = System.currentTimeMillis();
                int totalCandidates = candidateList.count;
                int alignMask = alignmentFlags(alignMode);
                Point alignTarget = computeAlignPoint(alignMode, templateWidth, templateHeight, imageWidth, imageHeight, fastRect);
                Point bestAligned;
                Point tmpPoint;
                if (alignMask != 0) {
                    bestAligned = new Point(-1, -1);
                    tmpPoint = new Point();
                } else {
                    bestAligned = null;
                    tmpPoint = null;
                }
                int bestAlignDistance = Integer.MAX_VALUE;
                for (int candidateIdx = 0; candidateIdx < totalCandidates; candidateIdx++) {
                    if (monitor.isCancelled()) {
                        return null;
                    }
                    if (candidateIdx == 1 && (System.currentTimeMillis() - notifyStart) * (totalCandidates - 1) > 2000L) {
                        monitor.setStatus(0, R.string.match_slow);
                    }
                    int px = candidateList.xs[candidateIdx];
                    int py = candidateList.ys[candidateIdx];
                    // Candidate origins are bounded by scanCandidates, so px + templateWidth and
                    // py + templateHeight stay within the scaled image and the indices below stay
                    // in range.
                    int rectRight = px + templateWidth;
                    int rectBottom = py + templateHeight;
                    boolean added = true;
                    // transparent template pixels are ignored
                    if (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()) {
                        // The test reads the top byte of each int under little-endian order and
                        // the low byte otherwise. Template pixels with that byte zero are skipped;
                        // any other pixel must equal the image pixel exactly, and the first
                        // difference rejects the candidate.
                        int dataIdx = 0;
                        for (int ty = py; ty < rectBottom; ty++) {
                            for (int tx = px; tx < rectRight; tx++) {
                                int pixel = data[dataIdx];
                                if ((pixel >>> 24) != 0 && imageData[ty * imageWidth + tx] != pixel) {
                                    added = false;
                                    break;
                                }
                                dataIdx++;
                            }
                            if (!added) {
                                break;
                            }
                        }
                    } else {
                        int dataIdx2 = 0;
                        for (int ty2 = py; ty2 < rectBottom; ty2++) {
                            for (int tx2 = px; tx2 < rectRight; tx2++) {
                                int pixel = data[dataIdx2];
                                if ((pixel & 0xff) != 0 && imageData[ty2 * imageWidth + tx2] != pixel) {
                                    added = false;
                                    break;
                                }
                                dataIdx2++;
                            }
                            if (!added) {
                                break;
                            }
                        }
                    }
                    if (added) {
                        // Without alignment the first exact hit is returned at once, scaled by
                        // image.scale above 1.
                        if (alignMask == 0) {
                            if (image.scale > 1) {
                                return new Point(px * image.scale, py * image.scale);
                            }
                            return new Point(px, py);
                        }
                        tmpPoint.x = px;
                        tmpPoint.y = py;
                        int dist = measureDistance(tmpPoint, alignMask, alignTarget);
                        if (dist < bestAlignDistance) {
                            bestAligned.set(px, py);
                            bestAlignDistance = dist;
                        }
                    }
                }
                if (alignMask != 0 && bestAligned.x >= 0 && bestAligned.y >= 0) {
                    if (image.scale > 1) {
                        return new Point(bestAligned.x * image.scale, bestAligned.y * image.scale);
                    }
                    return bestAligned;
                }
                return null;
            } else {
                // corner based matching
                intBuffer.position(0);
                int templateWidth2;
                int templateHeight2;
                if (image.scale > 1) {
                    templateWidth2 = image.getWidth();
                    templateHeight2 = image.getHeight();
                } else {
                    templateWidth2 = location.width;
                    templateHeight2 = location.height;
                }
                // The corner path works on one channel taken from the template pixels by
                // extractChannel and smoothed with smoothPixels. smoothPixels returns null for
                // templates narrower than 3 pixels or with fewer than 3 rows, which sends the
                // search back to findMatchPoint with the scaled bitmap and rectangle.
                int[] smoothed = smoothPixels(templateWidth2, FastCornerDetector.extractChannel(intBuffer.array(), 8, ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()));
                if (smoothed == null) {
                    intBuffer.position(0);
                    return findMatchPoint(screenBitmap, location, action, image, intBuffer, challengeId, fastRect, monitor, alignMode);
                }
                if (!monitor.isCancelled()) {
                    intBuffer.position(0);
                    // blank comes from zeroMask over the raw template pixels and is passed to
                    // pickBestCorner along with the corners when the base corner is chosen.
                    BitSet blank = FastCornerDetector.zeroMask(intBuffer.array());
                    ArrayList<FastCornerDetector.Corner> corners = FastCornerDetector.detectCorners(smoothed, templateWidth2, templateHeight2, templateWidth2, 64);
                    int corIdx = FastCornerDetector.pickBestCorner(corners, blank, templateWidth2);
                    // Templates of 32 pixels or less in either dimension keep threshold 64 however
                    // few corners it finds. The last step at 16 is kept even if it still yields
                    // fewer than three.
                    int cornerThrs;
                    // lower the corner threshold until at least three corners are found
                    if ((corners != null && corners.size() >= 3) || templateWidth2 <= 32 || templateHeight2 <= 32) {
                        cornerThrs = 64;
                    } else {
                        corners = FastCornerDetector.detectCorners(smoothed, templateWidth2, templateHeight2, templateWidth2, 48);
                        corIdx = FastCornerDetector.pickBestCorner(corners, blank, templateWidth2);
                        if (corners != null && corners.size() >= 3) {
                            cornerThrs = 48;
                        } else {
                            corners = FastCornerDetector.detectCorners(smoothed, templateWidth2, templateHeight2, templateWidth2, 32);
                            corIdx = FastCornerDetector.pickBestCorner(corners, blank, templateWidth2);
                            if (corners != null && corners.size() >= 3) {
                                cornerThrs = 32;
                            } else {
                                cornerThrs = 16;
                                corners = FastCornerDetector.detectCorners(smoothed, templateWidth2, templateHeight2, templateWidth2, 16);
                                corIdx = FastCornerDetector.pickBestCorner(corners, blank, templateWidth2);
                            }
                        }
                    }
                    // The query describes the template as one base corner (baseX, baseY, hasEdge)
                    // plus each other corner's column in values, row in offsets and isCorner flag
                    // in mask. threshold holds the neighbour count, and size holds the corner
                    // threshold used, which the screen detection reuses. A pick outside the list
                    // falls back to corner 0.
                    FastCornerDetector.QueryPos query = null;
                    if (corners != null && corners.size() > 0) {
                        int cornerCount = corners.size();
                        if (corIdx < 0 || corIdx >= cornerCount) {
                            corIdx = 0;
                        }
                        FastCornerDetector.Corner corner = corners.get(corIdx);
                        int queryNeighbors = cornerCount - 1;
                        int cornerCol = corner.col;
                        FastCornerDetector.QueryPos cornerPos = new FastCornerDetector.QueryPos();
                        cornerPos.width = templateWidth2;
                        cornerPos.height = templateHeight2;
                        cornerPos.size = cornerThrs;
                        cornerPos.threshold = queryNeighbors;
                        if (queryNeighbors > 0) {
                            cornerPos.values = new int[queryNeighbors];
                            cornerPos.offsets = new int[queryNeighbors];
                            cornerPos.mask = new boolean[queryNeighbors];
                        }
                        cornerPos.baseX = cornerCol;
                        cornerPos.baseY = corner.row;
                        cornerPos.hasEdge = corner.isCorner;
                        int queryIdx = 0;
                        for (int cornerIdx = 0; cornerIdx < cornerCount; cornerIdx++) {
                            if (cornerIdx != corIdx) {
                                FastCornerDetector.Corner neighbor = corners.get(cornerIdx);
                                cornerPos.values[queryIdx] = neighbor.col;
                                cornerPos.offsets[queryIdx] = neighbor.row;
                                cornerPos.mask[queryIdx] = neighbor.isCorner;
                                queryIdx++;
                            }
                        }
                        query = cornerPos;
                    }
                    // With no corner, or only the base corner, there is no layout to compare, so
                    // the tolerant line search takes over.
                    if (query == null || query.threshold <= 0) {
                        return findMatchPoint(screenBitmap, location, action, image, intBuffer, challengeId, fastRect, monitor, alignMode);
                    }
                    if (!monitor.isCancelled()) {
                        IntBuffer intBuffer2 = FileUtils.getPixelBuffer(screenBitmap);
                        int imageWidth3 = screenBitmap.getWidth();
                        int imageHeight3 = screenBitmap.getHeight();
                        // The scaled screen goes through the same channel extraction and smoothing
                        // as the template, and its corners are detected at the same threshold so
                        // that both corner sets are comparable.
                        int[] flattened = smoothPixels(imageWidth3, FastCornerDetector.extractChannel(intBuffer2.array(), 8, ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()));
                        if (flattened == null) {
                            return null;
                        }
                        if (monitor.isCancelled()) {
                            return null;
                        }
                        intBuffer2.position(0);
                        int corThrTarget = query.size;
                        ArrayList<FastCornerDetector.Corner> cornerList2 = FastCornerDetector.detectCorners(flattened, imageWidth3, imageHeight3, imageWidth3, corThrTarget);
                        FastCornerDetector.TargetPos corners2 = null;
                        // Target corners are stored as linear positions row * imageWidth3 + col
                        // with their isCorner flag. The matching loop below needs these positions
                        // in ascending order, both for its early break on row and for its binary
                        // search.
                        if (cornerList2 != null && cornerList2.size() > 0) {
                            int size2 = cornerList2.size();
                            FastCornerDetector.TargetPos pos = new FastCornerDetector.TargetPos();
                            pos.width = imageWidth3;
                            pos.height = imageHeight3;
                            pos.channel = 8;
                            pos.threshold = corThrTarget;
                            pos.size = size2;
                            pos.offset = imageWidth3;
                            if (size2 > 0) {
                                pos.values = new int[size2];
                                pos.mask = new boolean[size2];
                            }
                            for (int cornerIdx = 0; cornerIdx < size2; cornerIdx++) {
                                FastCornerDetector.Corner corner2 = cornerList2.get(cornerIdx);
                                int position = corner2.row * imageWidth3 + corner2.col;
                                pos.values[cornerIdx] = position;
                                pos.mask[cornerIdx] = corner2.isCorner;
                            }
                            corners2 = pos;
                        }
                        if (corners2 == null) {
                            return null;
                        }
                        if (monitor.isCancelled()) {
                            return null;
                        }
                        // filteredCornerSize is the number of neighbour corners per candidate.
                        // defaultDelta allows 90 percent of them to be missing, e.g. 10 neighbours
                        // give 9.
                        int filteredCornerSize = query.threshold;
                        int defaultDelta = (filteredCornerSize * 9) / 10;
                        int fromIndex = action.fromIndex;
                        // number of neighbour corners that may be missing
                        int filterDelta;
                        // Stricter settings allow fewer missing neighbours. With 10 neighbours,
                        // fromIndex 90 gives (100 - 90) * 10 / 50 = 2, fromIndex 75 gives 5,
                        // fromIndex 50 gives (125 - 50) * 10 / 100 = 7, and below 35 the default 9
                        // applies.
                        if (fromIndex >= 75) {
                            filterDelta = ((100 - fromIndex) * filteredCornerSize) / 50;
                        } else if (fromIndex >= 35) {
                            filterDelta = ((125 - fromIndex) * filteredCornerSize) / 100;
                        } else {
                            filterDelta = defaultDelta;
                        }
                        int corCount;
                        ArrayList<Point> candidates;
                        // Each target corner of the same kind as the base corner, lying where the
                        // template would fit, is tried as the image of the base corner. Its
                        // neighbours are looked up at fixed linear offsets and counted as missing
                        // when absent or of the other kind.
                        if (filteredCornerSize > 0 && (corCount = corners2.size) > 0) {
                            candidates = new ArrayList<>();
                            int imageW = corners2.width;
                            int queryW = query.width;
                            int baseX = query.baseX;
                            // A base corner at column col gives template origin col - baseX, so
                            // col may range from baseX to imageW - queryW + baseX. searchBottom is
                            // derived the same way for rows.
                            int searchRight = imageW - queryW + baseX;
                            int imageH = corners2.height;
                            int queryH = query.height;
                            int baseY = query.baseY;
                            int searchBottom = imageH - queryH + baseY;
                            int offset = corners2.offset;
                            int[] qValues = query.values;
                            int[] qOffsets;
                            int[] anchors;
                            // positions of the other corners relative to the base corner
                            if (qValues != null && (qOffsets = query.offsets) != null
                                    && (qValues.length == qOffsets.length && qValues.length > 0 && offset > 0)) {
                                // Anchors use the screen row width (offset), so a neighbour at
                                // template (col, row) is expected at position + anchor. E.g. base
                                // (5, 3), neighbour (9, 7) and screen width 540 give 7 * 540 + 9 -
                                // (3 * 540 + 5) = 2164.
                                int firstPos = baseY * offset + baseX;
                                int anchorCount = qValues.length;
                                anchors = new int[anchorCount];
                                for (int anchorIdx = 0; anchorIdx < anchorCount; anchorIdx++) {
                                    anchors[anchorIdx] = qOffsets[anchorIdx] * offset + qValues[anchorIdx] - firstPos;
                                }
                            } else {
                                anchors = null;
                            }
                            int spread = anchors != null ? anchors.length : 0;
                            int searchLeft;
                            int searchTop;
                            // A search rectangle narrows the allowed base-corner columns and rows
                            // so the whole template stays inside it. Edges at or beyond the image
                            // border keep the image bounds.
                            if (fastRect != null) {
                                searchLeft = fastRect.left > 0 ? fastRect.left + baseX : baseX;
                                if (fastRect.right < imageW) {
                                    searchRight = fastRect.right - queryW + baseX;
                                }
                                searchTop = fastRect.top > 0 ? fastRect.top + baseY : baseY;
                                if (fastRect.bottom < imageH) {
                                    searchBottom = fastRect.bottom - queryH + baseY;
                                }
                            } else {
                                searchLeft = baseX;
                                searchTop = baseY;
                            }
                            // A negative allowance becomes 0. One as large as the neighbour count
                            // falls back to defaultDelta, which is below the count, so at least
                            // one neighbour must be found.
                            if (filterDelta <= 0) {
                                filterDelta = 0;
                            } else if (filterDelta >= filteredCornerSize) {
                                filterDelta = defaultDelta;
                            }
                            // searchFrom bounds the binary search from below. Within one target it
                            // moves to each neighbour found, which relies on wanted positions
                            // rising with k. Afterwards it returns to nextSearchFrom, the index of
                            // the first neighbour found for this target, since later targets and
                            // their neighbours lie at larger positions.
                            int searchFrom = 0;
                            for (int targetIdx = 0; targetIdx < corCount; targetIdx++) {
                                int[] targetValues = corners2.values;
                                int position = targetValues[targetIdx];
                                boolean[] targetMask = corners2.mask;
                                // Only target corners with the same isCorner flag as the base
                                // corner are tried.
                                if (targetMask[targetIdx] == query.hasEdge) {
                                    int col = position % offset;
                                    int row = position / offset;
                                    // Positions ascend, so once a row passes searchBottom no later
                                    // corner can qualify.
                                    if (row > searchBottom) {
                                        break;
                                    }
                                    if (col <= searchRight && col >= searchLeft && row >= searchTop) {
                                        int nextSearchFrom = searchFrom;
                                        int diff = 0;
                                        for (int k = 0; k < spread; k++) {
                                            int wanted = position + anchors[k];
                                            int high = corCount - 1;
                                            int low = searchFrom;
                                            int found;
                                            // binary search in the sorted corner positions
                                            while (true) {
                                                // found ends at the index holding exactly wanted, or
                                                // at -1 once the range between low and high is
                                                // empty.
                                                if (low > high) {
                                                    found = -1;
                                                    break;
                                                }
                                                found = (low + high) >>> 1;
                                                int value = targetValues[found];
                                                if (value < wanted) {
                                                    low = found + 1;
                                                    continue;
                                                }
                                                if (value <= wanted) {
                                                    break;
                                                }
                                                found--;
                                                high = found;
                                            }
                                            // A neighbour counts as present only if it exists and
                                            // has the same isCorner flag as in the template.
                                            // Otherwise diff grows, and the target is abandoned
                                            // once diff exceeds the allowance.
                                            if (found >= 0 && query.mask[k] == targetMask[found]) {
                                                searchFrom = found;
                                                if (k == 0) {
                                                    nextSearchFrom = searchFrom;
                                                }
                                            } else {
                                                diff++;
                                                if (filterDelta < diff) {
                                                    break;
                                                }
                                            }
                                        }
                                        // The stored point is the template origin implied by this
                                        // base corner.
                                        if (filterDelta >= diff) {
                                            candidates.add(new Point(col - baseX, row - baseY));
                                        }
                                        searchFrom = nextSearchFrom;
                                    }
                                }
                            }
                        } else {
                            candidates = null;
                        }
                        // No candidate layout means no match; this path has no fallback to the
                        // line search.
                        if (monitor.isCancelled() || candidates == null || candidates.size() <= 0) {
                            return null;
                        }
                        intBuffer2.position(0);
                        int[] srcData = intBuffer2.array();
                        intBuffer.position(0);
                        int[] dstData = intBuffer.array();
                        // As in findMatchPoint, the allowed distance is (100 - fromIndex) percent
                        // of the template's total weight.
                        long matchThreshold = FastCornerDetector.totalWeight(dstData) * (100 - action.fromIndex) / 100L;
                        long matchStart = System.currentTimeMillis();
                        int alignMask = alignmentFlags(alignMode);
                        Point alignTarget = computeAlignPoint(alignMode, templateWidth2, templateHeight2, imageWidth3, imageHeight3, fastRect);
                        int candCount = candidates.size();
                        long bestDist = Long.MAX_VALUE;
                        int bestAlignIdx = -1;
                        int bestAlignDistance = Integer.MAX_VALUE;
                        int bestIdx = 0;
                        // Each candidate gets a full distance. Without alignment the lowest
                        // distance wins and a zero ends the loop; with alignment each candidate
                        // within matchThreshold competes on its distance to alignTarget.
                        for (int i = 0; i < candCount; i++) {
                            if (monitor.isCancelled()) {
                                return null;
                            }
                            // Same slow-match estimate as elsewhere, but here it is reported
                            // through showMessage and only when challengeId is set.
                            if (i == 1 && (System.currentTimeMillis() - matchStart) * (candCount - 1) > 2000L && challengeId != null) {
                                monitor.showMessage(0, monitor.context.getString(R.string.match_slow), challengeId, null, 2000);
                            }
                            Point point = candidates.get(i);
                            if (point != null) {
                                // The limit passed is the smaller of the threshold and the best
                                // distance found so far, or the threshold alone when aligning.
                                long dist = FastCornerDetector.matchDistance(dstData, srcData, point.x, point.y, 0, templateWidth2, templateHeight2, imageWidth3, imageHeight3, imageWidth3, alignMask != 0 ? matchThreshold : Math.min(matchThreshold, bestDist));
                                if (dist < bestDist) {
                                    if (dist == 0L && alignMask == 0) {
                                        // a perfect match ends the search
                                        bestDist = dist;
                                        bestIdx = i;
                                        break;
                                    }
                                    bestDist = dist;
                                    bestIdx = i;
                                }
                                if (alignMask != 0 && dist <= matchThreshold) {
                                    int dist2 = measureDistance(point, alignMask, alignTarget);
                                    if (dist2 < bestAlignDistance) {
                                        bestAlignDistance = dist2;
                                        bestAlignIdx = i;
                                    }
                                }
                            }
                        }
                        // If no candidate was within matchThreshold, bestAlignIdx stays -1 and
                        // bestDist also exceeds the threshold, so the method ends with null.
                        if (alignMask != 0 && bestAlignIdx >= 0) {
                            if (image.scale > 1) {
                                Point point3 = candidates.get(bestAlignIdx);
                                if (point3 != null) {
                                    return new Point(point3.x * image.scale, point3.y * image.scale);
                                }
                            }
                            return candidates.get(bestAlignIdx);
                        }
                        // bestDist starts at Long.MAX_VALUE, so this passes only when some
                        // candidate's distance was at most matchThreshold.
                        if (bestIdx >= 0 && bestDist <= matchThreshold) {
                            if (image.scale > 1) {
                                Point point5 = candidates.get(bestIdx);
                                if (point5 != null) {
                                    return new Point(point5.x * image.scale, point5.y * image.scale);
                                }
                            }
                            return candidates.get(bestIdx);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks the fixed region given by location instead of searching. renderMasked copies that
     * region and clears it outside the template, then its pixels are compared index by index with
     * the template pixels in intBuffer. Flag 16 takes precedence and requires the mismatch count
     * to fall within a band; otherwise, without flag 32 every pixel must be equal, and with flag
     * 32 a weighted distance is compared. Returns false on null inputs, a null intBuffer,
     * cancellation, arrays of different length, or a failed rule.
     */
    public static boolean matchesTemplate(Bitmap captureBitmap,
                                          int captureScale,
                                          Selections.AppRef location,
                                          ControlTable.Control action,
                                          DecodedImage image,
                                          IntBuffer intBuffer,
                                          TaskMonitor monitor) {
        boolean matched = false;
        if (!(captureBitmap == null || location == null || action == null || image == null || image.bitmap == null)) {
            Bitmap capturedTemplate = renderMasked(captureBitmap, captureScale, location, image, monitor);
            if (capturedTemplate == null) {
                return false;
            }
            if (intBuffer != null) {
                IntBuffer capturedPixels = FileUtils.getPixelBuffer(capturedTemplate);
                intBuffer.position(0);
                if (!monitor.isCancelled()) {
                    int[] capturedData = capturedPixels.array();
                    int[] templateData = intBuffer.array();
                    // Both arrays have to hold the same number of pixels; otherwise the result
                    // stays false.
                    if (capturedData.length == templateData.length) {
                        int totalPixels = capturedData.length;
                        boolean withinStrictLimit = true;
                        if (action.hasFlag(16)) {
                            // the mismatch count has to lie between both limits
                            int mismatchLimit = ((100 - action.fromIndex) * totalPixels) / 100;
                            int mismatchCount = 0;
                            for (int i = 0; i < totalPixels; i++) {
                                if (capturedData[i] != templateData[i] && ++mismatchCount > mismatchLimit) {
                                    withinStrictLimit = false;
                                    break;
                                }
                            }
                            if (mismatchCount < ((100 - action.toIndex) * totalPixels) / 100) {
                                return matched;
                            }
                        } else if (!action.hasFlag(32)) {
                            System.currentTimeMillis();
                            // Without flags 16 and 32 every pixel must be identical, and the first
                            // difference returns false.
                            for (int i2 = 0; i2 < totalPixels; i2++) {
                                if (capturedData[i2] != templateData[i2]) {
                                    return matched;
                                }
                            }
                        } else {
                            int totalWidth = capturedTemplate.getWidth();
                            int totalHeight = capturedTemplate.getHeight();
                            // Weighted comparison: weight 10000 with fromIndex 80 gives a limit of
                            // 2000. A difference of 1500 is 15 percent, so it fails whenever
                            // toIndex is below 15.
                            long weight = FastCornerDetector.totalWeight(templateData);
                            long limit = ((100 - action.fromIndex) * weight) / 100L;
                            long difference = FastCornerDetector.matchDistance(templateData, capturedData, 0, 0, 0, totalWidth, totalHeight, totalWidth, totalHeight, totalWidth, limit);
                            if (difference > limit || action.toIndex < difference * 100L / weight) {
                                return matched;
                            }
                        }
                        // Only the flag 16 branch can leave withinStrictLimit false; the other
                        // branches have already returned on failure.
                        matched = withinStrictLimit;
                    }
                }
            }
        }
        return matched;
    }

    /**
     * Tests one template row run against each candidate of the current batch, indices
     * previousCount to count - 1, at the candidate origin plus the run's startX and startY. It
     * drops those that fail and returns how many of the batch remain. A positive percentDifference
     * compares by matchDistance against (100 - percentDifference) percent of the run's weighted
     * sum; zero or less requires every pixel of the run to be equal. Cancellation returns 0 before
     * the batch is finished.
     */
    public static int filterCandidates(PixelLine pixelLine,
                                       CandidateList candidateList,
                                       int[] imageData,
                                       int[] patternData,
                                       int imageWidth,
                                       int imageHeight,
                                       int percentDifference,
                                       TaskMonitor monitor) {
        int i2 = candidateList.count;
        int startIndex = candidateList.previousCount;
        int baseX = pixelLine.startX;
        int baseY = pixelLine.startY;
        int patternStart = pixelLine.start;
        int patternLength = pixelLine.length;
        int[] ys = candidateList.ys;
        int[] xs = candidateList.xs;
        if (percentDifference > 0) {
            // energy caches weightedSum for the run. -1 marks it unset, and reset clears it
            // whenever the run changes.
            if (pixelLine.energy < 0L) {
                pixelLine.energy = patternData == null ? -1L : FastCornerDetector.weightedSum(patternData, patternStart, patternLength, ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder());
            }
            long threshold = pixelLine.energy * (100 - percentDifference) / 100L;
            // Walking the batch from its end means a removal only shifts entries already checked,
            // while count shrinks with each removal.
            for (int i3 = i2 - 1; i3 >= startIndex; i3--) {
                if (monitor.isCancelled()) {
                    return 0;
                }
                if (FastCornerDetector.matchDistance(patternData, imageData, xs[i3] + baseX, ys[i3] + baseY, patternStart, patternLength, 1, imageWidth, imageHeight, imageWidth, threshold) > threshold
                        && i3 >= 0 && i3 < candidateList.count) {
                    FileUtils.removeAt(i3, candidateList.xs);
                    FileUtils.removeAt(i3, candidateList.ys);
                    candidateList.count--;
                }
            }
        } else {
            for (int i = i2 - 1; i >= startIndex; i--) {
                if (monitor.isCancelled()) {
                    return 0;
                }
                int tx = xs[i] + baseX;
                // Linear index of the run's first pixel in the image; the candidate bounds from
                // scanCandidates keep the whole run in range.
                int offset = (ys[i] + baseY) * imageWidth + tx;
                int i6 = 0;
                while (i6 < patternLength) {
                    if (imageData[offset + i6] == patternData[patternStart + i6]) {
                        i6++;
                        continue;
                    }
                    if (i >= 0 && i < candidateList.count) {
                        FileUtils.removeAt(i, candidateList.xs);
                        FileUtils.removeAt(i, candidateList.ys);
                        candidateList.count--;
                    }
                    break;
                }
            }
        }
        return candidateList.count - candidateList.previousCount;
    }

    /**
     * A horizontal run of non-transparent template pixels within one row. start is its linear
     * index in the template array, startX and startY the column and row where it begins, length
     * its pixel count, and energy a cached weighted sum, or -1 when it has not been computed.
     */
    public static final class PixelLine {
        public int length;

        public int startX;
        public int start;
        public long energy;
        public int startY;

        public PixelLine(int newStart, int newLength, int width) {
            reset(newStart, newLength, width);
        }

        // Searches upward from the bottom right corner for a line lying below the given first line.
        public static PixelLine findLastLineBelow(int[] data, int width, int height, PixelLine firstLine) {
            // The three attempts use the same rules as findFirstLine's passes. The first two are
            // rejected unless they lie on a row strictly below firstLine, while the final, loosest
            // attempt is returned as found, possibly null.
            int i = width - 1;
            int j = height - 1;
            PixelLine tmpLine = PixelLine.findLastLine(i, j, data, width, true, true);
            if (tmpLine == null || tmpLine.startY <= firstLine.startY) {
                tmpLine = PixelLine.findLastLine(i, j, data, width, false, true);
            }
            return tmpLine == null || tmpLine.startY <= firstLine.startY ? PixelLine.findLastLine(i, j, data, width, false, false) : tmpLine;
        }

        /**
         * Scans the template row by row from the start of row and returns the first qualifying
         * run. A run ends at a transparent pixel or at the end of its row, so runs never span
         * rows. It qualifies when it has at least minLen pixels and, if checkEnergy is set,
         * trimLine succeeds on it. Returns null for a non-positive width, a negative row, or when
         * no run qualifies; the returned object may have been reset several times while rejected
         * runs were tried.
         */
        public static PixelLine findFirstLine(int row, int[] data, int width, boolean checkEnergy, boolean longOnly) {
            boolean littleEndian = ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder();
            PixelLine result = null;
            if (width <= 0 || row < 0) {
                return result;
            }
            int length = data.length;
            int minLen;
            if (longOnly) {
                minLen = 8;
            } else {
                minLen = 1;
            }
            PixelLine result2 = null;
            int len = -1;
            int start = -1;
            for (int i = row * width; i < length; i++) {
                // At each row start the run collected on the previous row is judged before the new
                // row's pixels are counted.
                if (i % width == 0) {
                    if (len >= minLen) {
                        if (result2 == null) {
                            result2 = new PixelLine(start, len, width);
                        } else {
                            result2.reset(start, len, width);
                        }
                        if (!checkEnergy || PixelLine.trimLine(result2, data, width)) {
                            return result2;
                        }
                    }
                    len = -1;
                    start = -1;
                }
                // a pixel belongs to a line when it is not transparent
                if ((littleEndian && data[i] >>> 24 != 0) || (!littleEndian && (data[i] & 0xff) != 0)) {
                    if (start < 0) {
                        start = i;
                        len = 1;
                    } else {
                        len++;
                    }
                } else if (len >= minLen) {
                    if (result2 == null) {
                        result2 = new PixelLine(start, len, width);
                    } else {
                        result2.reset(start, len, width);
                    }
                    if (!checkEnergy || PixelLine.trimLine(result2, data, width)) {
                        return result2;
                    }
                    len = -1;
                    start = -1;
                } else {
                    len = -1;
                    start = -1;
                }
            }
            // A run still open at the end of the data is judged here, since no row start follows
            // it.
            if (len < minLen) {
                return result;
            }
            if (result2 == null) {
                result2 = new PixelLine(start, len, width);
            } else {
                result2.reset(start, len, width);
            }
            if (checkEnergy && !PixelLine.trimLine(result2, data, width)) {
                return result;
            }
            return result2;
        }

        /**
         * Walks backward from column someCol of row toward index 0, under findFirstLine's rules,
         * and returns the first qualifying run it meets, which is the lowest and then rightmost
         * one. last holds the run's highest index, so the run starts at last - len + 1. Returns
         * null when someCol lies outside the row or row is negative.
         */
        public static PixelLine findLastLine(int someCol, int row, int[] data, int width, boolean checkEnergy, boolean longOnly) {
            boolean littleEndian = ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder();
            PixelLine result = null;
            if (someCol < 0 || someCol >= width || row < 0) {
                return result;
            }
            int minLen;
            if (longOnly) {
                minLen = 8;
            } else {
                minLen = 1;
            }
            int len = -1;
            int last = -1;
            PixelLine pixelLine = null;
            for (int i = row * width + someCol; i >= 0; i--) {
                // Reaching a row's last column means the walk has just left the row below, so the
                // run gathered there is judged first.
                if (i % width == width - 1) {
                    if (len >= minLen) {
                        if (pixelLine == null) {
                            pixelLine = new PixelLine(last - len + 1, len, width);
                        } else {
                            pixelLine.reset(last - len + 1, len, width);
                        }
                        if (!checkEnergy || PixelLine.trimLine(pixelLine, data, width)) {
                            return pixelLine;
                        }
                    }
                    len = -1;
                    last = -1;
                }
                if ((littleEndian && data[i] >>> 24 != 0) || (!littleEndian && (data[i] & 0xff) != 0)) {
                    if (last < 0) {
                        last = i;
                        len = 1;
                    } else {
                        len++;
                    }
                } else if (len >= minLen) {
                    if (pixelLine == null) {
                        pixelLine = new PixelLine(last - len + 1, len, width);
                    } else {
                        pixelLine.reset(last - len + 1, len, width);
                    }
                    if (!checkEnergy || PixelLine.trimLine(pixelLine, data, width)) {
                        return pixelLine;
                    }
                    len = -1;
                    last = -1;
                } else {
                    len = -1;
                    last = -1;
                }
            }
            if (len < minLen) {
                return result;
            }
            if (pixelLine == null) {
                pixelLine = new PixelLine(last - len + 1, len, width);
            } else {
                pixelLine.reset(last - len + 1, len, width);
            }
            if (checkEnergy && !PixelLine.trimLine(pixelLine, data, width)) {
                return result;
            }
            return pixelLine;
        }

        // Skips the leading run of identical pixels, keeping its last pixel; fails if fewer than 8 remain.
        public static boolean trimLine(PixelLine pixelLine, int[] data, int width) {
            // E.g. a run of 12 at index 100 whose pixels begin A A A B: lastSame ends at 102, so
            // the run becomes start 102, length 10. A run with no leading repeat is kept unchanged
            // and passes whatever its length, and a negative start fails.
            int index = pixelLine.start;
            if (index < 0) {
                return false;
            }
            int endi = pixelLine.length + index;
            int weight = data[index];
            int lastSame;
            do {
                lastSame = index;
            } while (++index < endi && weight == data[index]);
            int start = pixelLine.start;
            if (start < lastSame) {
                pixelLine.reset(lastSame, pixelLine.length - (lastSame - start), width);
                if (pixelLine.length < 8) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Derives column and row from the linear index, e.g. index 250 in a 100-wide template
         * gives startX 50 and startY 2. The cached energy is cleared because the pixels covered
         * have changed.
         */
        public final void reset(int newStart, int newLength, int width) {
            this.startX = newStart % width;
            this.startY = newStart / width;
            this.start = newStart;
            this.length = newLength;
            this.energy = -1L;
        }

        /**
         * Returns the row halfway between two lines, or -1 when the second line is null or the
         * halfway row equals either line's row. Rows 4 and 20 give 12, while rows 4 and 5 give 4
         * and therefore -1. Callers pass the result to findFirstLine, which returns null for -1.
         */
        public static int midpointOffset(PixelLine pixelLine1, PixelLine pixelLine2) {
            if (pixelLine2 == null) {
                return -1;
            }
            int mid = (pixelLine1.startY + pixelLine2.startY) / 2;
            if (mid == pixelLine1.startY) {
                return -1;
            }
            if (mid == pixelLine2.startY) {
                return -1;
            }
            return mid;
        }

        @Override
        public final String toString() {
            return "PixelLine start:" + start + " len:" + length + " startx_inrect:" + startX + " starty_inrect:" + startY;
        }
    }

    /**
     * Fixed store for up to 512 candidate template origins. Entries from previousCount to count
     * belong to the latest scan batch, and resumeX and resumeY record where scanning stopped;
     * resumeX is -1 until a scan has stopped, so the first scan also tests its first position.
     */
    public static final class CandidateList {
        private static final int MAX_CANDIDATES = 512;
        public final int[] xs = new int[MAX_CANDIDATES];
        public final int[] ys = new int[MAX_CANDIDATES];
        public int count = 0;
        public int previousCount = 0;
        public int resumeY = 0;
        public int resumeX = -1;

        /**
         * scanCandidates stops as soon as this turns true, and the search loops then stop starting
         * new batches.
         */
        public final boolean isFull() {
            return this.count >= MAX_CANDIDATES;
        }
    }

    /**
     * alignMode here is the mask from alignmentFlags. 1 measures only the horizontal distance, 2
     * only the vertical one, and 3 the straight-line distance times 8, since it takes the square
     * root of 64 times the squared distance, truncated; offsets 3 and 4 give 40. A null target or
     * any other mode gives Integer.MAX_VALUE, which never beats the starting best.
     */
    public static int measureDistance(Point point1, int alignMode, Point alignTarget) {
        if (alignTarget == null) {
            return Integer.MAX_VALUE;
        }
        if (alignMode == 1) {
            return Math.abs(alignTarget.x - point1.x);
        }
        if (alignMode == 2) {
            return Math.abs(alignTarget.y - point1.y);
        }
        if (alignMode != 3) {
            return Integer.MAX_VALUE;
        }
        int tdx = alignTarget.x - point1.x;
        int tdy = alignTarget.y - point1.y;
        return (int) Math.sqrt((tdy * tdy + tdx * tdx) * 64.0);
    }

    // Bits 0x3000 select the horizontal alignment (left, right, center), bits 0xc000 the vertical one (top, bottom, middle).
    public static Point computeAlignPoint(int alignMode,
                                          int templateWidth,
                                          int templateHeight,
                                          int imageWidth,
                                          int imageHeight,
                                          Rect rect) {
        // Builds the template origin the alignment aims for. With a rectangle, imageWidth and
        // imageHeight are replaced by its right and bottom edges, so the margins become the
        // largest origin that keeps the template inside it. Example with rect left 100, right 600
        // and template width 100: left gives x 100, right gives x 500, and center gives (100 +
        // 500) / 2 = 300, which puts the template's middle at 350, the rectangle's middle. Returns
        // null when neither axis is selected, and an unselected axis stays 0.
        int rectLeft;
        int rectTop;
        if (rect != null) {
            rectLeft = rect.left;
            rectTop = rect.top;
            imageWidth = rect.right;
            imageHeight = rect.bottom;
        } else {
            rectLeft = 0;
            rectTop = 0;
        }
        int widthMargin = imageWidth - templateWidth;
        int heightMargin = imageHeight - templateHeight;
        Point alignTarget;
        int horizontalAlign = alignMode & 0x3000;
        if (horizontalAlign != 4096) {
            if (horizontalAlign != 8192) {
                if (horizontalAlign != 12288) {
                    alignTarget = null;
                } else {
                    alignTarget = new Point((rectLeft + widthMargin) / 2, 0);
                }
            } else {
                alignTarget = new Point(widthMargin, 0);
            }
        } else {
            alignTarget = new Point(rectLeft, 0);
        }
        int verticalAlign = alignMode & 0xc000;
        if (verticalAlign != 16384) {
            if (verticalAlign != 32768) {
                if (verticalAlign == 49152) {
                    if (alignTarget == null) {
                        alignTarget = new Point(0, (rectTop + heightMargin) / 2);
                    } else {
                        alignTarget.y = (rectTop + heightMargin) / 2;
                    }
                }
            } else if (alignTarget == null) {
                alignTarget = new Point(0, heightMargin);
            } else {
                alignTarget.y = heightMargin;
            }
        } else if (alignTarget == null) {
            alignTarget = new Point(0, rectTop);
        } else {
            alignTarget.y = rectTop;
        }
        return alignTarget;
    }

    // Returns 1 for a horizontal, 2 for a vertical and 3 for both alignments.
    public static int alignmentFlags(int alignMode) {
        // Example: alignMode 0x3000 | 0x4000 gives 3; bits outside 0xf000 are ignored.
        int hv;
        int horizontalAlign = alignMode & 0x3000;
        if (horizontalAlign != 4096 && horizontalAlign != 8192 && horizontalAlign != 12288) {
            hv = 0;
        } else {
            hv = 1;
        }
        int verticalAlign = alignMode & 0xc000;
        return (verticalAlign == 16384 || verticalAlign == 32768 || verticalAlign == 49152) ? hv | 2 : hv;
    }

    // Averages every pixel with its direct neighbours.
    public static int[] smoothPixels(int rowLength, int[] srcData) {
        // Needs at least three rows of at least three pixels. Inner pixels average five values:
        // self, above, below, left and right. Left and right edge pixels of inner rows average
        // four, inner pixels of the first and last rows average four via averageFour, and the four
        // corners average three; all divisions truncate.
        if (srcData == null || rowLength <= 2 || srcData.length < rowLength * 3) {
            return null;
        }
        int[] dstData = new int[srcData.length];
        int length = srcData.length;
        int lastCol = rowLength - 1;
        int rowLengthPlusOne = rowLength + 1;
        int twoRows = rowLength * 2;
        // above, left, right and below advance in step with current, staying one row up, one left,
        // one right and one row down from it.
        int current = rowLength;
        int right = rowLengthPlusOne;
        int left = lastCol;
        int below = twoRows;
        int above = 0;
        int lastRowStart;
        while (true) {
            lastRowStart = length - rowLength;
            if (current >= lastRowStart) {
                break;
            }
            int col = current % rowLength;
            if (col == 0) {
                dstData[current] = (srcData[current] + srcData[above] + srcData[right] + srcData[below]) / 4;
            } else if (col == lastCol) {
                dstData[current] = (srcData[current] + srcData[above] + srcData[left] + srcData[below]) / 4;
            } else {
                dstData[current] = (srcData[current] + srcData[above] + srcData[left] + srcData[right] + srcData[below]) / 5;
            }
            above++;
            left++;
            right++;
            below++;
            current++;
        }
        int innerCount = rowLength - 2;
        // First row: each inner pixel is averaged with the pixel below (index rowLength + 1 for
        // index 1) and its left and right neighbours.
        averageFour(innerCount, 1, rowLengthPlusOne, 0, 2, dstData, srcData);
        int lastRowSecond = lastRowStart + 1;
        int secondLastRowStart = length - twoRows;
        // Last row: each inner pixel is averaged with the pixel above and its left and right
        // neighbours.
        averageFour(innerCount, lastRowSecond, secondLastRowStart + 1, lastRowStart, lastRowStart + 2, dstData, srcData);
        dstData[0] = (srcData[0] + srcData[1] + srcData[rowLength]) / 3;
        dstData[lastCol] = (srcData[lastCol] + srcData[innerCount] + srcData[twoRows - 1]) / 3;
        dstData[lastRowStart] = (srcData[lastRowStart] + srcData[lastRowSecond] + srcData[secondLastRowStart]) / 3;
        int lastIndex = length - 1;
        dstData[lastIndex] = (srcData[lastIndex] + srcData[length - 2] + srcData[lastRowStart - 1]) / 3;
        return dstData;
    }

    /**
     * Writes count consecutive outputs from index, each the truncated average of that source pixel
     * and three companion indices that advance with it.
     */
    public static final void averageFour(int count, int index, int first, int second, int third, int[] dstData, int[] srcData) {
        int end = index + count;
        for (; index < end; index++) {
            dstData[index] = (srcData[index] + srcData[first] + srcData[second] + srcData[third]) / 4;
            first++;
            second++;
            third++;
        }
    }

    /**
     * Slides the run pixelLine2 over the image row by row and appends the template origin of each
     * match, its position minus startX and startY, until the list holds 512 entries. A positive
     * signu32 accepts a matchDistance within (100 - signu32) percent of the run's weighted sum;
     * otherwise every pixel must be equal. Returns the number of entries beyond previousCount.
     */
    public static final int scanCandidates(PixelLine pixelLine2,
                                           CandidateList candidateList,
                                           int[] sourceData,
                                           int[] templateData,
                                           int width,
                                           int height,
                                           int templateWidth,
                                           int templateHeight,
                                           Rect rect,
                                           int signu32) {
        int startx = pixelLine2.startX;
        // The run's first pixel may sit from startx to width - templateWidth + startx, so origins
        // range from 0 to width - templateWidth and the template fits; rows work the same way.
        // E.g. width 540, template 100 and startx 7 give columns 7 to 447.
        int endx = (width - templateWidth) + startx;
        int starty = pixelLine2.startY;
        int endy = (height - templateHeight) + starty;
        int scanLeft;
        // A rectangle shifts the first position by its left and top edges and pulls the last
        // position in when its right or bottom edge lies inside the image, which keeps the
        // template within the rectangle.
        if (rect != null) {
            scanLeft = rect.left > 0 ? rect.left + startx : startx;
            if (rect.right < width) {
                endx = rect.right - templateWidth + startx;
            }
            int scanTop = rect.top > 0 ? rect.top + starty : starty;
            if (rect.bottom < height) {
                endy = rect.bottom - templateHeight + starty;
            }
            starty = scanTop;
        } else {
            scanLeft = startx;
        }
        // Resumes on the row where an earlier call stopped; a resumeY of 0 or below starts at the
        // top of the area.
        int tstarty = candidateList.resumeY;
        if (tstarty <= 0) {
            tstarty = starty;
        }
        int patternStart = pixelLine2.start;
        int patternLength = pixelLine2.length;
        if (signu32 > 0) {
            if (pixelLine2.energy < 0L) {
                pixelLine2.energy = templateData == null ? -1L : FastCornerDetector.weightedSum(templateData, patternStart, patternLength, ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder());
            }
            long threshold = pixelLine2.energy * (100 - signu32) / 100L;
            for (int ty = tstarty; ty <= endy; ty++) {
                for (int tstartx2 = scanLeft; tstartx2 <= endx; tstartx2++) {
                    // On the resume row the first iteration jumps to resumeX, and the loop
                    // increment moves on to the next untested position, so no position is added
                    // twice. After a finished row resumeX is endx, so the next call skips straight
                    // past that row.
                    if (ty == tstarty && tstartx2 == scanLeft && candidateList.resumeX >= scanLeft) {
                        // continue after the last position of an earlier scan
                        tstartx2 = candidateList.resumeX;
                    } else if (FastCornerDetector.matchDistance(templateData, sourceData, tstartx2, ty, patternStart, patternLength, 1, width, height, width, threshold) <= threshold) {
                        int px2 = tstartx2 - pixelLine2.startX;
                        int py2 = ty - pixelLine2.startY;
                        if (!candidateList.isFull()) {
                            int index = candidateList.count;
                            candidateList.xs[index] = px2;
                            candidateList.ys[index] = py2;
                            candidateList.count = index + 1;
                        }
                        // When the list fills up, the position just added is recorded so the next
                        // call starts right after it.
                        if (candidateList.isFull()) {
                            candidateList.resumeX = tstartx2;
                            candidateList.resumeY = ty;
                            break;
                        }
                    }
                }
                if (candidateList.isFull()) {
                    break;
                }
                // A completed row moves the resume point to its last position.
                candidateList.resumeX = endx;
                candidateList.resumeY = ty;
            }
        } else {
            for (int ty = tstarty; ty <= endy; ty++) {
                for (int tstartx = scanLeft; tstartx <= endx; tstartx++) {
                    if (ty == tstarty && tstartx == scanLeft && candidateList.resumeX >= scanLeft) {
                        tstartx = candidateList.resumeX;
                    } else {
                        int offseti = ty * width + tstartx;
                        // Exact branch: compares the first pixel, then the rest of the run up to
                        // the first difference. offsetj reaching patternLength means every pixel
                        // matched.
                        if (sourceData[offseti] == templateData[patternStart]) {
                            int offsetj;
                            for (offsetj = 1; offsetj < patternLength && sourceData[offseti + offsetj] == templateData[patternStart + offsetj]; offsetj++) {
                            }
                            if (offsetj >= patternLength) {
                                int px = tstartx - pixelLine2.startX;
                                int py = ty - pixelLine2.startY;
                                if (!candidateList.isFull()) {
                                    int index = candidateList.count;
                                    candidateList.xs[index] = px;
                                    candidateList.ys[index] = py;
                                    candidateList.count = index + 1;
                                }
                                if (candidateList.isFull()) {
                                    candidateList.resumeX = tstartx;
                                    candidateList.resumeY = ty;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (candidateList.isFull()) {
                    break;
                }
                candidateList.resumeX = endx;
                candidateList.resumeY = ty;
            }
        }
        return candidateList.count - candidateList.previousCount;
    }

    /**
     * Copies the region at location out of the capture into a bitmap of the template's size, then
     * clears it outside image.bitmap. Without scaling the output is location.width x
     * location.height; otherwise the capture is resized by captureScale / image.scale and the
     * region is mapped through updateRect. Returns null when cancelled at any step.
     */
    public static Bitmap renderMasked(Bitmap sourceBitmap,
                                      int captureScale,
                                      Selections.AppRef location,
                                      DecodedImage image,
                                      TaskMonitor monitor) {
        Bitmap scaledSource = sourceBitmap;
        if (sourceBitmap == null || location == null || image == null) {
            return null;
        }
        Bitmap trimmedCapture;
        Rect sizeRect;
        if (captureScale <= 1 && image.scale <= 1) {
            trimmedCapture = Bitmap.createBitmap(location.width, location.height, Bitmap.Config.ARGB_8888);
            sizeRect = location.bounds();
        } else {
            trimmedCapture = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            scaledSource = Bitmap.createScaledBitmap(sourceBitmap, (sourceBitmap.getWidth() * captureScale) / image.scale, (sourceBitmap.getHeight() * captureScale) / image.scale, true);
            sizeRect = new Rect();
            image.updateRect(sizeRect, location.bounds());
        }
        if (monitor != null && monitor.isCancelled()) {
            return null;
        }
        // Anti-aliasing and bitmap filtering are off, so the region is copied pixel for pixel
        // rather than interpolated.
        Paint capturePaint = new Paint();
        capturePaint.setAntiAlias(false);
        capturePaint.setFilterBitmap(false);
        Canvas capturedCanvas = new Canvas(trimmedCapture);
        // The destination is the source rectangle moved to (0, 0), so the copy keeps its size and
        // lands at the bitmap's top-left corner.
        Rect targetRect = new Rect(sizeRect);
        targetRect.offsetTo(0, 0);
        capturedCanvas.drawBitmap(scaledSource, sizeRect, targetRect, capturePaint);
        if (monitor != null && monitor.isCancelled()) {
            return null;
        }
        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(false);
        // DST_IN scales each copied pixel by the template's alpha at that point, so pixels under
        // fully transparent template areas become fully transparent.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        capturedCanvas.drawBitmap(image.bitmap, 0.0F, 0.0F, maskPaint);
        if (monitor != null && monitor.isCancelled()) {
            return null;
        }
        return trimmedCapture;
    }
}
