// Stand-in for the cloud messaging SDK: registration returns an id made from the sender id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public final class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String senderId) throws IOException {
        return "reg-" + senderId + "-" + Integer.toHexString(senderId.hashCode());
    }
}
