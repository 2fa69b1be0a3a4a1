// Stand-in for the UMP consent SDK's ConsentInformation.OnConsentInfoUpdateFailureListener (not
// served here).
package consent;

public interface InfoUpdateListener {
    void onUpdated();
}
