/*
 * Lists the ways a track can be played; streaming is the only one.
 */
package com.dev.app.amal.mahire;

/**
 * How a track is played. STREAM must stay first: the play intents send its ordinal, 0, as
 * extra.PLAYER_TYPE.
 */
public enum PlayerType
{
    STREAM
}
