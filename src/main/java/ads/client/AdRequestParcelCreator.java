/*
 * Rebuilds an AdRequestParcel from a Parcel written by AdRequestParcel.writeToParcel.
 * validateHeader yields the end position of the block, and the loop reads one field header int at
 * a time and dispatches on its id until dataPosition reaches that end. Fields that never appear
 * keep their defaults: a null id and size, zero format and flags, and false for enabled.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

public final class AdRequestParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = safeparcel.ParcelUtil.validateHeader(parcel);
        int format = 0;
        String adUnitId = null;
        boolean enabled = false;
        int flags = 0;
        AdSizeParcel adSizeParcel = null;
        // A field id seen twice overwrites the earlier value, so the last occurrence wins.
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The low 16 bits of the field header hold the field id.
            char fieldId = (char) readInt;
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 5) {
                                // Unknown ids are passed over by skipField using the header int,
                                // so a parcel carrying extra fields still parses.
                                safeparcel.ParcelUtil.skipField(readInt, parcel);
                            } else {
                                enabled = safeparcel.ParcelUtil.readBoolean(readInt, parcel);
                            }
                        } else {
                            flags = safeparcel.ParcelUtil.readInt(readInt, parcel);
                        }
                    } else {
                        // The nested AdSizeParcel is rebuilt through its own CREATOR.
                        adSizeParcel = safeparcel.ParcelUtil.readParcelable(parcel, readInt, AdSizeParcel.CREATOR);
                    }
                } else {
                    format = safeparcel.ParcelUtil.readInt(readInt, parcel);
                }
            } else {
                adUnitId = safeparcel.ParcelUtil.readString(readInt, parcel);
            }
        }
        safeparcel.ParcelUtil.ensureAtEnd(end, parcel);
        return new AdRequestParcel(adUnitId, format, adSizeParcel, flags, enabled);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AdRequestParcel[size];
    }
}
