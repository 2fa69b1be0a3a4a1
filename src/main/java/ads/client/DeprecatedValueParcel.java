/*
 * Deprecated single-string parcelable whose value is written as field 15 and read back by
 * DeprecatedValueParcelCreator through CREATOR.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelableBase;
import app.vision.util.VisionUtils;

@Deprecated
public final class DeprecatedValueParcel extends ParcelableBase {
    public static final Parcelable.Creator<DeprecatedValueParcel> CREATOR = new DeprecatedValueParcelCreator();
    public final String value;

    public DeprecatedValueParcel(String value) {
        this.value = value;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = VisionUtils.beginHeader(20293, parcel);
        // Id 15 must match the id the creator looks for, otherwise the value comes back null.
        VisionUtils.writeString(parcel, 15, this.value);
        VisionUtils.finishHeader(headerStart, parcel);
    }
}
