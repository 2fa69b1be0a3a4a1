/*
 * Carries an array of ParcelableEntry items, a start and end ParcelableValue, a label, a weight, a
 * tag and an enabled flag, and writes them to a Parcel. Each field goes out under its own id from
 * 2 to 8 between the opening y call and the closing z call, and ParcelableResultCreator serves as
 * CREATOR to rebuild instances.
 */
package app.codec;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableResult extends K1.a_2 {

    /**
     * Android's Parcelable mechanism looks up a public static field named CREATOR to rebuild
     * instances from a Parcel.
     */
    public static final Parcelable.Creator<ParcelableResult> CREATOR =
            new ParcelableResultCreator();

    public final ParcelableEntry[] parcelables;
    public final ParcelableValue start;
    public final ParcelableValue end;
    public final String label;
    public final float weight;
    public final String tag;
    public final boolean enabled;

    public ParcelableResult(ParcelableEntry[] parcelables, ParcelableValue start, ParcelableValue end,
            String label, float weight, String str, boolean enabled) {
        this.parcelables = parcelables;
        this.start = start;
        this.end = end;
        this.label = label;
        this.weight = weight;
        this.tag = str;
        this.enabled = enabled;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The value from y is handed to z at the end, so every field write has to stay between
        // these two calls.
        int beginObjectHeader = c3.b_2.y(20293, dest);
        c3.b_2.t(dest, 2, parcelables, flags);
        c3.b_2.p(dest, 3, start, flags);
        c3.b_2.p(dest, 4, end, flags);
        c3.b_2.q(dest, 5, label);
        c3.b_2.x(dest, 6, 4);
        // weight and enabled have no single helper call; each follows an x call with its id and 4
        // and is then written raw, enabled as 1 for true and 0 for false.
        dest.writeFloat(weight);
        c3.b_2.q(dest, 7, tag);
        c3.b_2.x(dest, 8, 4);
        dest.writeInt(enabled ? 1 : 0);
        c3.b_2.z(beginObjectHeader, dest);
    }
}
