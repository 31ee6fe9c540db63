// Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads), which is not served here.
// No ad service is reached and no ad loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner's place in a layout that never gets an ad: every load ends, on the main thread as with
 * the real library, in the listener's onAdFailedToLoad with the "no fill" error code.
 */
public class AdView extends FrameLayout {
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null)
                adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        });
    }

    /** Nothing is held: no ad was loaded. */
    public void destroy() {
    }
}
