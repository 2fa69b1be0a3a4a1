// Stand-in for the UMP consent SDK's UserMessagingPlatform.OnConsentFormLoadFailureListener (not
// served here).
package consent;

import forms.ConsentError;

public interface FormFailureListener {
    void onFormFailed(ConsentError error);
}
