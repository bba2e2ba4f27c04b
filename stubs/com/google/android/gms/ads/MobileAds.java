// Stand-in for the ad SDK's MobileAds, so that the app builds and runs without it. It sets up no
// ad service.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Empty in this stub, whereas the real one initializes the SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
