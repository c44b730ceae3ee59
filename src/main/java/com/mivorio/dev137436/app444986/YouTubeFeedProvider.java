package com.mivorio.dev137436.app444986;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.mivorio.dev137436.app444986.YouTubeContract.ChannelsTable;
import com.mivorio.dev137436.app444986.YouTubeContract.EntriesTable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
This provider stores YouTube feed channels and entries in a SQLite database.

URIs are of the following forms:
content://<authority>/channels
content://<authority>/channels/<channel id>
content://<authority>/channels/<channel id>/icon
content://<authority>/entries
content://<authority>/entries/<entry id>
content://<authority>/entrieslist/<channel id>
*/
public class YouTubeFeedProvider extends ContentProvider
{
	private DatabaseHelper			dbHelper;
	private static final UriMatcher	URI_MATCHER;

	/**
	 * Queries that use these maps reject any projection column not listed here.
	 */
	private static HashMap<String, String>	channelProjectionMap = null;
	private static HashMap<String, String>	entryProjectionMap = null;

	private static final int	CHANNELS = 1;
	private static final int	CHANNEL_ID = 2;
	private static final int	CHANNEL_ICON = 7;
	private static final int	ENTRIES = 3;
	private static final int	ENTRY_ID = 4;
	private static final int	ENTRYLIST = 5;
	
	// Initialise the static members URI_MATCHER and projection maps
	static
	{
		String	youtubeAuthority = "com.mivorio.dev137436.app444986.provider.YouTubeFeed";
		
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		
		URI_MATCHER.addURI(youtubeAuthority,    "channels",         CHANNELS);
		URI_MATCHER.addURI(youtubeAuthority,    "channels/#",       CHANNEL_ID);
		URI_MATCHER.addURI(youtubeAuthority,    "channels/#/icon",  CHANNEL_ICON);
		URI_MATCHER.addURI(youtubeAuthority,    "entries",          ENTRIES);
		URI_MATCHER.addURI(youtubeAuthority,    "entries/#",        ENTRY_ID);
		URI_MATCHER.addURI(youtubeAuthority,    "entrieslist/#",    ENTRYLIST);

		channelProjectionMap = new HashMap<String, String>();
		channelProjectionMap.put(BaseColumns._ID,  BaseColumns._ID);
		channelProjectionMap.put("title",  "title");
		channelProjectionMap.put("last_update",  "last_update");
		channelProjectionMap.put("link",   "link");

		//projection map used to select columns from the record
		entryProjectionMap = new HashMap<String, String>();
		entryProjectionMap.put(BaseColumns._ID,   BaseColumns._ID);
		entryProjectionMap.put("channel_id",  "channel_id");
		entryProjectionMap.put("title",      "title");
		entryProjectionMap.put("video_id",      "video_id");
		entryProjectionMap.put("description",     "description");
		entryProjectionMap.put("pubdate",     "pubdate");
		entryProjectionMap.put("thumb",       "thumb");
		entryProjectionMap.put("has_been_read",  "has_been_read");
		entryProjectionMap.put("last_update",  "last_update");
	}
	
	/*
	* DatabaseHelper to store Channels and Entries in the SQLite
	* database. This class contains the table definitions.
	*/
	private static final class DatabaseHelper extends SQLiteOpenHelper
	{
		Context context;

		DatabaseHelper(Context context)
		{
			super(context, "youtubefeed.db", null, 1);
			// getWritableDatabase inside the pruning step creates the tables on first run, so the
			// channel query can find them. The context is passed as an argument because the field
			// is assigned only after this call returns.
			pruneOldEntries(context);
			this.context = context;
		}
		  
