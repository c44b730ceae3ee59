/*
 * Base activity that shows one feed's entries in a RecyclerView and keeps them fresh through
 * YouTubeService; subclasses supply the feed URL, the adapter and the refresh start and finish
 * callbacks. refreshFeed makes sure a channel row exists and decides from its last_update column
 * whether a refresh is due. If one is due, it registers a response receiver and starts the
 * service, and that receiver hides the indicator and stamps last_update when the service reports
 * the URL done. A cursor loader with id 1 feeds the channel's entries to the adapter, while
 * refreshPending holds an indicator request until the options menu exists. Receivers are
 * registered in onCreate and onResume and removed, with the service stopped, in onPause.
 */
package com.mivorio.dev137436.app444986;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks
{
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected YouTubeListAdapter adapter;

    private String feedUrl;
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    private MenuItem refreshItem;
    private boolean refreshPending;
    /**
     * -1 means not yet loaded; onCreate then fills it from AdSettings, so a subclass that sets it
     * first keeps its value.
     */
    int adMode = -1;
    /**
     * -1 until refreshFeed reads the channel row; onCreateLoader filters entries by it.
     */
    private long channelId = -1;

    protected abstract YouTubeListAdapter createAdapter();
    protected abstract String getFeedUrl();

    protected abstract void onRefreshStarted();
    protected abstract void onRefreshComplete();

    private int retryCount = 0;
    private int pendingCount = 0;
    private int errorCount = 0;
    private int syncCount = 0;


    /**
     * The null check keeps onCreate followed by onResume from registering the receiver twice.
     */
    private void registerStartReceiver()
    {
        if (startReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app444986.intent.action.FEED_STARTING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, intentFilter);
        }
    }

    public class YouTubeStartReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            // Only broadcasts for this activity's feed URL show the indicator.
            if (url != null && url.equals(feedUrl))
            {
                showRefreshIndicator();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.mivorio.dev137436.app444986.intent.action.FEED_STARTING"))
            {
                showRefreshIndicator();
            }
            else if ((url != null) && url.equals(feedUrl))
            {
                // STARTING true means the service has begun this URL; anything else is treated as
                // completion.
                if (starting)
                {
                    showRefreshIndicator();
                }
                else
                {
                    // On completion the receiver removes itself, letting a later refreshFeed
                    // register a new one, and stamps the channel's last_update with the current
                    // date for the five minute check.
                    hideRefreshIndicator();
                    unregisterResponseReceiver();

                    String currentDateAsString = DateHelper.getCurrentDate();

                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", currentDateAsString);
                    cr.update(YouTubeContract.ChannelsTable.CHANNELS_URI, values,
                            "_id=?", new String[] { Long.toString(channelId) });
                }
            }
        }
    }

    public void refreshFeed(boolean forceRefresh)
    {
        // A refresh in flight, shown by a registered responseReceiver, blocks any new one, forced
        // or not; a null or empty URL does nothing.
        if ((responseReceiver == null) &&
            (feedUrl != null) && (!feedUrl.equals("")))
        {
            ContentResolver cr = getContentResolver();

            // insert a new channel into the channels table
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            // The URL serves as both title and link; the returned uri identifies the row queried
            // below and supplies channelId.
            Uri uri = cr.insert(YouTubeContract.ChannelsTable.CHANNELS_URI, values);

            // check to see if a refresh is necessary
            boolean refreshRequired = false;
            String lastUpdate;
            String currentDateAsString = DateHelper.getCurrentDate();
            Cursor c = cr.query(uri, null, null, null, null);

            // If the row cannot be read, no refresh happens and channelId keeps its previous
            // value.
            if (c != null && c.moveToFirst())
            {
                channelId = ContentUris.parseId(uri);

                if (!forceRefresh)
                {
                    lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
                    // A missing, empty or unparsable stored date forces a refresh.
                    if ((lastUpdate == null) || lastUpdate.equals(""))
                    {
                        refreshRequired = true;
                    }
                    else
                    {
                        Date lastUpdated = DateHelper.parseDate(lastUpdate);
                        if (lastUpdated == null)
                        {
                            refreshRequired = true;
                        }
                        else
                        {
                            Calendar calendar = Calendar.getInstance(); // creates calendar
                            calendar.setTime(lastUpdated); // sets calendar time/date
                            calendar.add(Calendar.MINUTE, 5); // adds five minutes
                            Date updateDate = calendar.getTime(); // returns new date object, five minutes in the future
                            Date today = DateHelper.parseDate(currentDateAsString);
                            // Starting below zero means an unparsable current date also refreshes.
                            // Example: a last update of 10:00 gives 10:05; at 10:04 the result is
                            // positive and nothing happens, at 10:05 it is zero and still nothing,
                            // at 10:06 it is negative and a refresh runs.
                            int compareResult = -1;
                            if ((updateDate != null) && (today != null))
                            {
                                compareResult = updateDate.compareTo(today);
                            }
                            if (compareResult < 0)
                            {
                                refreshRequired = true;
                            }
                        }
                    }
                }
                else
                {
                    refreshRequired = true;
                }
                c.close();
            }
            else
            {
                if (c != null)
                {
                    c.close();
                }
                refreshRequired = false;
            }

            if (refreshRequired)
            {
                // tell UI that a refresh is starting
                if (!forceRefresh)
                {
                    onRefreshStarted();
                }

                // register a listener for the service
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app444986.intent.action.FEED_PROCESSED");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                responseReceiver = new YouTubeResponseReceiver();
                registerReceiver(responseReceiver, intentFilter);

                // clear the last update date of the channel
                ContentValues clearValues = new ContentValues();
                // Clearing the date first means that if the service stops before reporting
                // completion, the empty value makes the next refreshFeed refresh again.
                clearValues.put("last_update", "");
                cr.update(YouTubeContract.ChannelsTable.CHANNELS_URI, clearValues,
                        "_id=?", new String[] { Long.toString(channelId) });

                // refresh the feed
                Intent service = new Intent(this, YouTubeService.class);
                service.putExtra("URL", feedUrl);
                service.putExtra("CHANNEL_ID", channelId);
                service.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                startService(service);
            }
            else
            {
                // remove the receiver
                unregisterResponseReceiver();
            }
        }
    }

    protected final void unregisterResponseReceiver()
    {
        if (responseReceiver != null)
        {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void showRefreshIndicator()
    {
        if (refreshItem != null)
        {
            androidx.core.view.MenuItemCompat.expandActionView(refreshItem);
            // Showing clears any pending request; without a menu item yet, the request waits in
            // refreshPending for onCreateOptionsMenu.
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    protected final void hideRefreshIndicator()
    {
        if (refreshItem != null)
        {
            androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // onRefreshComplete runs even when no refresh was in progress, as when called from
        // onPause.
        onRefreshComplete();
        // clear the pending refresh status
        refreshPending = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();
        if (adMode == -1)
        {
            adMode = AdSettings.getAdMode(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        if (adapter != null)
        {
            recyclerView.setAdapter(adapter);
        }

        // refreshFeed runs before initLoader so channelId is already set when onCreateLoader
        // builds its selection; if no row was read it is still -1.
        registerStartReceiver();
        refreshFeed(false);
        if ((feedUrl != null) && (!feedUrl.equals("")))
        {
            // Loader id 1 is the one onLoadFinished hands to the adapter.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        SessionHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        final String[] ITEMS_PROJECTION = new String[] {
                "_id",
                "title",
                "video_id",
                "description",
                "pubdate",
                "thumb"
        };
        String selection = "channel_id = ?";
        String channelIdAsString = Long.toString(channelId);
        String[] selectionArgs = new String[] { channelIdAsString };
        // Refresh dates are stored per channel, keyed by the channel id as a string.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app444986.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String lastUpdate = (sp != null) ? sp.getString(channelIdAsString, null) : null;

        // if a refresh date is stored, only show items updated since then
        if (lastUpdate != null)
        {
            selection = "channel_id = ?" + " AND last_update >= ?";
            selectionArgs = new String[] { channelIdAsString, lastUpdate };
        }

        return new CursorLoader(this, YouTubeContract.EntriesTable.ENTRIES_URI,
                ITEMS_PROJECTION, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The refresh item is cached so showRefreshIndicator can expand it, and a request made
        // before the menu existed is replayed here.
        refreshItem = menu.findItem(R.id.refresh);

        if (refreshPending)
        {
            showRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        Cursor c = (Cursor)data;

        switch (loader.getId())
        {
            case 1:
                // Results from loaders with other ids are ignored.
                adapter.swapCursor(c);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Releasing the cursor lets the loader close it without the adapter still reading from it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The menu forces a refresh, skipping the five minute check, but it still does
                // nothing while one is in flight.
                refreshFeed(true);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Both receivers are removed here because onResume registers them again.
        if (startReceiver != null)
        {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        hideRefreshIndicator();

        // stop the YouTubeService
        Intent service = new Intent(this, YouTubeService.class);
        // Stopping the service can cut a refresh short; its cleared last_update makes the
        // refreshFeed in onResume run it again.
        stopService(service);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
