package com.welralio.secondfrep;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.ViewConfiguration;

/**
 * Process-wide static settings whose defaults come from the static block. It also keeps two short
 * line histories in the "frep2act" preferences.
 */
public final class AppSettings {
    /** The macro list: 0 rows, 1 one column of cards, 2 several columns of cards. */
    public static int layoutMode;
    /** The size of the list's rows: 0 small, 1 medium, 2 large. */
    public static int itemSize = 1;
    /** The list's scroll place: adapter position << 16 | offset in pixels. */
    public static int scrollPosition;
    public static boolean filterActive;
    /** The list's rows are not dragged to reorder. */
    public static boolean dragLocked;
    /** The list deletes and copies macros without asking first. */
    public static boolean disableNodelete;
    /** A tap on a macro opens it on its steps. */
    public static boolean showTag;
    /** The list makes the missing thumbnails of the history. */
    public static boolean showHistory;
    public static int frameCount;
    public static int threadCount = 2;
    public static int colorIndex;
    public static int displayFlags;
    public static int viewMode;
    public static int listFlags;
    public static int subMode;
    public static String lastLine = "";
    public static boolean quietMode;
    public static boolean compactView;
    public static boolean showToolbar;
    public static boolean keepScreenOn;
    public static boolean vibrateOnTouch;
    public static boolean darkTheme;
    public static boolean showGrid;
    public static boolean lockOrientation;
    public static boolean sdk29Workaround;
    public static boolean showHints;
    public static boolean autoStart;
    public static boolean loopPlayback;
    public static boolean confirmDelete;
    public static boolean showTouches;
    public static boolean useOverlay;
    public static boolean showNotification;
    public static boolean soundEnabled;
    public static boolean fastMode;
    public static boolean autoSave;
    public static final boolean alwaysEnabled;
    public static boolean legacyInput;
    public static boolean xiaomiDevice;
    public static int repeatCount;
    public static int frameFlags;
    public static int retryCount;
    public static int timeoutMillis;
    public static int offsetX;
    public static int offsetY;
    public static int paddingStart;
    public static int paddingEnd;
    public static int opacityPercent;
    public static int orientation;
    public static int scaleFactor;
    public static int longPressMillis;
    public static int colorMode;
    public static int sortOrder;
    public static int filterMode;
    public static int lastTab;
    public static int maskAlpha;
    public static int gestureMode;
    public static int overlayX;
    public static int overlayY;
    public static String lastFolder;
    public static String lastFile;
    public static int delayMillis;
    public static int startDelay;
    public static int intervalMillis;
    public static int modeFlags;
    public static int speedLevel;
    public static int selectedIndex;
    public static int durationMillis;
    public static int gridColumns;
    public static int themeIndex;
    public static boolean strictMatch;
    public static int iconSizeDp;
    public static boolean rememberPosition;
    public static boolean experimental;
    /** Which parts the name of a new touch step shows. */
    public static int labelFlags;
    /** Captures keep their full size (otherwise large ones are halved). */
    public static boolean preciseCapture = false;
    /** The last ML OCR settings: confidences (word | char << 8), angle, language, spaces kept. */
    public static int mlConfidence = 0;
    public static int mlDegree = 0;
    public static int mlLang = 0;
    public static int mlFlag = 0;
    /** The image test's view is kept to be shown again after it is closed. */
    public static boolean retainTestView = false;
    /** Any key of the keyboard's action submits a dialog, not only Done and Go. */
    public static boolean enterKeySubmits = false;
    /** The box of the records picker, as last picked. */
    public static boolean lastPickChecked = false;
    /** The turn (0 to 3) and orientation last chosen for a picture in the rotate dialog. */
    public static int imageRotation;
    public static boolean imageLandscape;
    /** The macro editor's panel layout (0 automatic, 1 halves, 2 thirds) per orientation. */
    public static int portraitMode;
    public static int landscapeMode;
    /** The settings pane offers resuming the macro even without a selected step. */
    public static boolean resumeAlwaysShown;
    /** The keyboard's action key ends editing the count. */
    public static boolean closeOnEditorAction = true;

