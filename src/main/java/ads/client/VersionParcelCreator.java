/*
 * Reads a VersionParcel by scanning field headers up to the end from validateHeader. Id 1 sets
 * major, id 2 sets minor, and other ids are skipped.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

public final class VersionParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = safeparcel.ParcelUtil.validateHeader(parcel);
        // Both default to 0, so a missing field reads as 0. For example, a parcel with only field
        // 1 set to 3 gives major 3 and minor 0.
        int minor = 0;
        int major = 0;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The low 16 bits of the field header hold the field id.
            char fieldId = (char) readInt;
            if (fieldId != 1) {
                if (fieldId != 2) {
                    safeparcel.ParcelUtil.skipField(readInt, parcel);
                } else {
                    minor = safeparcel.ParcelUtil.readInt(readInt, parcel);
                }
            } else {
                // If an id repeats, the last value read wins.
                major = safeparcel.ParcelUtil.readInt(readInt, parcel);
            }
        }
        safeparcel.ParcelUtil.ensureAtEnd(end, parcel);
        return new VersionParcel(major, minor);
    }

    @Override
    public final Object[] newArray(int size) {
        return new VersionParcel[size];
    }
}
