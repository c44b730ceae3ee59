/*
 * Decides whether a country code reported by a CountryLookup belongs to a fixed set of European
 * codes. If it does, the launch notice is shown right away. The result is then stored under the
 * "eu_country" preference on a background thread. The flag is written on every callback, so a
 * later call replaces an earlier answer.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * A {@link CountryLookup.CountryCallback} that stores the EU country status and shows the
 * launch notice for EU countries
 */
final class EuCountryCallback implements CountryLookup.CountryCallback
{
    /**
     * The context is used to show the notice and to reach the default SharedPreferences. It is
     * held for as long as this callback lives.
     */
    final Context context;

    EuCountryCallback(Context context)
    {
        this.context = context;
    }

    @Override
    public final void onCountry(String country)
    {
        boolean isEUCountry = false;

        // A null code, or one not exactly two characters long, leaves the flag false and still
        // gets stored. Upper-casing with Locale.US makes "de" match "DE" whatever the device
        // locale is.
        if (country != null && country.length() == 2) {
            country = country.toUpperCase(Locale.US);

            isEUCountry = "BE".equals(country) || "BG".equals(country) || "CZ".equals(country) ||
                    "DK".equals(country) || "DE".equals(country) || "EE".equals(country) ||
                    "IE".equals(country) || "GR".equals(country) || "ES".equals(country) ||
                    "FR".equals(country) || "HR".equals(country) || "IT".equals(country) ||
                    "CY".equals(country) || "LV".equals(country) || "LT".equals(country) ||
                    "LU".equals(country) || "HU".equals(country) || "MT".equals(country) ||
                    "NL".equals(country) || "AT".equals(country) || "PL".equals(country) ||
                    "PT".equals(country) || "RO".equals(country) || "SI".equals(country) ||
                    "SK".equals(country) || "FI".equals(country) || "SE".equals(country) ||
                    "UK".equals(country) || "GB".equals(country) || "EU".equals(country);
        }

        if (isEUCountry) {
            LaunchNotice.show(this.context);
        }

        // The anonymous task can only capture an effectively final local, so the flag is copied
        // once it has been decided.
        final boolean euCountry = isEUCountry;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // commit() writes synchronously and blocks, so it runs in doInBackground rather
                // than on the calling thread.
                PreferenceManager.getDefaultSharedPreferences(EuCountryCallback.this.context).edit()
                        .putBoolean("eu_country", euCountry)
                        .commit();
                return null;
            }
        }.execute();
    }
}