    static {
        quietMode = false;
        compactView = false;
        showToolbar = true;
        keepScreenOn = false;
        vibrateOnTouch = false;
        darkTheme = false;
        showGrid = false;
        lockOrientation = false;
        // This is true only on API 29.
        sdk29Workaround = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
        showHints = true;
        autoStart = false;
        loopPlayback = false;
        confirmDelete = true;
        showTouches = false;
        useOverlay = true;
        showNotification = true;
        soundEnabled = true;
        fastMode = false;
        autoSave = true;
        alwaysEnabled = true;
        legacyInput = false;
        String manufacturer = Build.MANUFACTURER;
        // The manufacturer name is compared without regard to case.
        xiaomiDevice = manufacturer != null && (manufacturer.equalsIgnoreCase("blackshark") || manufacturer.equalsIgnoreCase("xiaomi"));
        repeatCount = 1;
        frameFlags = 1;
        retryCount = 3;
        timeoutMillis = 5000;
        offsetX = 0;
        offsetY = 0;
        paddingStart = 0;
        paddingEnd = 0;
        opacityPercent = 75;
        orientation = 0;
        scaleFactor = 1;
        // The delay is at least 600 ms, or the system long-press timeout when that is longer.
        longPressMillis = Math.max(600, ViewConfiguration.getLongPressTimeout());
        colorMode = 0;
        sortOrder = 0;
        filterMode = 0;
        lastTab = 0;
        maskAlpha = 16;
        gestureMode = 0;
        overlayX = 0;
        overlayY = 0;
        lastFolder = null;
        lastFile = null;
        delayMillis = 300;
        startDelay = 0;
        intervalMillis = 500;
        modeFlags = 0;
        speedLevel = 1;
        selectedIndex = -1;
        durationMillis = 2600;
        gridColumns = 6;
        themeIndex = 0;
        strictMatch = false;
        iconSizeDp = 108;
        rememberPosition = true;
        experimental = false;
    }

    /**
     * fileLines picks "vcliflines", otherwise "vcliplines". Returns null when the preferences, the
     * key, or any lines are missing.
     */
    public static String[] loadLines(Context context, boolean fileLines) {
        SharedPreferences preferences = context.getSharedPreferences("frep2act", Context.MODE_PRIVATE);
        if (preferences == null) return null;
        String key = fileLines ? "vcliflines" : "vcliplines";
        String stored = preferences.getString(key, null);
        if (stored == null) return null;
        // The Java literal "\b" is the backspace character, so split matches that character, not a
        // regex word boundary. Lines containing a backspace would split apart.
        String[] lines = stored.split("\b");
        if (lines == null) return null;
        if (lines.length <= 0) return null;
        return lines;
    }

    public static boolean isDisplayFlagSet() {
        // Uses bits 4 and 8 (mask 12). The result is true when neither bit is set or only 8 is
        // set.
        int mode = modeFlags & 12;
        return mode == 0 || mode == 8;
    }

    /**
     * Does nothing while bit 8 is set, meaning masked value 8 or 12. Otherwise it clears 4 and 8
     * and then sets 4 only when on is false. For example, modeFlags 4 with on true becomes 0.
     */
    public static void setModeFlag(boolean on) {
        int flags = modeFlags;
        flags &= 12;
        if (flags == 8 || flags == 12) {
            return;
        }
        modeFlags = flags = modeFlags & -13;
        if (on) return;
        modeFlags = flags | 4;
    }

    /**
     * Works the same way on bits 1 and 2. It does nothing while bit 2 is set, and otherwise sets 1
     * only when on is false.
     */
    public static void setAltFlag(boolean on) {
        int flags = modeFlags;
        flags &= 3;
        if (flags == 2 || flags == 3) {
            return;
        }
        modeFlags = flags = modeFlags & -4;
        if (on) return;
        modeFlags = flags | 1;
    }

    public static void appendLine(Context context, String line, boolean fileLines) {
        SharedPreferences preferences = context.getSharedPreferences("frep2act", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        // A null or empty line leaves the history unchanged.
        if (line == null) return;
        if (line.length() <= 0) return;
        String[] lines = AppSettings.loadLines(context, fileLines);
        String joined = line;
        // the new line goes first, followed by at most three earlier distinct lines
        if (lines != null && lines.length > 0) {
            int count = 1;
            // Worked example: with history a, b, c, d and new line b, the result is b, a, c, d.
            // Duplicates of the new line are skipped and do not count.
            for (int index = 0; index < lines.length; index++) {
                String existing = lines[index];
                if (existing != null && !existing.equals(line)) {
                    joined = new StringBuilder(joined).append("\b").append(lines[index]).toString();
                    if (++count >= 4) {
                        break;
                    }
                }
            }
        }
        String key = fileLines ? "vcliflines" : "vcliplines";
        preferences.edit().putString(key, joined).apply();
    }

    public static void setFrameFlags(boolean large, boolean extraFlag, boolean altFlag) {
        // large selects 8, otherwise 4, and the extra and alt flags add 32 and 16. All three true
        // gives 8 | 32 | 16 = 56.
        int flags = large ? 8 : 4;
        frameFlags = flags;
        if (extraFlag) {
            frameFlags = flags | 32;
        }
        if (altFlag) {
            frameFlags |= 16;
        }
    }

    public static void setRotation(int rotation) {
        imageRotation = rotation;
    }

    public static void setLandscape(boolean landscape) {
        imageLandscape = landscape;
    }

    /** The macro editor's state of one macro (stored per macro as fidseq, fidssc, fidshs, fidsln). */
    public static final class FidState {
        public int seqPos;
        public int scrollPos;
        public int hScrollPos;
        public int linePos;
        /** Bits 0-1: the pane shown last (1 settings, 2 steps); not stored. */
        public int flags;
    }

}
