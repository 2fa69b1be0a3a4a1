/*
 * Rebuilds a StringPairParcel from a field block. Id 1 fills first, id 2 fills second, other ids
 * are skipped, and absent fields stay null.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringPairParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = safeparcel.ParcelUtil.validateHeader(parcel);
        String first = null;
        String second = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The low 16 bits of the field header hold the field id.
            char fieldId = (char) readInt;
            // For example, a header int of 65538 casts to char 2, so its string becomes second.
            // Repeated ids overwrite earlier values.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    safeparcel.ParcelUtil.skipField(readInt, parcel);
                } else {
                    second = safeparcel.ParcelUtil.readString(readInt, parcel);
                }
            } else {
                first = safeparcel.ParcelUtil.readString(readInt, parcel);
            }
        }
        safeparcel.ParcelUtil.ensureAtEnd(end, parcel);
        return new StringPairParcel(first, second);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringPairParcel[size];
    }
}
