/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.dev.app.amal.mahire;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences
{
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    /**
     * The stored player type, by name; STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException, and nothing here catches it.
        return PlayerType.valueOf(name);
    }
}
