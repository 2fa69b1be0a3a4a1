// Stand-in for the UMP consent SDK's ConsentInformation.OnConsentInfoUpdateSuccessListener (not
// served here). The stand-in's form also calls it when it is dismissed.
package consent;

public final class ConsentManager {
    public interface ConsentListener {
        void onConsentReady();
    }
}
