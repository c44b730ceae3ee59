/*
 * Calls Market57877.runIntent with different device setups and checks which store link it opens.
 * The plain case opens a market: link. When only the web store URL resolves, it opens that
 * instead, and on the Amazon manufacturer it opens an amzn: link. With an overridden sublink
 * string, it shows a toast. Each check reads the next started activity, or the latest toast, from
 * the shadow application.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market57877Test {
    @Test
    public void opensPlayLinkWithWebFallbackAmazonLinkOrToasts() {
        Application app = RuntimeEnvironment.getApplication();
        // Without activity checks, startActivity succeeds for any intent, so the market: link is
        // started.
        new Market57877().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev137436.app444986", shadowOf(app).getNextStartedActivity().getDataString());

        String web = "http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app444986";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL gets a matching activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checks on, the market: intent no longer resolves, so the web fallback is started.
        shadowOf(app).checkActivities(true);
        new Market57877().runIntent(app);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
        // Turned off again, so the later cases are not limited to the browser entry.
        shadowOf(app).checkActivities(false);

        // The manufacturer stays set for the rest of the test, including the last case.
        ShadowBuild.setManufacturer("Amazon");
        new Market57877().runIntent(app);
        assertEquals("amzn://apps/android?p=com.mivorio.dev137436.app444986", shadowOf(app).getNextStartedActivity().getDataString());

        Resources res = app.getResources();
        // Returns itself as the application context, so code that switches to the application
        // context still sees the overridden string.
        Context developerLink = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override public String getString(int id) {
                        // Only the sublink string is replaced; every other id reads the real
                        // resources.
                        return id == R.string.Market57877_sublink ? "developer?id=Mivorio" : super.getString(id);
                    }
                };
            }
        };
        new Market57877().runIntent(developerLink);
        // With this sublink, runIntent must show the unable-to-open toast rather than leave an
        // activity started.
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
