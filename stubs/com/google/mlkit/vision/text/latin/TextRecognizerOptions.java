// Stand-in for ML Kit's TextRecognizerOptions (com.google.mlkit.vision.text.latin): the Latin script,
// read by Tesseract's "eng" data (Debian's tesseract-ocr-eng).
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class TextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }

    @Override
    public String getTesseractLanguages() {
        return "eng";
    }
}
