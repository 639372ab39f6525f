// A plain stand-in for the ad service, which is not rebuilt here. No ad is ever served.
package com.mivorio.dev137436.app343890;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {

    /**
     * Hides the ad layout, since no ad is served.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
