// Stand-in for ML Kit's Text (com.google.mlkit.vision.text), which no registry here serves: the
// recognised text as blocks of lines of elements (words) of symbols (characters), each with its
// box in the input image and a confidence from 0 to 1. TextRecognizer fills it from Tesseract.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Text {
    final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return Collections.unmodifiableList(this.blocks);
    }

    public static final class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return Collections.unmodifiableList(this.lines);
        }
    }

    public static final class Line {
        final List<Element> elements = new ArrayList<>();
        final float confidence;

        Line(final float confidence) {
            this.confidence = confidence;
        }

        // The words joined by single spaces, as ML Kit gives a line's text.
        public String getText() {
            final StringBuilder sb = new StringBuilder();
            for (final Element element : this.elements) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(element.text);
            }
            return sb.toString();
        }

        public float getConfidence() {
            return this.confidence;
        }

        public List<Element> getElements() {
            return Collections.unmodifiableList(this.elements);
        }
    }

    public static final class Element {
        final List<Symbol> symbols = new ArrayList<>();
        final String text;
        final Rect box;
        final float confidence;
        final float angle;

        Element(final String text, final Rect box, final float confidence, final float angle) {
            this.text = text;
            this.box = box;
            this.confidence = confidence;
            this.angle = angle;
        }

        public String getText() {
            return this.text;
        }

        public Rect getBoundingBox() {
            return this.box;
        }

        public List<Symbol> getSymbols() {
            return Collections.unmodifiableList(this.symbols);
        }

        public float getConfidence() {
            return this.confidence;
        }

        // Degrees of the word's baseline from the horizontal.
        public float getAngle() {
            return this.angle;
        }
    }

    public static final class Symbol {
        final Rect box;
        final float confidence;

        Symbol(final Rect box, final float confidence) {
            this.box = box;
            this.confidence = confidence;
        }

        public Rect getBoundingBox() {
            return this.box;
        }

        public float getConfidence() {
            return this.confidence;
        }
    }
}
