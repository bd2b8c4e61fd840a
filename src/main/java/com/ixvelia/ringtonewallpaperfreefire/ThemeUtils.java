/*
 * Looks up single theme attributes through obtainStyledAttributes on the given context, so the
 * result depends on that context's theme. getThemedContext wraps a context in another theme so
 * that the text colour helpers can read from it. Each lookup recycles its TypedArray once the
 * value is read.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a theme. A colour the theme does not give comes back as -1,
 * the value the screens use for "no colour".
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    public static int resolveColor(Context context, int attr)
    {
        return resolveColor(context, attr, -1);
    }

    /** The resource a theme attribute points at (a style, for R.attr.toolbar_theme), or 0. */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context themedContext)
    {
        return resolveColor(themedContext, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryTextColor(Context themedContext, int fallbackColor)
    {
        return resolveColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * getColor falls back to fallbackColor only when the attribute is unset; getTextColor passes
     * -1, while getSecondaryTextColor passes the caller's colour.
     */
    private static int resolveColor(Context context, int attr, int fallbackColor)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallbackColor);
        values.recycle();
        return color;
    }
}
