/*
 * Looks up colours and resource ids in a Context's theme, giving a fallback when the attribute is
 * not set. wrapTheme returns a context with another theme layered on, to be used for such lookups.
 * Every colour read goes through the private resolveColor, which obtains a one-attribute
 * TypedArray and always recycles it.
 */
package com.dev.app.amal.mahire;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
final class ThemeUtils
{
    /** Colour used when a theme gives no text colour. */
    private static final int DEFAULT_FOREGROUND = 0xDFFFFFFF;

    private ThemeUtils()
    {
    }

    /** The resource a reference attribute (e.g. R.attr.toolbar_theme) names in c's theme; 0 if unset. */
    static int resolveResourceId(Context c, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references, so resourceId holds the final resource the
        // attribute points to.
        if (c.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    static Context wrapTheme(Context c, int themeRes)
    {
        return new ContextThemeWrapper(c, themeRes);
    }

    /** The theme's primary text colour. */
    static int getForegroundColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary, DEFAULT_FOREGROUND);
    }

    /** The theme's secondary text colour, or baseColor at half its opacity if the theme has none. */
    static int getSecondaryColor(Context themed, int baseColor)
    {
        // Halves only the alpha byte; >>> keeps that byte unsigned. For 0xDFFFFFFF the alpha 0xDF
        // (223) becomes 111 (0x6F), giving 0x6FFFFFFF with the colour bits unchanged.
        int dimmed = (((baseColor >>> 24) / 2) << 24) | (baseColor & 0x00FFFFFF);
        return resolveColor(themed, android.R.attr.textColorSecondary, dimmed);
    }

    /** The colour of a theme attribute (e.g. R.attr.colorPrimary); 0 if unset. */
    static int resolveColor(Context c, int attr)
    {
        return resolveColor(c, attr, 0);
    }

    private static int resolveColor(Context c, int attr, int fallback)
    {
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        try
        {
            // getColor returns fallback when the theme lacks the attribute. The finally block
            // recycles the array even if getColor throws.
            return a.getColor(0, fallback);
        }
        finally
        {
            a.recycle();
        }
    }
}
