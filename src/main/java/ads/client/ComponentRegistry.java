/*
 * Bundles one zzbhw, one zzbhx, one zzbic and one zzbhn. Field initializers create all four each
 * time a ComponentRegistry is constructed.
 */
package ads.client;

import com.google.android.gms.internal.ads.zzbhn;
import com.google.android.gms.internal.ads.zzbhw;
import com.google.android.gms.internal.ads.zzbhx;
import com.google.android.gms.internal.ads.zzbic;

/**
 * Holds one instance of each of the SDK's internal ad helper components.
 */
public final class ComponentRegistry {
    public final zzbhw primaryHelper = new zzbhw();
    public final zzbhx secondaryHelper = new zzbhx();
    public final zzbic tertiaryHelper = new zzbic();
    public final zzbhn quaternaryHelper = new zzbhn();

    public ComponentRegistry() {
    }

    /**
     * Shared registry built once during class initialization. The public constructor still allows
     * separate registries that have their own helpers.
     */
    public static final ComponentRegistry instance = new ComponentRegistry();
}
