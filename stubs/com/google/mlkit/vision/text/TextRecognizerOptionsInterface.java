// Stand-in for ML Kit's TextRecognizerOptionsInterface (com.google.mlkit.vision.text): the
// recogniser's script. Here it names the Tesseract languages that read that script.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    String getTesseractLanguages();
}
