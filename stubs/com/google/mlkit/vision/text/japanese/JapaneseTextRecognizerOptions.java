// Stand-in for ML Kit's JapaneseTextRecognizerOptions (com.google.mlkit.vision.text.japanese): the Japanese script
// (with Latin, as ML Kit's reads it too), read by Tesseract's "jpn+eng" data, which Debian ships
// in its tesseract-ocr-* language packages.
package com.google.mlkit.vision.text.japanese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class JapaneseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private JapaneseTextRecognizerOptions() {
    }

    @Override
    public String getTesseractLanguages() {
        return "jpn+eng";
    }

    public static final class Builder {
        public JapaneseTextRecognizerOptions build() {
            return new JapaneseTextRecognizerOptions();
        }
    }
}
