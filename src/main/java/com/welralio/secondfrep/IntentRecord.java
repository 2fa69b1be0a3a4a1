/*
 * A Track record that captures an intent's flags, hash codes, action, target component and URI
 * form, with the title fixed to "INTTOP". The constructor fills intValues 0–2 and stringValues
 * 0–3, matching the counts that intSize and stringSize report.
 */
package com.welralio.secondfrep;

import android.content.ComponentName;
import android.content.Intent;

public final class IntentRecord extends Track {
    public IntentRecord() {}

    @Override
    public final int intSize() {
        return 3;
    }

    @Override
    public final int stringSize() {
        return 4;
    }

    @Override
    public final String toString() {
        // Slots are action 0, class 1, package 2 and URI 3; the package is printed first.
        return super.toString() + " pkg:" + this.stringValues[2] + " cls:" + this.stringValues[1] + " act:" + this.stringValues[0] + " all:" + this.stringValues[3];
    }

    public IntentRecord(Intent intent, String artist, long time) {
        this.time = time;
        this.artist = artist;
        this.title = "INTTOP";
        // A null intent leaves every value slot untouched; only time, artist and title are set.
        if (intent != null) {
            this.intValues[0] = intent.getFlags();
            this.intValues[1] = intent.hashCode();
            this.intValues[2] = intent.filterHashCode();
            this.stringValues[0] = intent.getAction();
            ComponentName component = intent.getComponent();
            this.stringValues[1] = component != null ? component.getClassName() : null;
            this.stringValues[2] = component != null ? component.getPackageName() : null;

            try {
               this.stringValues[3] = intent.toUri(0);
            } catch (Exception e) {
               // If toUri throws, an empty string is stored so the record is still complete.
               this.stringValues[3] = "";
            }
         }

    }
}
