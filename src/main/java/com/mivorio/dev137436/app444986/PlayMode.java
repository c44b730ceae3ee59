package com.mivorio.dev137436.app444986;

/**
 * How an audio item plays by default (the DEFAULT_PLAY_MODE preference)
 */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}
