/*
 * Refreshes one feed per intent on the IntentService worker thread. It reads the channel id, the
 * feed URL and a remove flag from the extras, broadcasts a starting action and records the refresh
 * time in shared preferences. It then checks for a connection and hands the URL to the loader
 * method chosen by its last path segment. Afterwards it may delete this channel's entries whose
 * last_update is older than the recorded time, and sends the finished broadcast once the static
 * counter is back at zero. Failures are shown as toasts posted through a Handler made in onCreate,
 * so they run on the main thread.
 */
package com.mivorio.dev137436.app444986;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.mivorio.dev137436.app444986.YouTubeContract.EntriesTable;

public class YouTubeService extends IntentService{
	private long				channelId = -1L;
	private Handler		handler = null;
	private String				feedUrl = "";
	/**
	 * Static, so it is shared by every service instance; it is raised before loading and lowered
	 * after, and FEED_PROCESSED is only sent when it reads zero.
	 */
	private static		int	activeCount = 0;
	
	private static final class ToastRunnable implements Runnable
	{
		private final String	message;
		private final Context	context;

		public ToastRunnable(String messageValue, Context contextValue)
		{
			this.message = messageValue;
			// Keeps the application context rather than the service, which may already be
			// destroyed when the toast runs.
			this.context = contextValue.getApplicationContext();
		}

		public final void run()
		{
			if (this.context != null)
				Toast.makeText(this.context, this.message, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * IntentService requires a constructor that names the worker thread.
     */
    public YouTubeService() {
        super("YouTubeService");
    }
    
    /**
     * Does nothing until onCreate has made the handler.
     */
    private void showToast(final String message)
	{
		if (handler != null)
			handler.post(new ToastRunnable(message, getApplicationContext()));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {

    	boolean				refreshSuccess = false;
		String				url = "";

		Bundle extras = intent.getExtras();
    	// This default only matters when extras are null, and then the whole body is skipped; with
    	// extras, a missing key yields false.
    	boolean removeItemsNotFound = true;
		
    	feedUrl = "";
		if (extras != null) {
			removeItemsNotFound = extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false);
			// A missing key gives 0, not the field's initial -1.
			channelId = extras.getLong("CHANNEL_ID");
			feedUrl = extras.getString("URL");
	
			// Indicate that refresh has started
			Intent startingRefresh = new Intent();	    			
			startingRefresh.setAction("com.mivorio.dev137436.app444986.intent.action.FEED_STARTING");
	    	startingRefresh.addCategory(Intent.CATEGORY_DEFAULT);
	    	startingRefresh.putExtra("URL", feedUrl);
	    	startingRefresh.putExtra("STARTING", true);	
			sendBroadcast(startingRefresh);	
	
			// Count this refresh as active
			activeCount++;
			
			// Add current time to set as last time feed was updated. This will be used at the end to remove stale items
			String markTime = TimeUtils.currentTimestamp();
	    	// The preference key is the channel id as a decimal string, for example 42 gives "42".
	    	String channelRow = ""+channelId;
	    	SharedPreferences refreshDates = getSharedPreferences("com.mivorio.dev137436.app444986.YouTubeRefreshDates", Context.MODE_PRIVATE);
			
			// Record the refresh date in the shared preferences
			if (refreshDates != null){
				SharedPreferences.Editor editor = refreshDates.edit();
				if (editor != null)
				{
					editor.putString(channelRow, markTime);
					editor.commit();
				}
			}
			
			ContentResolver	cr = getContentResolver();
			url = feedUrl;
			
			// Check that a data connection is available
	    	boolean	networkAvailable = NetworkUtils.isUrlAccessible("http://www.youtube.com/");
			// When the probe of the YouTube address fails, the permission is checked once per
			// process through the static flags, and a connection is only trusted if that
			// permission is held.
			if (!networkAvailable) {
				if (!NetworkUtils.permissionChecked) {
					NetworkUtils.hasNetworkStatePermission = getApplicationContext()
							.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
					NetworkUtils.permissionChecked = true;
				}
				networkAvailable = NetworkUtils.hasNetworkStatePermission && NetworkUtils.isNetworkConnected(this);
			}
			
			if (networkAvailable){
				YouTubeFeedLoader loader = new YouTubeFeedLoader(this, Uri.parse(url));
					
				// refresh the feed, choosing the request type from the last path segment
				if (url != null && !url.equals("") && loader.youTube != null) {
					// Only the path counts, not the query: for example a URL ending in
					// "/playlistItems?part=snippet" has the last segment "playlistItems" and maps
					// to type 1.
					Uri uri = Uri.parse(url);
					if (uri != null) {
						int feedType = -1;
						String lastPathSegment = uri.getLastPathSegment();
						if (lastPathSegment != null && !lastPathSegment.equals("")) {
							if (lastPathSegment.equals("channels")) {
								feedType = 0;
							} else if (lastPathSegment.equals("playlistItems")) {
								feedType = 1;
							} else if (lastPathSegment.equals("search")) {
								feedType = 2;
							}
						}
						switch (feedType) {
							case 0:
								refreshSuccess = loader.loadChannelUploads(uri, channelId, cr);
								break;
							case 1:
								refreshSuccess = loader.loadPlaylistItems(uri, channelId, cr);
								break;
							case 2:
								refreshSuccess = loader.searchVideos(uri, channelId, cr);
								break;
							// Any other or empty segment records an error on the loader and is
							// treated as a failed refresh.
							default:
								loader.setError(51);
								refreshSuccess = false;
								break;
						}
					}
				}
				// The loader's status message is shown for any failure, including an empty URL or
				// a null youTube client.
				if (!refreshSuccess){
					showToast(loader.statusMessage);
				}
			}
			else
			{
				showToast(getString(R.string.no_data_connection));
			}
			
			// Indicate that the refresh has finished
			activeCount--;
				
			// Deleting only after a successful refresh keeps a failed load from wiping the
			// channel's entries; the last_update text is compared with markTime, which was taken
			// before loading began.
			if (removeItemsNotFound && refreshSuccess){
				//Remove items not found in feed
				String[] selectionArgs = new String[] { String.valueOf(channelId), markTime};
				cr.delete(EntriesTable.ENTRIES_URI, "channel_id= ? AND last_update < ?", selectionArgs);		
	
			} 
	
			if (activeCount == 0){
				Intent endRefresh = new Intent();
		    	endRefresh.setAction("com.mivorio.dev137436.app444986.intent.action.FEED_PROCESSED");	
		    	endRefresh.addCategory(Intent.CATEGORY_DEFAULT);
		    	endRefresh.putExtra("URL", feedUrl);
				endRefresh.putExtra("STARTING", false);
				sendBroadcast(endRefresh);
			}
		}
		
    }
}
