package com.dev.app.amal.mahire;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it shows no ad. The screens' ad container is
 * hidden so that it takes no space.
 */
final class AdManager
{
    private AdManager()
    {
    }

    static void loadContentAd(Activity activity, LinearLayout container)
    {
        if (container != null)
        {
            container.setVisibility(View.GONE);
        }
    }

    static void refresh()
    {
    }
}
