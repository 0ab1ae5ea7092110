/*
 * Stand-in for the ad service's banner view: the ad network is not rebuilt here. It is a plain,
 * empty frame that the layouts can hold, as tall as nothing; loadAd shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
