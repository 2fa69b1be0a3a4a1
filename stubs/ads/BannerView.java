// Stand-in for Google Mobile Ads' AdView (not served here). Loading shows a plain placeholder of
// the banner's size instead of an ad and tells the listener on the main thread, as the SDK does.
// A test makes the next loads fail by setting failLoads.
package ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerView extends FrameLayout {
    public static int failLoads;

    public BannerSize size;
    public String unitId;
    public BannerListener listener;

    public BannerView(Context context) {
        super(context);
    }

    public void setAdSize(BannerSize size) {
        this.size = size;
    }

    public void setAdUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setAdListener(BannerListener listener) {
        this.listener = listener;
    }

    public void load(LoadRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failLoads > 0) {
                    --failLoads;
                    if (listener != null) {
                        listener.onAdFailedToLoad(new LoadError("com.google.android.gms.ads", 3, "No fill."));
                    }
                    return;
                }
                if (getChildCount() == 0) {
                    final float density = getResources().getDisplayMetrics().density;
                    final TextView placeholder = new TextView(getContext());
                    placeholder.setText("Ad");
                    placeholder.setTextColor(Color.BLACK);
                    placeholder.setGravity(Gravity.CENTER);
                    placeholder.setBackgroundColor(0xff90caf9);
                    addView(placeholder, new LayoutParams((int) (size.width * density), (int) (size.height * density), Gravity.CENTER));
                }
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