		private void pruneOldEntries(Context context) {
			final int MAX_FEED_ENTRIES = 100;
			Cursor channelCursor = null;
			Cursor entryCursor = null;
	
			SQLiteDatabase	db = getWritableDatabase();
			channelCursor = db.rawQuery("SELECT * FROM youtubefeed_channel", null);
				
			if (channelCursor != null && channelCursor.moveToFirst()) {
				do {
					// Column 0 is _id, the first column created in onCreate.
					long channelId = channelCursor.getLong(0);
					SQLiteStatement q = db.compileStatement("SELECT COUNT(*) FROM youtubefeed_entry WHERE channel_id=" + channelId);
					long count = q.simpleQueryForLong();
					q.close();
				
					// Pruning starts only past twice the cap and then trims back to the cap. For
					// example, 250 entries for a channel leave the newest 100 and delete 150,
					// while 180 entries are left untouched.
					if (count > 2* MAX_FEED_ENTRIES) {
						// Select the entries beyond the newest MAX_FEED_ENTRIES
						String queryText = "SELECT * FROM youtubefeed_entry WHERE _id in( SELECT _id FROM youtubefeed_entry WHERE channel_id="
								+ channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET " + MAX_FEED_ENTRIES + ")";
			 				
						if (entryCursor != null){
							// Closes the previous channel's cursor before the variable is reused.
							entryCursor.close();
						}
				 		entryCursor = db.rawQuery(queryText, null);
							
				 		// Loop over the cursor, and invalidate all icons in the Entry
				 		if (entryCursor.moveToFirst()){
				 			do {
								final int columnIndex = entryCursor.getColumnIndex("thumb");
								if (columnIndex != -1){
									final String thumbUrl = entryCursor.getString(columnIndex);
									// The cached thumbnails are invalidated before the DELETE
									// below, because once the rows are gone their URLs are no
									// longer known.
									Picasso.with(context).invalidate(thumbUrl);
								}
							} while (entryCursor.moveToNext());
						}
				 		// LIMIT -1 OFFSET 100 selects every row after the newest 100. pubdate is
				 		// TEXT, so "newest" here means the greatest string value.
				 		db.execSQL("DELETE FROM youtubefeed_entry WHERE _id in( SELECT _id FROM youtubefeed_entry WHERE channel_id="
								+ channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET " + MAX_FEED_ENTRIES + ")");
					}
				} while (channelCursor.moveToNext());
			}
			if (channelCursor != null){
				channelCursor.close();
			}
			if (entryCursor != null){
				entryCursor.close();
			}
		}

