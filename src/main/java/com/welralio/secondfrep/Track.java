/*
 * Holds a timed track record with a title, an artist and optional int and string arrays whose
 * sizes each subclass chooses. Tracks sort by time alone. By contrast, matches compares content
 * (the title prefix, the artist and both arrays), and hashCode mixes that same content through a
 * Checksum. Time takes no part in matching or hashing.
 */
package com.welralio.secondfrep;

public abstract class Track implements Comparable {
    public long time;
    public String title;
    public String artist;
    public int[] intValues;
    public String[] stringValues;

    public abstract int intSize();

    public abstract int stringSize();

    public Track() {
        // Defaults to -1; compareTo orders tracks by it and toString shows it.
        this.time = -1L;
        this.title = "";
        this.artist = "";
        // A size of zero or less leaves that array null, which matches and hashCode handle as a
        // separate case from a non-null array.
        if (this.intSize() > 0) {
            this.intValues = new int[this.intSize()];
        }
        if (this.stringSize() > 0) {
            this.stringValues = new String[this.stringSize()];
        }
    }

    @Override
    public final int compareTo(final Object o) {
        final Track track = (Track)o;
        int n = 0;
        // A null argument compares as equal and returns 0, the same result as two tracks with the
        // same time.
        if (track != null) {
            if (this.time > track.time) {
                n = 1;
            }
            else if (this.time < track.time) {
                n = -1;
            }
        }
        return n;
    }

    // Titles are compared only up to their first space.
    public final boolean matches(final Track track) {
        if (track == null) {
            return false;
        }
        // For example, "Song (Live)" and "Song" both reduce to "Song".
        final int index = track.title.indexOf(" ");
        String substring;
        if (index < 0) {
            substring = track.title;
        }
        else {
            substring = track.title.substring(0, index);
        }
        final int index2 = this.title.indexOf(" ");
        String substring2;
        if (index2 < 0) {
            substring2 = this.title;
        }
        else {
            substring2 = this.title.substring(0, index2);
        }
        if (!substring.equals(substring2)) {
            return false;
        }
        if (!track.artist.equals(this.artist)) {
            return false;
        }
        if (this.intValues != null && track.intValues != null) {
            final int length = this.intValues.length;
            if (length != track.intValues.length) {
                return false;
            }
            for (int i = 0; i < length; ++i) {
                if (this.intValues[i] != track.intValues[i]) {
                    return false;
                }
            }
        }
        else if (this.intValues != null || track.intValues != null) {
            // Exactly one null int array means the tracks differ.
            return false;
        }
        if (this.stringValues != null && track.stringValues != null) {
            final int length2 = this.stringValues.length;
            if (length2 != track.stringValues.length) {
                return false;
            }
            for (int j = 0; j < length2; ++j) {
                // A null entry matches only a null entry at the same index.
                if (this.stringValues[j] == null) {
                    if (track.stringValues[j] != null) {
                        return false;
                    }
                }
                else {
                    if (track.stringValues[j] == null) {
                        return false;
                    }
                    if (!this.stringValues[j].equals(track.stringValues[j])) {
                        return false;
                    }
                }
            }
            return true;
        }
        // This is reached when at least one string array is null, so the tracks match only when
        // both are null.
        return this.stringValues == null && track.stringValues == null;
    }

    @Override
    public final int hashCode() {
        final Checksum checksum = new Checksum();
        checksum.addObject(this.title);
        checksum.addObject(this.artist);
        checksum.addInt(0);
        checksum.addInts(this.intValues);
        final Checksum checksum2 = checksum;
        checksum2.hash *= 37;
        // A null string array gets one more multiply by 37 than an empty one, so the two usually
        // hash differently.
        if (this.stringValues == null) {
            final Checksum checksum3 = checksum;
            checksum3.hash *= 37;
        }
        else {
            for (int i = 0; i < this.stringValues.length; ++i) {
                checksum.addObject(this.stringValues[i]);
            }
        }
        return checksum.hash;
    }

    @Override
    public String toString() {
        // For example, title "Song", artist "Band" and time 42 give "Song by Band time:42".
        return this.title + " by " + this.artist + " time:" + this.time;
    }
}
