package com.mivorio.dev137436.app444986;

/** The configuration a list adapter is made with; the rows of this app need none of their own. */
public abstract class ListItemConfig
{
}