		@Override
		public final void onCreate(SQLiteDatabase db)
		{
			// Create tables
			db.execSQL("CREATE TABLE youtubefeed_channel (" +
						BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"title TEXT UNIQUE," +
						"link TEXT UNIQUE," +
						"last_update TEXT" +
						");");
						
			// channel_id has no foreign key, so deleting a channel leaves its entries in place.
			db.execSQL("CREATE TABLE youtubefeed_entry (" +
						BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"channel_id INTEGER," +
						"title TEXT," +
						"video_id TEXT," +
						"description TEXT," +
						"pubdate TEXT," +
						"thumb TEXT," +
						"has_been_read boolean," +
						"last_update TEXT" +
						");");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			assert (newVersion == 1);

			// Already at the current version: nothing to migrate.
			if ((newVersion == 1) && (oldVersion > 0) && (oldVersion <= 1))
				return;

			// Drop the current tables...
			db.execSQL("DROP TABLE IF EXISTS youtubefeed_channel");
			db.execSQL("DROP TABLE IF EXISTS youtubefeed_entry");
			
			// Clears cached images so thumbnails do not outlive the dropped rows.
			PicassoTools.clearCache(Picasso.with(context));

			// ...and create afresh.
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate()
	{
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		String	type;

		switch (URI_MATCHER.match(uri))
		{
			case CHANNELS:
				type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.channel";
				break;
			case CHANNEL_ID:
				type = "vnd.android.cursor.item/vnd.mivorio.youtubefeed.channel";
				break;
			case ENTRIES:
				type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.entry";
				break;
			case ENTRY_ID:
				type = "vnd.android.cursor.item/vnd.mivorio.youtubefeed.entry";
				break;
			case ENTRYLIST:
				type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.entry";
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return (type);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		SQLiteDatabase	db = dbHelper.getWritableDatabase();
		int				count;

		switch (URI_MATCHER.match(uri))
		{
			case CHANNELS:
				// Delete any channels specified by the selection/selectionArgs
				count = db.delete("youtubefeed_channel", where, whereArgs);
				break;

			case CHANNEL_ID:
				// Extract the channel id path segment
				// If any additional selection arguments are also required, append them to the end
				final String	channelSelectAddendum = !TextUtils.isEmpty(where) ? " AND (" + where + ")" : "";
				final String	channelId = uri.getPathSegments().get(1);

				count = db.delete(	"youtubefeed_channel",
									BaseColumns._ID + "=" + channelId + channelSelectAddendum,
									whereArgs);

				break;

			case ENTRIES:
				// Delete any entries specified by the selection/selectionArgs
				count = db.delete("youtubefeed_entry", where, whereArgs);
				break;

			case ENTRY_ID:
				// Extract the entry id path segment
				// If any additional selection arguments are also required, append them to the end
				final String	entrySelectAddendum = !TextUtils.isEmpty(where) ? " AND (" + where + ")" : "";
				final String	entryId = uri.getPathSegments().get(1);

				count = db.delete(	"youtubefeed_entry",
									BaseColumns._ID + "=" + entryId + entrySelectAddendum,
									whereArgs);

				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Listeners are notified even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

		return (count);
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues)
	{
		ContentValues	values;
	
		// The copy lets defaults be added without touching the caller's values. It also leaves
		// contentValues available to tell which keys the caller actually supplied.
		if (contentValues != null)
			values = new ContentValues(contentValues);
		else 
			values = new ContentValues();

		final int	match = URI_MATCHER.match(uri);
		{
			Uri rVal = null;
			
			switch (match)
			{
				case CHANNELS:
					// Fill in defaults for any missing fields
					if (values.containsKey("title") == false)
					values.put("title", Resources.getSystem().getString(android.R.string.untitled));
					
					if (values.containsKey("link") == false)
						values.put("link", "");
					
					if (values.containsKey("last_update") == false)
						values.put("last_update", "");
					
					// Insert the channel into the database
					{
						SQLiteDatabase	db = dbHelper.getWritableDatabase();
						
						// A channel counts as a duplicate only if both title and link match. A
						// match returns its existing URI and sends no notification.
						final Long channelId = findChannelId(db, ((String)values.get("title")), ((String)values.get("link")));
						
						// If channel does not already exist, then add it
						if (channelId == null) 
						{
							// title and link are each UNIQUE. A new title paired with a link that
							// is already stored fails here and throws.
							final long	rowId = db.insert("youtubefeed_channel", "title", values);
							if (rowId < 0)
								throw new IllegalStateException("could not insert content values: " + values);

							// Convert the rowID into a fully-qualified URI
							rVal = ContentUris.withAppendedId(ChannelsTable.CHANNELS_URI, rowId);
							assert (rVal != null);
							
							// Inform listeners that the channel list has changed
							getContext().getContentResolver().notifyChange(rVal, null);
						}
						else
							rVal = ContentUris.withAppendedId(ChannelsTable.CHANNELS_URI, channelId);
						
						break;
					}
	   			
				case ENTRIES:
					// Fill in defaults for any missing fields
					if (values.containsKey("channel_id") == false)
						values.put("channel_id", Long.valueOf(0));
					
					if (values.containsKey("title") == false)
						values.put("title", Resources.getSystem().getString(android.R.string.untitled));
					
					if (values.containsKey("video_id") == false)
						values.put("video_id", "");
					
					if (values.containsKey("description") == false)
						values.put("description", "");
					
					if (values.containsKey("pubdate") == false)
						values.put("pubdate", TimeUtils.currentTimestamp());
					
					if (values.containsKey("thumb") == false)
						values.put("thumb", "");
					
					if (values.containsKey("has_been_read") == false)
						values.put("has_been_read", Boolean.valueOf(false));
					
					// An entry also gets the current time when the caller sends an empty
					// last_update. The service's stale-entry delete depends on every written entry
					// carrying a fresh last_update.
					if ((values.containsKey("last_update") == false || (values.get("last_update").equals(""))))
						values.put("last_update", TimeUtils.currentTimestamp());
				
					
					// Insert the entry into the database.
					{
						SQLiteDatabase	db = dbHelper.getWritableDatabase();
						
						// Look up whether the entry already exists
						final Long channelId =  (Long)values.get("channel_id");
						final String videoId = (String)values.get("video_id");
						// findEntry returns null when video_id is empty, so such entries are
						// always inserted as new rows.
						final Map<String, String> entryItem = findEntry(db, channelId, videoId);
						
						//Entry does not exits hence insert it.
						if (entryItem == null)
						{
							try
							{
								final long	rowId = db.insert("youtubefeed_entry", "title", values);
								
								if (rowId < 0)
									throw new IllegalStateException("could not insert content values: " + values);
								
								// Convert the rowID into a fully-qualified URI
								rVal = ContentUris.withAppendedId(EntriesTable.ENTRIES_URI, rowId);
								
								db.update("youtubefeed_entry", values, BaseColumns._ID + "=?", new String[] { String.valueOf(rowId) });											
								
								assert (rVal != null);
								
								// Inform listeners that the entry list has changed
								getContext().getContentResolver().notifyChange(rVal, null);							
							}
							catch (Exception e)
							{
								throw e;
							}
						}
						else
						{
							String id = entryItem.get(BaseColumns._ID);
							final Long rowId = id != null ? Long.parseLong(id) : null;
							
							// See if any important fields have changed
							boolean importantFieldsChanged = hasChangedFields (entryItem, values, Arrays.asList("title",  "video_id", "pubdate", "thumb"));
							// When last_update was filled in with the current time, it nearly
							// always differs from the stored value. The row is then rewritten with
							// a fresh last_update, but listeners are not notified. A change only
							// to has_been_read is in neither list and writes nothing.
							boolean optionalFieldsChanged = hasChangedFields (
									entryItem, values, Arrays.asList("description", "last_update"));
							
							// Entry already exists in the database, just update it if any checked fields have changed
							if (importantFieldsChanged || optionalFieldsChanged)
							{
							// Turn the rowId into a fully-qualified URI
								rVal = ContentUris.withAppendedId(EntriesTable.ENTRIES_URI, rowId);
								
								// Keep the stored read state unless the caller gives one
								if (contentValues == null || contentValues.containsKey("has_been_read") == false)
									values.remove("has_been_read");
								
								// Add this entry into the row
								db.update("youtubefeed_entry", values, BaseColumns._ID + "=?", new String[] { String.valueOf(rowId) });											
								
								assert (rVal != null);
								// Inform listeners that the entry list has changed
								if (importantFieldsChanged){
									getContext().getContentResolver().notifyChange(rVal, null);
								}
							}
							else
							{
								// No checked fields have changed, so leave everything untouched.
								rVal = ContentUris.withAppendedId(EntriesTable.ENTRIES_URI, rowId);
							}
						}
					}
						
					break;
			
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
			return rVal;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		SQLiteQueryBuilder	queryBuilder = new SQLiteQueryBuilder();
		String	defaultSort;

		switch (URI_MATCHER.match(uri))
		{
			case CHANNELS:
				queryBuilder.setTables("youtubefeed_channel");
				queryBuilder.setProjectionMap(channelProjectionMap);
				
				defaultSort = null;
				break;

			case CHANNEL_ID:
				queryBuilder.setTables("youtubefeed_channel");
				// Id lookups set no projection map, so the projection is not checked against the
				// column lists above.
				queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
				
				defaultSort = null;
				break;
				
			case ENTRIES:
				queryBuilder.setTables("youtubefeed_entry");
				queryBuilder.setProjectionMap(entryProjectionMap);
				defaultSort = "pubdate DESC";
				break;

			case ENTRY_ID:
				queryBuilder.setTables("youtubefeed_entry");
				queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
				
				defaultSort = null;
				break;
				
			case ENTRYLIST:
				queryBuilder.setTables("youtubefeed_entry");
				// Lists one channel's entries, newest pubdate first unless the caller gives a sort
				// order.
				queryBuilder.appendWhere("channel_id=" + uri.getPathSegments().get(1));
				queryBuilder.setProjectionMap(entryProjectionMap);
				defaultSort = "pubdate DESC";
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String	orderBy = TextUtils.isEmpty(sortOrder) ? defaultSort : sortOrder;

		Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return (cursor);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		SQLiteDatabase	db = dbHelper.getWritableDatabase();
		int				count;

		switch (URI_MATCHER.match(uri))
		{
			case CHANNELS:
				count = db.update("youtubefeed_channel", values, where, whereArgs);
				break;

			case CHANNEL_ID:
				// Extract the channelID path segment
				// If any additional selection arguments are also required, append them on the end
				final String	channelSelection = BaseColumns._ID + "=" + uri.getPathSegments().get(1) +
												(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");

				count = db.update("youtubefeed_channel", values, channelSelection, whereArgs);
				break;
				
			case ENTRIES:
				count = db.update("youtubefeed_entry", values, where, whereArgs);
				break;

			case ENTRY_ID:
				// Extract the ENTRY path segment
				// If any additional selection arguments are also required, append them on the end
				final String	entrySelection = BaseColumns._ID + "=" + uri.getPathSegments().get(1) +
												(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");

				count = db.update("youtubefeed_entry", values, entrySelection, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return (count);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		switch (URI_MATCHER.match(uri))
		{
			case ENTRY_ID:
				break;

			default:
				throw new IllegalArgumentException("openFile only supported for entry id");
		}

		try
		{
			return (openFileHelper(uri, mode));
		}
		catch (FileNotFoundException ex)
		{
			// Rethrow without the original details
			throw new FileNotFoundException();
		}
	}

	
	/**
	 * Old values are the strings read from the cursor. A new value that is not a String never
	 * equals them, so it counts as changed. Null against null counts as unchanged; null against a
	 * value counts as changed.
	 */
	static private boolean hasChangedFields (Map<String, String> oldMap, ContentValues newFields, List<String> fieldsToCheck)
	{
		boolean		rVal = false;

		for (String field : fieldsToCheck)
		{
			final Object	oldValue = oldMap.get(field);
			final Object	newValue = newFields.get(field);
			
			if (oldValue == null || newValue == null)
			{
				if (oldValue != newValue)
					rVal = true;
			}
			// Both values are non-null, so use a compare method to see if they are different
			else if (!(oldValue.equals(newValue)))
				rVal = true;
		}

		return (rVal);
	}

	private static Long findChannelId(SQLiteDatabase db, String title, String link)
	{
		// Search database for channels with the same title and link
		Long rVal = null;
		 
		Cursor c = null;
		
		try {
			c = db.rawQuery("SELECT * FROM youtubefeed_channel WHERE title=? AND link=?", new String [] { title, link } );
			
			if (c.moveToFirst())
			{
				final long    id = c.getLong(0);
				rVal = Long.valueOf(id);
			}
		}
		finally {
			if (c != null)
				c.close();
		}
		
		return (rVal);
	}
	
	private static Map<String, String> findEntry(SQLiteDatabase db, long channelId, String videoId)
	{
		// Search database for entries with the same criteria as this
		Map<String, String> rVal = null;
		 
		Cursor c = null;
		
		try
		{
			if(videoId != null && videoId.length() > 0 ){
				//Set selection arguments
				List<String>	                  selectionList = new ArrayList<String>();
				selectionList.add(videoId);
				selectionList.add(Long.toString(channelId));
				
				String[]                        selectionArray = selectionList.toArray(new String[selectionList.size()]);

				c = db.rawQuery("SELECT * FROM youtubefeed_entry WHERE video_id=? AND channel_id=?", selectionArray);					

				if (c.moveToFirst())
				{
					final long    id = c.getLong(0);
					
			        rVal = new HashMap<String, String>();
			        rVal.put(BaseColumns._ID, Long.toString(id));
			        
			        // Column 0 is _id, added above. Every other column is stored by its name as a
			        // string.
			        for (int i = 1; i < c.getColumnCount(); i++)
			        	rVal.put(c.getColumnName(i), c.getString(i));
				}
			}
		}
		finally
		{
			if (c != null){
				c.close();
			}
		
		}
		return (rVal);
	}
}
