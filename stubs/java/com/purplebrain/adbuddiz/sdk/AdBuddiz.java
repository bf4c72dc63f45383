// Stand-in for the AdBuddiz SDK: never has an ad and tells the delegate so.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class AdBuddiz {
    private static AdBuddizDelegate delegate;

    private AdBuddiz() {
    }

    public static void setPublisherKey(String key) {
    }

    public static void setDelegate(AdBuddizDelegate d) {
        delegate = d;
    }

    // Nothing to cache.
    public static void cacheAds(Activity activity) {
    }

    // There is no ad to show.
    public static void showAd(Activity activity) {
        final AdBuddizDelegate d = delegate;
        if (d != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    d.didFailToShowAd(AdBuddizError.NO_MORE_AVAILABLE_ADS);
                }
            });
        }
    }
}
