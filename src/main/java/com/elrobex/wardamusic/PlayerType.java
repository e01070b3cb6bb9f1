/*
 * Names the single audio source mode, whose ordinal travels in intents.
 */
package com.elrobex.wardamusic;

/**
 * How the player gets its audio. The screen sends its ordinal as the PLAYER_TYPE extra, and the
 * service echoes it in its state broadcasts.
 */
public enum PlayerType {
    STREAM
}
