/*
 * Adapts a metadata.MetadataChangedListener to AdMetadataCallback. zzdd turns code 1 into
 * onAdMetadataChanged and reports success, while other codes return false and leave reply
 * untouched.
 */
package ads.client;

import android.os.Parcel;

import com.google.android.gms.internal.ads.zzbdt;

/**
 * An {@link AdMetadataCallback} implementation that forwards metadata changed
 * notifications to a listener.
 */
public final class AdMetadataListenerStub extends zzbdt implements AdMetadataCallback {
    public final metadata.MetadataChangedListener listener;

    public AdMetadataListenerStub(metadata.MetadataChangedListener listener) {
        super("com.google.android.gms.ads.internal.client.IOnAdMetadataChangedListener");
        this.listener = listener;
    }

    @Override
    public final boolean zzdd(int code, Parcel data, Parcel reply, int flags) {
        // Transaction code 1 delivers the notification.
        if (code == 1) {
            onAdMetadataChanged();
            reply.writeNoException();
            return true;
        }
        return false;
    }

    @Override
    public final void onAdMetadataChanged() {
        metadata.MetadataChangedListener listener = this.listener;
        // A null listener makes the notification a no-op, yet zzdd still writes a no-exception
        // reply and returns true.
        if (listener != null) {
            listener.onAdMetadataChanged();
        }
    }
}
