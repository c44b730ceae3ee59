package com.mivorio.dev137436.app444986;

/**
 * A screen's ad
 */
final class AdController
{
    /**
     * The listeners of an ad being loaded
     */
    static final class AdListenerContainer
    {
    }
}
