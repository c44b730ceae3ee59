package com.mivorio.dev137436.app444986;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RadioStationStandIn;

/**
 * Not a test (the test run leaves it out; it asserts nothing): starts a launcher activity by name
 * as a new user would, with the station stand-in answering for the station, clicks nothing and
 * prints what the screen shows. Run it with
 * mvn -q test -Dtest=StartRunner -Dscreen=Radio87644 -Dsurefire.failIfNoSpecifiedTests=false
 * (or -Dscreen=Radio87645)
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner
{
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception
    {
        final String name = System.getProperty("screen", "Radio87644");
        // The station answers where the screen's first track is (its Radio...._track_files)
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        final URI first = URI.create(res.getStringArray(
                res.getIdentifier(name + "_track_files", "array", RuntimeEnvironment.getApplication().getPackageName()))[0]);
        final RadioStationStandIn station = RadioStationStandIn.startForStation(first.getScheme() + "://" + first.getAuthority());
        try {
            final ScreenHost host = new ScreenHost();
            final Activity screen = host.start(
                    (Class<? extends Activity>) Class.forName("com.mivorio.dev137436.app444986." + name)).get();
            System.out.println("Screen: " + name);
            System.out.println("Title: " + screen.getTitle());
            final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                System.out.println("Row " + i + ": " + rowText(list.getChildAt(i)));
            }
            final TextView nowPlaying = (TextView) screen.findViewById(R.id.track_title);
            if (nowPlaying != null) {
                System.out.println("Now playing: " + nowPlaying.getText() + " "
                        + ((TextView) screen.findViewById(R.id.time_current)).getText());
            }
        } finally {
            station.stop();
        }
    }

    /** The texts of the row's TextViews, joined by " | " */
    private static String rowText(View view)
    {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        final StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final String child = rowText(((ViewGroup) view).getChildAt(i));
            if (child.length() > 0) text.append(text.length() > 0 ? " | " : "").append(child);
        }
        return text.toString();
    }
}
