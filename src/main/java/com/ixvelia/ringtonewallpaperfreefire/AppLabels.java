/*
 * Static helpers: getLabel takes the id that getLabelIndex returns, and getThemeColor reads
 * colorPrimary from the context's theme.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.content.Context;

/**
 * The app's label, which the screens share when they have no track to describe, and its theme
 * colour.
 */
public final class AppLabels
{
    private AppLabels()
    {
    }

    /** The resource id of the application's label, or 0 when the manifest gives plain text. */
    public static int getLabelIndex(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId)
    {
        // An id of 0, or any negative value, falls through to the label the package manager loads
        // for the application.
        if (labelId > 0)
            return context.getString(labelId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getThemeColor(Context context)
    {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }
}
