/*
 * Content URIs and column names for a provider that holds channels and entries; each table class
 * also inherits the BaseColumns id and count column names.
 */
package com.mivorio.dev137436.app444986;

import android.net.Uri;
import android.provider.BaseColumns;

public final class YouTubeContract {

	public static final class ChannelsTable implements BaseColumns {

		public static final Uri CHANNELS_URI = Uri.parse("content://com.mivorio.dev137436.app444986.provider.YouTubeFeed/channels");
	    
	}
	
	public static final class EntriesTable implements BaseColumns {

		public static final Uri ENTRIES_URI = Uri.parse("content://com.mivorio.dev137436.app444986.provider.YouTubeFeed/entries");
		
		public static final Uri ENTRIES_LIST_URI = Uri.parse("content://com.mivorio.dev137436.app444986.provider.YouTubeFeed/entrieslist");
		
		/**
		 * Filled with the channelId passed to the loader when entries are inserted.
		 */
		public static final String CHANNEL_ID = "channel_id";
		
		public static final String VIDEO_ID = "video_id";

		public static final String TITLE = "title";
		
		public static final String DESCRIPTION = "description";
		
		public static final String PUBDATE = "pubdate";
		
		/**
		 * The stored column name is thumb, not thumbnail_url.
		 */
		public static final String THUMBNAIL_URL = "thumb";
		
	}

}
