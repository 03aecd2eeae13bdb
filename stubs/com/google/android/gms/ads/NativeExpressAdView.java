// Stand-in (stubs/): the ad service is not rebuilt; this plain view lets the app run without ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad service's native express ad view, which no registry serves. It is a plain,
 * empty view: it loads and shows no ad, so the app's ad rows stay blank.
 */
public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
