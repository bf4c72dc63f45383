// Stand-in for the ads SDK: an interstitial that never loads and reports the failure.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Requests nothing and always reports failure; the SDK would request an interstitial.
     */
    public void loadAd(AdRequest request) {
        final AdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onAdFailedToLoad(3);
                }
            });
        }
    }

    // Never loaded.
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
