/*
 * Wraps Activity.startActivity so screens start an intent through one static call.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screen an intent names, from the given activity.
 */
public final class IntentLauncher
{
    private IntentLauncher()
    {
    }

    public static void start(Activity activity, Intent intent)
    {
        activity.startActivity(intent);
    }
}
