/*
 * Lists the player kinds; STREAM is the only one.
 */
package com.alnolor.abuchaarwitutnnet;

/**
 * The kind of player; the PLAYER_TYPE extra 0 is STREAM.
 */
enum PlayerType {
    STREAM
}
