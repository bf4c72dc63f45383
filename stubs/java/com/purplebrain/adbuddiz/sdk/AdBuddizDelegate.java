// Stand-in for the AdBuddiz SDK: the ad callbacks the app implements.
package com.purplebrain.adbuddiz.sdk;

public interface AdBuddizDelegate {
    void a();

    void b();

    void c();

    void d();

    void didFailToShowAd(AdBuddizError error);
}
