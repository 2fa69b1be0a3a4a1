/*
 * Reads a DeprecatedValueParcel by scanning field headers up to the block end from validateHeader,
 * and keeps only field 15.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

public final class DeprecatedValueParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = safeparcel.ParcelUtil.validateHeader(parcel);
        String value = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The low 16 bits of the field header hold the field id.
            if (((char) readInt) != 15) {
                // Any other id is skipped. If 15 never appears the value stays null, and if it
                // repeats, the last one wins.
                safeparcel.ParcelUtil.skipField(readInt, parcel);
            } else {
                value = safeparcel.ParcelUtil.readString(readInt, parcel);
            }
        }
        safeparcel.ParcelUtil.ensureAtEnd(end, parcel);
        return new DeprecatedValueParcel(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeprecatedValueParcel[size];
    }
}
