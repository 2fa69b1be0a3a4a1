/*
 * Runs ML Kit text recognition on a bitmap, optionally cropped to a region and rotated. It records
 * either every word that passes confidence, angle, height and reject filters, or only the
 * substrings matching a search pattern, as four parallel lists: text, box, percent confidence and
 * source line. prepareInput clears the old results and builds the input image, collectMatches or
 * searchText fill the lists, and adjustBoxes maps the boxes back into the full bitmap's
 * coordinates. recognizeBitmap and recognizeWithSearch run these steps under the instance lock and
 * return the match count. findNearestBox, the index accessors and the exclude methods then read
 * the stored results.
 */
package com.welralio.secondfrep;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class OcrSearchHelper {
    /**
     * texts, boxes, confidences and lines are parallel. Every add site appends to all four
     * together, so index i in each describes the same match.
     */
    public ArrayList<String> texts = null;
    public ArrayList<Rect> boxes = null;
    public ArrayList<Integer> confidences = null;
    public ArrayList<String> lines = null;
    /**
     * Every recognized line of the last run, joined with '|'.
     */
    public String text;
    public TextRecognizer textRecognizer;
    /**
     * Picks the script model in initRecognizer. Values other than 1 to 4 fall back to the default
     * recognizer and are reset to 0.
     */
    public int engineType;

    public OcrSearchHelper(int mode) {
        boxes = new ArrayList();
        confidences = new ArrayList();
        texts = new ArrayList();
        this.text = "";
        lines = new ArrayList();
        this.engineType = mode;
        // The recognizer is created here; if it is later closed, prepareInput creates a new one.
        initRecognizer();
    }

    /**
     * Builds an anchor point on bounds, or on the whole width by height area when bounds is null,
     * from two bit fields of gravity. Bits 12288 choose x: 4096 gives left, 8192 right, 12288 the
     * center. Bits 49152 choose y: 16384 gives top, 32768 bottom, 49152 the middle. If only one
     * field is set the other coordinate stays 0, and if neither is set the result is null.
     * Example: gravity 12288|49152 with bounds (10,20,110,60) gives (60,40).
     */
    public static Point gravityAnchor(int gravity, int width, int height, Rect bounds) {
        int left;
        int right;
        int top;
        int bottom;
        int divisor = 2;
        Point anchor = null;
        if(bounds != null) {
            left = bounds.left;
            right = bounds.right;
            top = bounds.top;
            bottom = bounds.bottom;
        } else {
            left = 0;
            top = 0;
            bottom = height;
            right = width;
        }

        switch(gravity & 12288) {
            case 4096: {
                anchor = new Point(left, 0);
                break;
            }
            case 8192: {
                anchor = new Point(right, 0);
                break;
            }
            case 12288: {
                anchor = new Point((right + left) / divisor, 0);
                break;
            }
        }

        switch(gravity & 49152) {
            case 16384: {
                if(anchor != null) {
                    anchor.y = top;
                }
                else {
                    anchor = new Point(0, top);
                }

                break;
            }
            case 32768: {
                if(anchor != null) {
                    anchor.y = bottom;
                }
                else {
                    anchor = new Point(0, bottom);
                }

                break;
            }
            // This case falls through into default, whose break changes nothing.
            case 49152: {
                if(anchor != null) {
                    anchor.y = (bottom + top) / divisor;
                }
                else {
                    anchor = new Point(0, (bottom + top) / divisor);
                }
            }
            default: {
                break;
            }
        }
        
        return anchor;
    }

    /**
     * Returns the index of the box whose matching edge or center lies closest to the gravity
     * anchor. It returns -1 when there are no boxes, and 0 when there is a single box or dir sets
     * neither field. Null or empty boxes are skipped, so if every box is skipped the result stays
     * -1.
     */
    public final synchronized int findNearestBox(int dir, int imgwidth, int imgheight, Rect maprect) {
        int result = -1;
        if (this.boxes.size() <= 0) {
            return -1;
        }
        if (boxes.size() <= 1) {
            return 0;
        }

        Point anchor = OcrSearchHelper.gravityAnchor(dir, imgwidth, imgheight, maprect);
        int horizontal = dir & 12288;
        boolean dirOK = horizontal == 4096 || horizontal == 8192 || horizontal == 12288;
        int vertical = dir & 49152;
        if (vertical == 16384 || vertical == 32768 || vertical == 49152) {
            dirOK = true;
        }
        if (!dirOK) {
            return 0;
        }

        int distance = Integer.MAX_VALUE;
        for (int i = 0; i < boxes.size(); ++i) {
            Rect vatBox = boxes.get(i);
            if (vatBox != null && !vatBox.isEmpty()) {
                int vatD;
                if (anchor == null) {
                    vatD = Integer.MAX_VALUE;
                } else {
                    // An axis whose field is not set keeps a delta of 0, so only the chosen axes
                    // affect the distance.
                    int dx = 0;
                    switch (horizontal) {
                    case 4096:
                        dx = vatBox.left - anchor.x;
                        break;
                    case 8192:
                        dx = vatBox.right - anchor.x;
                        break;
                    case 12288:
                        dx = vatBox.centerX() - anchor.x;
                        break;
                    default:
                        break;
                    }

                    int dy = 0;
                    switch (vertical) {
                    case 16384:
                        dy = vatBox.top - anchor.y;
                        break;
                    case 32768:
                        dy = vatBox.bottom - anchor.y;
                        break;
                    case 49152:
                        dy = vatBox.centerY() - anchor.y;
                        break;
                    default:
                        break;
                    }

                    // This is 8 times the Euclidean distance, truncated to int; the scaling keeps
                    // the order but loses less to truncation. Example: dx 3 and dy 4 give sqrt(25
                    // * 64) = 40.
                    vatD = (int) Math.sqrt((dy * dy + dx * dx) * 64.0);
                }

                // A strict comparison means ties keep the earliest index.
                if (vatD < distance) {
                    distance = vatD;
                    result = i;
                }
            }
        }

        return result;
    }

    /**
     * Returns the number of recorded word boxes. It returns -1 when the bitmap is null,
     * recognition yields no result, or the wait is interrupted or fails. Tasks.await blocks the
     * calling thread until ML Kit finishes.
     */
    public final int recognizeBitmap(Bitmap bitmap, int orientation, Rect region, float confidence, float cconfidence,
            int relativeDegree, int xbase, String reject) {
        synchronized (this) {
            InputImage image = this.prepareInput(bitmap, orientation, region);
            if (image == null) {
                return -1;
            }
            SystemClock.elapsedRealtime();
            try {
                Text visionText = (Text) Tasks.await(this.textRecognizer.process(image));
                if (visionText == null){
                    return -1;
                }
    
                collectMatches(visionText, confidence, cconfidence, relativeDegree, xbase, reject);
                // Recognition ran on the cropped or rotated image, so the boxes are mapped back to
                // the source bitmap only after they are collected.
                adjustBoxes(orientation, bitmap.getWidth(), bitmap.getHeight(), region);
            }
            catch (InterruptedException | ExecutionException ex) {
                return -1;
            }
            
            return this.boxes.size();
        }
    }

    /**
     * Does nothing when region is null and orientation is 0. Otherwise a missing or empty region
     * becomes the whole bitmap, and each box is rotated with FileUtils.rotateRect using the region
     * size and then shifted by the region's top-left corner. Example: region (100,50,300,150),
     * orientation 0 and box (10,5,40,25) give (110,55,140,75). The stored Rects are changed in
     * place.
     */
    public final void adjustBoxes(int orientation, int bitmapwidth, int bitmapheight, Rect region) {
        int left, top;

        if(region != null || orientation != 0) {
            if(region == null || region.width() <= 0 || region.height() <= 0) {
                left = 0;
                top = 0;
                region = new Rect(left, top, bitmapwidth, bitmapheight);
            }

            if(orientation != 0) {
                for(int index = 0; index < this.boxes.size(); ++index) {
                    FileUtils.rotateRect(this.boxes.get(index), orientation, region.width(), region.height());
                }
            }

            if(region.left != 0 || region.top != 0) {
                for(int index = 0; index < this.boxes.size(); ++index) {
                    this.boxes.get(index).offset(region.left, region.top);
                }
            }
        }
    }

    /**
     * Empties the lists but keeps the list objects, so references handed out earlier see the
     * cleared state. Null lists are tolerated.
     */
    public final void clearResults() {
        this.text = "";
        if(this.boxes != null) {
            this.boxes.clear();
        }

        if(this.confidences != null) {
            this.confidences.clear();
        }

        if(this.texts != null) {
            this.texts.clear();
        }

        if(this.lines != null) {
            this.lines.clear();
        }
    }

    /**
     * After closing, textRecognizer is null until prepareInput calls initRecognizer again.
     */
    public final synchronized void closeRecognizer() {
        if(this.textRecognizer != null) {
            this.textRecognizer.close();
            this.textRecognizer = null;
        }
    }

    /**
     * Returns false for a null or blank pattern or an invalid regex, before any result is added.
     * Otherwise it returns true even when nothing matched. The pattern is trimmed first, so
     * leading and trailing spaces are never searched for.
     */
    public final boolean searchText(Text result, String pattern, float confidence, float cconfidence, int relativeDegree, int xbase, String reject, boolean isregex) {
        boolean hasReject;
        if(pattern == null) {
            return false;
        }

        pattern = pattern.trim();
        if(pattern.length() <= 0) {
            return false;
        }

        Pattern regex = null;
        if(isregex) {
            try {
                regex = Pattern.compile(pattern);
            }
            catch(PatternSyntaxException e) {
                return false;
            }
        }

        if(reject != null && reject.trim().length() > 0) {
            hasReject = true;
        }
        else {
            hasReject = false;
        }

        if(hasReject) {
            reject = reject.trim();
        }

        float maxAngle;
        // A non-positive relativeDegree becomes -1, which turns off the angle check in unionBounds
        // because that check needs a value of at least 0.
        if(relativeDegree > 0) {
            maxAngle = ((float)relativeDegree);
        }
        else {
            maxAngle = -1f;
        }

        StringBuilder whole = new StringBuilder();
        Iterator blocks = result.getTextBlocks().iterator();
        while(blocks.hasNext()) {
            Text.TextBlock lineBlock = (Text.TextBlock) blocks.next();
            List blockLines;
            synchronized (lineBlock) {
                blockLines = lineBlock.getLines();
            }
            Iterator lineIterator = blockLines.iterator();
            while(lineIterator.hasNext()) {
                Text.Line eachLineText = (Text.Line) lineIterator.next();
                String lineText = eachLineText.getText();
                // Lines are joined with '|' into text, and empty lines are still added here.
                if(whole.length() > 0) {
                    whole.append('|');
                }

                whole.append(lineText);
                float conf = eachLineText.getConfidence();
                int index = -1;
                if(regex != null) {
                    Matcher matcher = regex.matcher(lineText);
                    // Each regex find adds one entry. Capture group 1 is used when the pattern has
                    // groups, otherwise the whole match. Null or empty captures, and captures
                    // containing the trimmed reject string, are skipped.
                    while(matcher.find()) {
                        // Use the first capture group when the pattern has one.
                        if(matcher.groupCount() > 0) {
                            index = 1;
                        }
                        else {
                            index = 0;
                        }

                        String mt = matcher.group(index);
                        if(mt != null && mt.length() > 0 && (!hasReject || !mt.contains(reject))) {
                            // unionBounds returns null when the span fails its filters, and the
                            // match is then dropped.
                            Rect bounds = OcrSearchHelper.unionBounds(eachLineText, lineText, matcher.start(index), matcher.end(index), confidence, cconfidence, maxAngle, xbase);
                            if(bounds != null) {
                                this.texts.add(mt);
                                this.boxes.add(bounds);
                                // The line's confidence is stored as a truncated percent, for
                                // example 0.876 becomes 87.
                                this.confidences.add(Integer.valueOf(((int)(conf * 100))));
                                this.lines.add(lineText);
                            }
                        }
                    }

                    // Regex mode skips the literal search below. The reject string is only checked
                    // for regex matches.
                    continue;
                }

                index = lineText.indexOf(pattern, 0);
                while(index >= 0) {
                    Rect bounds = OcrSearchHelper.unionBounds(eachLineText, lineText, index, index + pattern.length(), confidence, cconfidence, maxAngle, xbase);
                    if(bounds != null) {
                        this.texts.add(pattern);
                        this.boxes.add(bounds);
                        this.confidences.add(Integer.valueOf(((int)(conf * 100))));
                        this.lines.add(lineText);
                    }

                    // The next search starts one character later, so overlapping hits count.
                    // Example: "aa" in "aaa" matches at 0 and at 1.
                    index = lineText.indexOf(pattern, index + 1);
                }
            }
        }

        this.text = whole.toString();
        return true;
    }

    // Unions the symbol boxes covering [start, end) of the line text; words failing the filters are skipped.
    public static Rect unionBounds(Text.Line line, String linetext, int start, int end, float confidence, float cconfidence, float relativedegree, int xbase) {
        // Walks the line's elements in order and finds each word's text in linetext from lineStart
        // onward. A word's symbols are taken to map one to one onto its characters. sStart and
        // sLen clip [start, end) to word-local symbol indexes. Example: in "hello world" with
        // range [6,9), "hello" gives sStart 6 and sLen 5, so no symbol is used; "world" at 6 gives
        // symbols 0 to 2, "wor".
        Rect merged = null;
        int lineStart = 0;
        int wordIdx = 0;
        while (true) {
            List words;
            synchronized (line) {
                words = line.getElements();
            }
            if (wordIdx >= words.size()) break;
            synchronized (line) {
                words = line.getElements();
            }
            Text.Element word = (Text.Element) words.get(wordIdx);
            // Words that fail the box, confidence or angle filters are skipped without moving
            // lineStart.
            if (word == null) { ++wordIdx; continue; }
            String wtxt = word.getText();
            if (word.getBoundingBox() != null && !(confidence > 0f && word.getConfidence() < confidence)
                    && !(relativedegree >= 0f && Math.abs(word.getAngle()) > relativedegree)) {
                int wStart = linetext.indexOf(wtxt, lineStart);
                // A word's text missing from the rest of the line makes the whole span invalid.
                if (wStart < 0) { return null; }
                // A word that starts at or after end, and every later word, lies outside the span.
                if (wStart >= end) break;
                List<Text.Symbol> syms = word.getSymbols();
                int sStart = Math.max(0, start - wStart);
                int sLen = Math.min(end - wStart, syms.size());
                for (int si = sStart; si < sLen; ++si) {
                    Text.Symbol sym = syms.get(si);
                    if (sym == null) { return null; }
                    // One symbol in the span with confidence below cconfidence rejects the whole
                    // match, not just that symbol.
                    if (cconfidence > 0f && sym.getConfidence() < cconfidence) { return null; }
                    Rect r = sym.getBoundingBox();
                    if (r != null) {
                        if (merged == null) { merged = new Rect(r); }
                        else { merged.union(r); }
                    }
                }
                lineStart = wStart + wtxt.length();
                if (lineStart >= end) break;
            }
            ++wordIdx;
        }
        // A merged box shorter than xbase is rejected; no merged box at all also returns null.
        if (merged != null && xbase > 0 && merged.height() < xbase) return null;
        return merged;
    }

    /**
     * Engine 1 to 4 pick the Devanagari, Korean, Chinese and Japanese models; anything else uses
     * the default Latin options.
     */
    public final void initRecognizer() {
        switch(this.engineType) {
            case 1: {
                this.textRecognizer = TextRecognition.getClient(new DevanagariTextRecognizerOptions.Builder().build());
                break;
            }
            case 2: {
                this.textRecognizer = TextRecognition.getClient(new KoreanTextRecognizerOptions.Builder().build());
                break;
            }
            case 3: {
                this.textRecognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
                break;
            }
            case 4: {
                this.textRecognizer = TextRecognition.getClient(new JapaneseTextRecognizerOptions.Builder().build());
                break;
            }
            default: {
                this.textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                this.engineType = 0;
            }
        }
    }

    /**
     * Joins the non-empty match texts with single spaces, or returns "" when there are none.
     */
    public final String joinTexts() {
        if(this.texts != null && this.texts.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> iterator = this.texts.iterator();
            while(iterator.hasNext()) {
                String t = iterator.next();
                if(t != null && t.length() > 0) {
                    if(sb.length() > 0) {
                        sb.append(' ');
                    }

                    sb.append(t);
                }
            }

            return sb.toString();
        }

        return "";
    }

    /**
     * Returns the stored Rect itself, so changing it changes the result list; null for an index
     * out of range.
     */
    public final Rect getRect(int idx) {
        if(this.boxes != null && idx >= 0 && idx < this.boxes.size()) {
            return this.boxes.get(idx);
        }

        return null;
    }

    /**
     * Copies every confidence except entry idx. An index out of range gives a full copy, and a
     * null list gives null.
     */
    public final ArrayList<Integer> excludeConfidence(int idx) {
        if(this.confidences == null) {
            return null;
        }

        ArrayList<Integer> list = new ArrayList<>();
        for(int index = 0; index < this.confidences.size(); ++index) {
            if(index != idx) {
                list.add(this.confidences.get(index));
            }
        }

        return list;
    }

    /**
     * Same rule as excludeConfidence, for the match texts.
     */
    public final ArrayList<String> excludeText(int idx) {
        if(this.texts == null) {
            return null;
        }

        ArrayList<String> list = new ArrayList<>();
        for(int index = 0; index < this.texts.size(); ++index) {
            if(index != idx) {
                list.add(this.texts.get(index));
            }
        }

        return list;
    }

    /**
     * Same rule for boxes. The new list holds the same Rect objects, not copies.
     */
    public final ArrayList<Rect> excludeRect(int idx) {
        if(this.boxes == null) {
            return null;
        }

        ArrayList<Rect> list = new ArrayList<>();
        for(int index = 0; index < this.boxes.size(); ++index) {
            if(index != idx) {
                list.add(this.boxes.get(index));
            }
        }

        return list;
    }

    public final String getMatchText(int idx) {
        if(this.texts != null && idx >= 0 && idx < this.texts.size()) {
            return this.texts.get(idx);
        }

        return null;
    }

    /**
     * Records one entry per recognized word of each non-empty line. A word is skipped when it has
     * no box, its confidence is below confidence (checked only when confidence is in (0,1]), its
     * angle exceeds relativeDegree (checked only when relativeDegree > 0), its box is shorter than
     * xbase (when xbase > 0), or its text contains the trimmed reject string. When cconfidence is
     * in (0,1], each word is cut down to the symbols meeting it.
     */
    public final void collectMatches(Text result, float confidence, float cconfidence, int relativeDegree, int xbase, String reject) {
        boolean cmark;
        boolean hmmark, texex;
        float fb = 1f;
        if(confidence > 0 && confidence <= 1f) {
            cmark = true;
        }
        else {
            cmark = false;
        }
        if(cconfidence > 0 && cconfidence <= 1f) {
            hmmark = true;
        }
        else {
            hmmark = false;
        }
        if(reject != null && reject.trim().length() > 0) {
            texex = true;
        }
        else {
            texex = false;
        }

        String rejw = reject;
        if(texex) {
            rejw = reject.trim();
        }

        if(relativeDegree > 0) {
            fb =  ((float)relativeDegree);
        }
        else {
            fb = -1f;
        }

        StringBuilder whole = new StringBuilder();

        Iterator element = result.getTextBlocks().iterator();

        while(element.hasNext()) {
            Text.TextBlock element_ = (Text.TextBlock) element.next();
            List blockLines;
            synchronized (element_) {
                blockLines = element_.getLines();
            }
            Iterator line = blockLines.iterator();

            while(line.hasNext()) {
                Text.Line line_ = (Text.Line) line.next();
                String linetext = line_.getText();
                if(linetext.length() <= 0) {
                    continue;
                }

                if(whole.length() > 0) {
                    whole.append('|');
                }

                whole.append(linetext);
                
                List lineWords;
                synchronized (line_) {
                    lineWords = line_.getElements();
                }
                Iterator word = lineWords.iterator();
                while(word.hasNext()) {
                    Text.Element word_ = (Text.Element) word.next();
                    if(word_.getBoundingBox() == null || cmark && word_.getConfidence() < confidence) {
                        continue;
                    }

                    float relativedegree = word_.getAngle();
                    if(fb >= 0f && Math.abs(relativedegree) > fb) {
                        continue;
                    }

                    Rect bounds = word_.getBoundingBox();
                    // The height check uses the whole word box, even when the symbol filter later
                    // shrinks the stored box.
                    if(xbase <= 0 || bounds.height() >= xbase) {
                        if(texex && word_.getText().contains(rejw)) {
                            continue;
                        }

                        List<Text.Symbol> symbols = word_.getSymbols();
                        if(hmmark) {
                            // Keep only the span from the first to the last symbol meeting the symbol confidence.
                            Rect merged = null;
                            int chosenStart = -1;
                            int chosenEnd = -1;
                            for(int iLocal = 0; iLocal < symbols.size(); ++iLocal) {
                                Text.Symbol symbol = symbols.get(iLocal);
                                if(chosenStart < 0) {
                                    if(symbol != null && symbol.getConfidence() >= cconfidence && symbol.getBoundingBox() != null) {
                                        merged = new Rect(symbol.getBoundingBox());
                                        chosenStart = iLocal;
                                        chosenEnd = iLocal;
                                    }
                                }
                                else if(symbol != null && symbol.getConfidence() >= cconfidence && symbol.getBoundingBox() != null) {
                                    merged.union(symbol.getBoundingBox());
                                    chosenEnd = iLocal;
                                }
                            }

                            // The text is taken by symbol index, so it keeps any low-confidence
                            // symbols between the ends while the box does not. Example: "ab1c"
                            // with symbol confidences 0.4, 0.9, 0.3, 0.8 and cconfidence 0.5 gives
                            // the text "b1c" and the union of symbol boxes 1 and 3. A word with no
                            // passing symbol is dropped.
                            if(chosenStart >= 0 && !merged.isEmpty()) {
                                this.texts.add(word_.getText().substring(chosenStart, chosenEnd + 1));
                                this.boxes.add(merged);
                                // Confidences are kept in percent, 0 to 100.
                                this.confidences.add(Integer.valueOf(((int)(word_.getConfidence() * 100))));
                                this.lines.add(line_.getText());
                            }
                        }
                        else {
                            // Without a symbol threshold, the whole word and its full box are
                            // stored.
                            this.texts.add(word_.getText());
                            this.boxes.add(bounds);
                            this.confidences.add(Integer.valueOf(((int)(word_.getConfidence() * 100))));
                            this.lines.add(line_.getText());
                        }
                    }
                }
            }
        }

        // Empty lines are skipped here, so unlike searchText this text has no empty parts.
        this.text = whole.toString();
    }

    /**
     * Clears the previous results first, even when the bitmap is null and null is returned. It
     * also recreates the recognizer and any missing list. The orientation is turned into degrees
     * by FileUtils.rotationToDegrees. A valid region with no rotation is copied pixel for pixel
     * into a new ARGB_8888 bitmap. A rotated region is cropped and rotated in one filtered
     * createBitmap call, which needs the region to lie inside the bitmap.
     */
    public final InputImage prepareInput(Bitmap bitmap, int orientation, Rect region) {
        Bitmap effective;
        this.clearResults();
        if(bitmap == null) {
            return null;
        }

        if(this.textRecognizer == null) {
            this.initRecognizer();
        }

        this.text = "";
        if(this.boxes == null) {
            this.boxes = new ArrayList<>();
        }

        if(this.confidences == null) {
            this.confidences = new ArrayList<>();
        }

        if(this.texts == null) {
            this.texts = new ArrayList<>();
        }

        if(this.lines == null) {
            this.lines = new ArrayList<>();
        }

        float degrees = FileUtils.rotationToDegrees(orientation);
        if(region != null && region.width() > 0 && region.height() > 0) {
            if(degrees == 0f) {
                Bitmap cropped = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
                Rect target = new Rect(0, 0, region.width(), region.height());
                Paint paint = new Paint();
                paint.setAntiAlias(false);
                paint.setFilterBitmap(false);
                new Canvas(cropped).drawBitmap(bitmap, region, target, paint);
                effective = cropped;
            }
            else {
                int regionWidth = region.width();
                int regionHeight = region.height();
                if(regionWidth > 0 && regionHeight > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);
                    effective = Bitmap.createBitmap(bitmap, region.left, region.top, regionWidth, regionHeight, matrix, true);
                }
                else {
                    effective = null;
                }
            }
        }
        else if(degrees != 0f) {
            effective = FileUtils.rotateBitmap(bitmap, degrees);
        }
        else {
            effective = bitmap;
        }

        // Rotation 0 is passed because any rotation is already applied to the pixels.
        InputImage image = InputImage.fromBitmap(effective, 0);
        return image;
    }

    /**
     * Like recognizeBitmap but records only pattern matches. Returns -2 when the pattern is
     * rejected and -1 on recognizer failure or when there is no input image.
     */
    public final synchronized int recognizeWithSearch(Bitmap bitmap, int orientation, Rect region, float confidence, float cconfidence, int relativeDegree, int xbase, String pattern, String reject, boolean isregex) {
        // prepareInput clears the results, so on a -2 or -1 return the lists hold nothing from
        // earlier runs.
        InputImage image = this.prepareInput(bitmap, orientation, region);
        if(image == null) {
            return -1;
        }
        SystemClock.elapsedRealtime();
        try {
            Text visionText = (Text) Tasks.await(this.textRecognizer.process(image));
            if(visionText == null) {
                return -1;
            }

            if(!this.searchText(visionText, pattern, confidence, cconfidence, relativeDegree, xbase, reject, isregex)) {
                return -2;
            }

            // Boxes are mapped back to the source bitmap only after a successful search.
            this.adjustBoxes(orientation, bitmap.getWidth(), bitmap.getHeight(), region);
        }
        catch(InterruptedException | ExecutionException e) {
            return -1;
        }

        return this.boxes.size();
    }
}
