/*
 * Holds two theme lookups for the player: the accent colour resolved from the colorAccent theme
 * attribute, and a display name that is always the app name.
 */
package com.dev.app.amal.mahire;

import android.content.Context;

/** The player's accent colour and the name it shows in shared text. */
final class PlayerTheme
{
    private PlayerTheme()
    {
    }

    /** The app theme's accent colour, used when a screen has chosen none. */
    static int resolveAccentColor(Context c)
    {
        return ThemeUtils.resolveColor(c, R.attr.colorAccent);
    }

    /** The player's name for a theme colour; the app has one player, named after the app. */
    static String getDisplayName(Context c, int accentColor)
    {
        // accentColor is not read, so every colour gives the same name.
        return c.getString(R.string.app_name);
    }
}
