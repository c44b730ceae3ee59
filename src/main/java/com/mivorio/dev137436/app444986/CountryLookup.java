/*
 * Picks a country code from the telephony network, then the SIM, then the default locale, taking
 * the first non-empty one, and passes it to the callback on the calling thread before lookup
 * returns.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Finds the device's country: the telephony network's, else the SIM's, else the locale's
 */
final class CountryLookup
{
    interface CountryCallback
    {
        void onCountry(String country);
    }

    static void lookup(Context context, CountryCallback callback)
    {
        String country = null;

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            country = telephony.getNetworkCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = telephony.getSimCountryIso();
            }
        }
        // Reached also when no TelephonyManager exists; the locale's country can itself be empty.
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }

        callback.onCountry(country);
    }
}
