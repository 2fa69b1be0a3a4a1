package com.welralio.secondfrep;

/**
 * The dialog view that edits a step's strokes; only its edit mode is read so far (IntCompareFilter).
 */
public class DVEditStrokes {
    public static int editMode;
}
