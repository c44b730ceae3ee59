package com.mivorio.dev137436.app444986;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.net.URI;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.RadioStationStandIn;

/**
 * Not a test (the test run leaves it out; it asserts nothing): starts a launcher activity by name
 * as a new user would, with the station stand-in answering for the station, clicks nothing and
 * prints what the screen shows. Run it with
 * mvn -q test -Dtest=StartRunner -Dscreen=Radio87644 -Dsurefire.failIfNoSpecifiedTests=false
 * (or -Dscreen=Radio87645, -Dscreen=Youtube132938 with the YouTube Data API stand-in)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = YouTubeScreenTest.FeedUrlSetting.class)
public class StartRunner
{
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception
    {
        // Radio87644 when no screen property is given
        final String name = System.getProperty("screen", "Radio87644");
        final Closeable server;
        if (name.equals("Youtube132938")) {
            // The YouTube Data API stand-in, with the feed URL setting pointed at it
            final HttpServer api = YouTubeScreenTest.startStandIn(Paths.get("stubs/youtube-data-api/youtube-data.tsv"));
            server = () -> api.stop(0);
        } else {
            // The station answers where the screen's first track is (its Radio...._track_files)
            final Resources res = RuntimeEnvironment.getApplication().getResources();
            final URI first = URI.create(res.getStringArray(
                    res.getIdentifier(name + "_track_files", "array", RuntimeEnvironment.getApplication().getPackageName()))[0]);
            final RadioStationStandIn station = RadioStationStandIn.startForStation(first.getScheme() + "://" + first.getAuthority());
            server = station::stop;
        }
        try {
            final ScreenHost host = new ScreenHost();
            final Activity screen = host.start(
                    (Class<? extends Activity>) Class.forName("com.mivorio.dev137436.app444986." + name)).get();
            System.out.println("Screen: " + name);
            System.out.println("Title: " + screen.getTitle());
            final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // A cursor loader fills the YouTube list on its own thread
            for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
                Thread.sleep(20);
                host.settle();
            }
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                System.out.println("Row " + i + ": " + rowText(list.getChildAt(i)));
            }
            final TextView nowPlaying = (TextView) screen.findViewById(R.id.track_title);
            // Screens without the now-playing bar skip this line
            if (nowPlaying != null) {
                System.out.println("Now playing: " + nowPlaying.getText() + " "
                        + ((TextView) screen.findViewById(R.id.time_current)).getText());
            }
        } finally {
            // The server stops even when starting the screen fails
            server.close();
        }
    }

    /** The texts of the row's TextViews, joined by " | " */
    private static String rowText(View view)
    {
        // Depth first, so texts come in layout order; empty texts are skipped so no separator is
        // doubled
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        final StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final String child = rowText(((ViewGroup) view).getChildAt(i));
            if (child.length() > 0) text.append(text.length() > 0 ? " | " : "").append(child);
        }
        return text.toString();
    }
}
