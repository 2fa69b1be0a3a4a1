/*
 * Immutable request value holding an ad unit id, a format, an AdSizeParcel, int flags and an
 * enabled flag. writeToParcel writes these into a Parcel field by field, and
 * AdRequestParcelCreator reads them back through CREATOR. Both sides must agree on field ids 1 to
 * 5.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import safeparcel.ParcelableBase;
import app.vision.util.VisionUtils;

/**
 * Parcelable ad request. Equality and hashing consider only the ad unit id,
 * the format and the ad size.
 */
public final class AdRequestParcel extends ParcelableBase {
    public static final Parcelable.Creator<AdRequestParcel> CREATOR = new AdRequestParcelCreator();
    public final AdSizeParcel adSize;
    public final String adUnitId;
    public final boolean enabled;
    public final int flags;
    public final int format;

    public AdRequestParcel(String adUnitId, int format, AdSizeParcel adSize, int flags, boolean enabled) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.adSize = adSize;
        this.flags = flags;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AdRequestParcel) {
            AdRequestParcel adRequestParcel = (AdRequestParcel) obj;
            // adUnitId must be non-null on this side for the comparison. flags and enabled are
            // ignored, so two requests with the same id, format and matching size are equal even
            // with flags 0 and 8.
            return this.adUnitId.equals(adRequestParcel.adUnitId) && this.format == adRequestParcel.format && this.adSize.matches(adRequestParcel.adSize);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the id, the format and the size, and leaves out flags and enabled, as equals
        // does.
        return Objects.hash(new Object[]{this.adUnitId, Integer.valueOf(this.format), this.adSize});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int parcelFlags) {
        int headerStart = VisionUtils.beginHeader(20293, parcel);
        VisionUtils.writeString(parcel, 1, this.adUnitId);
        // Each int field is a writeShortPair call with its id and 4, followed by the raw int. The
        // boolean goes out as int 1 or 0 under id 5.
        VisionUtils.writeShortPair(parcel, 2, 4);
        parcel.writeInt(this.format);
        VisionUtils.writeParcelable(parcel, 3, this.adSize, parcelFlags);
        VisionUtils.writeShortPair(parcel, 4, 4);
        parcel.writeInt(this.flags);
        VisionUtils.writeShortPair(parcel, 5, 4);
        parcel.writeInt(this.enabled ? 1 : 0);
        // Closes the block opened at headerStart, so every field write must sit between these two
        // calls.
        VisionUtils.finishHeader(headerStart, parcel);
    }
}
