/*
 * Two-int parcelable that writes major as field 1 and minor as field 2, read back by
 * VersionParcelCreator through CREATOR.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelableBase;
import app.vision.util.VisionUtils;

public final class VersionParcel extends ParcelableBase {
    public static final Parcelable.Creator<VersionParcel> CREATOR = new VersionParcelCreator();
    public final int major;
    public final int minor;

    public VersionParcel(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = VisionUtils.beginHeader(20293, parcel);
        // Each int is a writeShortPair call with its id and 4, followed by the raw int, and all of
        // this sits between beginHeader and finishHeader.
        VisionUtils.writeShortPair(parcel, 1, 4);
        parcel.writeInt(this.major);
        VisionUtils.writeShortPair(parcel, 2, 4);
        parcel.writeInt(this.minor);
        VisionUtils.finishHeader(headerStart, parcel);
    }
}
