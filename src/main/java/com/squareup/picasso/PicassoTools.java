package com.squareup.picasso;

/** Lives in Picasso's package to reach its package-private memory cache. */
public final class PicassoTools
{
    public static void clearCache(Picasso picasso)
    {
        // The cache field is package-private, so this class must stay in Picasso's package.
        picasso.cache.clear();
    }
}
