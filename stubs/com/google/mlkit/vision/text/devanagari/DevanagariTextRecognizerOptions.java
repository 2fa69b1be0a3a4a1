// Stand-in for ML Kit's DevanagariTextRecognizerOptions (com.google.mlkit.vision.text.devanagari): the Devanagari script
// (with Latin, as ML Kit's reads it too), read by Tesseract's "hin+eng" data, which Debian ships
// in its tesseract-ocr-* language packages.
package com.google.mlkit.vision.text.devanagari;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class DevanagariTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private DevanagariTextRecognizerOptions() {
    }

    @Override
    public String getTesseractLanguages() {
        return "hin+eng";
    }

    public static final class Builder {
        public DevanagariTextRecognizerOptions build() {
            return new DevanagariTextRecognizerOptions();
        }
    }
}
