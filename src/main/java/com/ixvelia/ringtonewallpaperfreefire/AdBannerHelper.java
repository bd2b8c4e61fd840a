/*
 * Makes the screens' ad calls do nothing visible: loadBanner only empties the container it is
 * given, and refresh has no body.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it calls no ad network, loads no banner and leaves the banner
 * container empty.
 */
public final class AdBannerHelper
{
    private AdBannerHelper()
    {
    }

    public static void loadBanner(Activity activity, LinearLayout container)
    {
        // A null container is allowed and skipped.
        if (container != null)
            container.removeAllViews();
    }

    /** Nothing to refresh: no banner is ever loaded. */
    public static void refresh()
    {
    }
}
