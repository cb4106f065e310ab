package com.weldatro.anasheedmsharyafasy;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner, which is not rebuilt here: no ad is loaded, and the ad
 * area stays empty and hidden.
 */
public final class Ads {

    private Ads() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing was loaded, so there is nothing to undo.
     */
    public static void reset() {
    }
}
