/*
 * Writes and reads dates in one fixed pattern with Locale.US, so stored strings do not vary with
 * the device language.
 */
package com.mivorio.dev137436.app444986;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateHelper
{
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentDate()
    {
        // Each call makes its own formatter, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }

    /** Parses a date written by getCurrentDate; null if it is not one. */
    public static Date parseDate(String date)
    {
        try
        {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
        }
        catch (ParseException e)
        {
            return null;
        }
    }
}
