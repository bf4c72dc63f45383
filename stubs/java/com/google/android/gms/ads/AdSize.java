// Stand-in for the ads SDK: the banner size constant the app uses.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize g = new AdSize();

    private AdSize() {
    }
}
