// Stand-in for ML Kit's ChineseTextRecognizerOptions (com.google.mlkit.vision.text.chinese): the Chinese script
// (with Latin, as ML Kit's reads it too), read by Tesseract's "chi_sim+eng" data, which Debian ships
// in its tesseract-ocr-* language packages.
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private ChineseTextRecognizerOptions() {
    }

    @Override
    public String getTesseractLanguages() {
        return "chi_sim+eng";
    }

    public static final class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
