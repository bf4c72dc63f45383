// Stand-in for the ads SDK: ad callbacks (a = loaded, b = closed), all no-ops by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
