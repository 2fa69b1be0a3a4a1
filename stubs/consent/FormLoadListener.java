// Stand-in for the UMP consent SDK's UserMessagingPlatform.OnConsentFormLoadSuccessListener (not
// served here).
package consent;

import com.google.android.gms.internal.consent_sdk.zzbe;

public interface FormLoadListener {
    void onFormLoaded(zzbe form);
}
