/*
 * Names the player's only way of playing: streaming.
 */
package com.Velsarel.SibadLagiTampan;

/**
 * How the player plays: the app streams its tracks.
 */
public enum PlayerType
{
    STREAM
}
