/*
 * Wraps one string for a Parcel: writeToParcel writes it under id 2 between the y and z calls, and
 * ParcelableStringHolderCreator serves as CREATOR.
 */
package app.codec;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableStringHolder extends K1.a_2 {

    public static final Parcelable.Creator<ParcelableStringHolder> CREATOR =
            new ParcelableStringHolderCreator();

    public final String name;

    public ParcelableStringHolder(String str) {
        name = str;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int beginObjectHeader = c3.b_2.y(20293, dest);
        c3.b_2.q(dest, 2, name);
        c3.b_2.z(beginObjectHeader, dest);
    }
}
