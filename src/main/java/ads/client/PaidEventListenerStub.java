/*
 * Paid-event listener that discards every AdValue and reports through isNoOp that it is a no-op.
 */
package ads.client;

public final class PaidEventListenerStub extends PaidEventStubBase {
    public PaidEventListenerStub() {
        super("com.google.android.gms.ads.internal.client.IOnPaidEventListener");
    }

    @Override
    public final void onPaidEvent(AdValue adValue) {
    }

    @Override
    public final boolean isNoOp() {
        return true;
    }
}
