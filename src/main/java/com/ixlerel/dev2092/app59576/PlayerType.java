package com.ixlerel.dev2092.app59576;

/**
 * How the screens play audio; they only know the streaming player.
 */
public enum PlayerType {
    /**
     * The only constant, so every screen gets the streaming player.
     */
    STREAM
}
