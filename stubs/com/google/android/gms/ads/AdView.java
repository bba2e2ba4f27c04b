// Stand-in for the ad SDK's AdView, so that the app builds and runs without it. It fetches and
// shows no ads: in the layout it is a plain strip where the banner goes.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty in this stub, whereas the real AdView loads an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
