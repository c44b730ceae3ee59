package com.mivorio.dev137436.app444986;

import com.google.api.client.util.DateTime;

import java.util.Date;

public final class DateParser
{
    /** Parses an RFC 3339 date, as the YouTube Data API writes them. */
    public static Date parse(String date)
    {
        // parseRfc3339 throws NumberFormatException on malformed input; getValue() is milliseconds
        // since the epoch.
        return new Date(DateTime.parseRfc3339(date).getValue());
    }
}
