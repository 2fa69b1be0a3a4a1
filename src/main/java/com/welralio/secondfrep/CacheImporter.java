package com.welralio.secondfrep;

import android.graphics.Point;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads what an archive's properties say before it is imported: its screen size and what the
 * user should know about it (the report).
 */
public final class CacheImporter {

    /** An archive picked for import, with what the import dialog chose for it. */
    public static final class Attachment {
        public int version;
        public Uri uri;
        public String title;
        /** The archive is encrypted: the import asks for its password. */
        public boolean enabled;
        /** How many macros the free limit still lets in. */
        public int count;
        public long size;
        /** The report (.frepdb) or the screen size warning (.frep2), null or empty for none. */
        public String data;
        public HashMap<String, String> headers;
        /**
         * The dialog's choices: 1 take the archive's calibration and touch settings, 2 keep this
         * device's, 4 a .frep2 archive, 0x100 second switch on, 0x1000000 third switch off.
         */
        public int flags;
    }

    /** The screen size the archive was made on, or null when its properties lack it. */
    public static Point parseScreenSize(HashMap<String, String> headers) {
        if (headers == null) return null;
        try {
            final int width = Integer.parseInt(headers.get("screenwidth"));
            final int height = Integer.parseInt(headers.get("screenheight"));
            return width > 0 && height > 0 ? new Point(width, height) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * What differs between the archive and this device: its screen size and the macros whose
     * names this database has already, one line each; null when nothing does.
     */
    public static String buildReport(MainActivity activity, FrepSession session, HashMap<String, String> headers) {
        if (headers == null) return null;
        final StringBuilder report = new StringBuilder();
        final Point archive = parseScreenSize(headers);
        final Point screen = DisplayUtil.getScreenSize(activity);
        if (archive != null && (archive.x != screen.x || archive.y != screen.y)) {
            report.append(activity.getString(R.string.error_screen_size_mismatch_import));
        }
        final String names = headers.get("names");
        if (names != null) {
            for (String name : names.split("\n")) {
                boolean found = false;
                synchronized (activity.fingers) {
                    for (ActionItem f : activity.fingers) found |= f != null && name.equals(f.name);
                }
                if (found) {
                    if (report.length() > 0) report.append('\n');
                    report.append(activity.getString(R.string.import_name_exists, name));
                }
            }
        }
        return report.length() > 0 ? report.toString() : null;
    }
}
