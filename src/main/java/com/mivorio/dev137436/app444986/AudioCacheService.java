/*
 * Keeps an in-memory cache of audio downloads keyed by source URI, and runs each step of its life
 * through other started services: FileDownloader downloads, AudioCacheSaver saves and
 * AudioCacheLoader loads. Each of those services reports back by broadcast to one of three inner
 * receivers that onCreate registers. The receivers update item status in the cache, whose listener
 * rebroadcasts the change and passes it to an optional CacheListener, and then they announce
 * results on this service's own BROADCAST_ actions. Saving and loading are tracked in the
 * savingFile, loadingFile, loadedFile and pendingFile fields, so switching to another cache file
 * saves the current one first and loads the next one when the save reports back. The CacheStore
 * methods forward to the current cache and return neutral values after onDestroy has cleared it.
 */
package com.mivorio.dev137436.app444986;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore so the service itself can stand in as the store, and each such method
 * forwards to the cache field, which a successful load replaces.
 */
public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * Action strings that onStartCommand matches with equals.
	 */
	public static final String ACTION_START="com.mivorio.dev137436.app444986.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD="com.mivorio.dev137436.app444986.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE="com.mivorio.dev137436.app444986.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM="com.mivorio.dev137436.app444986.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE="com.mivorio.dev137436.app444986.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE="com.mivorio.dev137436.app444986.AudioCache.action.LOAD_CACHE";
	
	/**
	 * Actions this service sends with sendBroadcast, each with CATEGORY_DEFAULT, and details in
	 * FROM_URI, TO_PATH, FILE, FILENAME, STATUS or AUTOPLAY extras.
	 */
	public static final String BROADCAST_DOWNLOADING="com.mivorio.dev137436.app444986.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_CANCELLED="com.mivorio.dev137436.app444986.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED="com.mivorio.dev137436.app444986.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED="com.mivorio.dev137436.app444986.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE="com.mivorio.dev137436.app444986.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE="com.mivorio.dev137436.app444986.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ERROR="com.mivorio.dev137436.app444986.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_SAVED="com.mivorio.dev137436.app444986.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED="com.mivorio.dev137436.app444986.AudioCache.broadcast.LOADED";
	
	/**
	 * Default file name for both save and load when the incoming intent has no FILENAME extra or
	 * an empty one.
	 */
	public static final String CACHE_FILENAME="com.mivorio.dev137436.app444986_cache.dat";
	
	/**
	 * Optional outside observer, and the cache's own listener calls it after sending
	 * BROADCAST_STATUS_CHANGE.
	 */
	private CacheListener listener;
	
	/**
	 * Copies FileDownloader progress into the cache, but only when the event's FROM_URI is
	 * non-empty and already a key in the cache, so events for keys the cache does not know are
	 * ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if ("com.mivorio.dev137436.app444986.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromPath=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FROM_URI");
				if (fromPath!=null && fromPath.length()>0)
				{
					// Does item exist in cache? If so update status
					if (cache.hasItem(fromPath))
					{
						String toPath=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.TO_PATH");
						// Setting the status reaches the cache listener, then the service sends
						// its own DOWNLOADING broadcast with the target path.
						cache.setStatus(fromPath,CacheItem.Status.DOWNLOADING);
						broadcastDownloading(fromPath,toPath);
					}
				}
			}
			if ("com.mivorio.dev137436.app444986.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromPath=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FROM_URI");
				if (fromPath!=null && fromPath.length()>0)
				{
					// Does item exist in cache? If so update status
					if (cache.hasItem(fromPath))
					{
						String toPath=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.TO_PATH");
						// The downloaded flag is set before the status, so anything reacting to
						// the DOWNLOADED status change already finds the flag set.
						cache.setDownloaded(fromPath,true);
						cache.setStatus(fromPath,CacheItem.Status.DOWNLOADED);
						// Passes on the AUTOPLAY flag that came with the downloader broadcast,
						// false when it is absent.
						boolean autoPlay=intent.getBooleanExtra("com.mivorio.dev137436.app444986.extra.AUTOPLAY",false);
						broadcastDownloaded(fromPath,toPath,autoPlay);
					}
				}
			}
			else if ("com.mivorio.dev137436.app444986.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromPath=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FROM_URI");
				if (fromPath!=null && fromPath.length()>0)
				{
					// Does item exist in cache? If so update status
					if (cache.hasItem(fromPath))
					{
						// A cancelled download only changes the status, so the status-change
						// broadcast is the only signal that goes out.
						cache.setStatus(fromPath,CacheItem.Status.CANCELLED);
					}
				}
			}
			else if ("com.mivorio.dev137436.app444986.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromPath=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FROM_URI");
				if (fromPath!=null && fromPath.length()>0)
				{
					// Does item exist in cache? If so update status
					if (cache.hasItem(fromPath))
					{
						cache.setStatus(fromPath,CacheItem.Status.ERROR);
						String errorMessage=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.ERROR_MESSAGE");
						// A missing or empty message falls back to the generic error broadcast,
						// whose FILE extra is empty, so the failed key is not sent.
						if (errorMessage!=null && errorMessage.length()>0)
						{
							broadcastError(fromPath,errorMessage);
						}
						else broadcastError();
					}
				}			
			}
		}
	}
	
	/**
	 * Ends a save that startSave began, taking only results whose FILENAME equals savingFile, so a
	 * result for an earlier file is dropped. Every outcome clears the saving state and then starts
	 * any load that requestSave queued in pendingFile, whether the save worked or not.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if ("com.mivorio.dev137436.app444986.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FILENAME");
				if (filename!=null && filename.equals(AudioCacheService.this.savingFile))
				{
					broadcastSaved(filename);
					saving=false;
					AudioCacheService.this.savingFile="";
					// Example: with a.dat loaded, requestSave("b.dat") sets pendingFile to b.dat
					// and saves a.dat, and when the SAVED result for a.dat arrives here, loading
					// b.dat begins.
					if (pendingFile!=null && pendingFile.length()>0)
					{
						startLoad(pendingFile);
						// startLoad already clears a matching pendingFile, and this reset also
						// covers the cases where startLoad returned early, such as b.dat already
						// loading or cache being null.
						pendingFile="";
					}
				}
			}
			else if ("com.mivorio.dev137436.app444986.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FILENAME");
				if (filename!=null && filename.equals(AudioCacheService.this.savingFile))
				{
					broadcastCancelled(filename);
					saving=false;
					AudioCacheService.this.savingFile="";
					if (pendingFile!=null && pendingFile.length()>0)
					{
						startLoad(pendingFile);
						pendingFile="";
					}
				}
			}
			else if ("com.mivorio.dev137436.app444986.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FILENAME");
				if (filename!=null && filename.equals(AudioCacheService.this.savingFile))
				{
					// The error broadcast carries an empty FILE extra, not the file name.
					broadcastError();
					saving=false;
					AudioCacheService.this.savingFile="";
					if (pendingFile!=null && pendingFile.length()>0)
					{
						startLoad(pendingFile);
						pendingFile="";
					}
				}
			}
		}
	}
	
	/**
	 * Ends a load that startLoad began, and a result is taken only when its FILENAME equals
	 * loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if ("com.mivorio.dev137436.app444986.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FILENAME");
				if (filename!=null && filename.equals(AudioCacheService.this.loadingFile))
				{
					loadedFile=filename;
					// The parcelled AudioCacheMap replaces the whole cache object, so item states
					// set on the old one before the load finished are dropped, and the new map is
					// given the same forwarding listener that onCreate gave the old one.
					cache=(AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev137436.app444986.extra.AUDIO_CACHE");
					if (loadedFile.equals(pendingFile))
						pendingFile="";
					cache.setListener(new CacheListener()
					{
						@Override
						public final void onStatusChanged(String path, CacheItem.Status status)
						{						
							broadcastStatusChange(path,status);
							if (listener!=null)
								listener.onStatusChanged(path,status);
						}
					});
					// loadedFile now names the file that onDestroy and requestSave save back to.
					broadcastLoaded(loadedFile);
					loading=false;
					loadingFile="";					
				}
			}
			else if ("com.mivorio.dev137436.app444986.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FILENAME");
				if (filename!=null && filename.equals(AudioCacheService.this.loadingFile))
				{
					// On cancel or error, loadedFile and cache are left unchanged, so the previous
					// cache stays in use.
					broadcastCancelled(filename);
					loading=false;
					loadingFile="";
				}
			}
			else if ("com.mivorio.dev137436.app444986.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FILENAME");
				if (filename!=null && filename.equals(AudioCacheService.this.loadingFile))
				{
					broadcastError();
					loading=false;
					loadingFile="";
				}
			}
		}
	}
		
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * saving and savingFile describe the save in progress, and savingFile also stops startSave
	 * from starting a second save of the same name until the saver reports back.
	 */
	private boolean saving;
	private String savingFile;
	/**
	 * loadingFile plays the same role for loads and is what AudioCacheLoaderReceiver compares
	 * results against.
	 */
	private boolean loading;
	private String loadingFile;
	/**
	 * The file the current cache came from, empty until a load succeeds.
	 */
	private String loadedFile="";
	/**
	 * A file waiting to be loaded once the current save reports back.
	 */
	private String pendingFile="";
	/**
	 * Starts as an empty AudioCacheMap so the service works before any load, is replaced on a
	 * successful load and is set to null in onDestroy.
	 */
	private CacheStore cache=new AudioCacheMap();
	private final Handler handler=new Handler();
		
	@Override
	public IBinder onBind(Intent intent)
	{
	    // Binding returns a ServiceBinder built on this instance.
	    return new ServiceBinder<>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onCreate()
	{
		// Falls back to a new map when the field is null or is the shared EMPTY instance, so the
		// listener below is not attached to EMPTY.
		if (cache==null || cache==AudioCacheMap.EMPTY)
			cache=new AudioCacheMap();
		// Turns each status change into BROADCAST_STATUS_CHANGE and then tells the outside
		// listener, if one is set.
		cache.setListener(new CacheListener()
		{
			@Override
			public final void onStatusChanged(String path, CacheItem.Status status)
			{						
				broadcastStatusChange(path,status);
				if (listener!=null)
					listener.onStatusChanged(path,status);
			}
		});
		// Each receiver is created and registered only if it is not already present, and the
		// matching save or load state is reset along with it.
		if (downloaderReceiver==null)
		{
			IntentFilter filters=new IntentFilter("com.mivorio.dev137436.app444986.FileDownloader.broadcast.DOWNLOADED");
    		filters.addAction("com.mivorio.dev137436.app444986.FileDownloader.broadcast.DOWNLOADING");
    		filters.addAction("com.mivorio.dev137436.app444986.FileDownloader.broadcast.CANCELLED");
    		filters.addAction("com.mivorio.dev137436.app444986.FileDownloader.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver=new FileDownloaderReceiver();
			if (downloaderReceiver!=null)
				registerLocalReceiver(downloaderReceiver,filters);
		}
		if (saverReceiver==null)
		{
			IntentFilter filters=new IntentFilter("com.mivorio.dev137436.app444986.AudioCacheSaver.broadcast.SAVED");
    		filters.addAction("com.mivorio.dev137436.app444986.AudioCacheSaver.broadcast.CANCELLED");
    		filters.addAction("com.mivorio.dev137436.app444986.AudioCacheSaver.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver=new AudioCacheSaverReceiver();
			if (saverReceiver!=null)
			{
				registerLocalReceiver(saverReceiver,filters);
				saving=false;
				savingFile="";
			}
		}
		if (loaderReceiver==null)
		{
			IntentFilter filters=new IntentFilter("com.mivorio.dev137436.app444986.AudioCacheLoader.broadcast.LOADED");
    		filters.addAction("com.mivorio.dev137436.app444986.AudioCacheLoader.broadcast.CANCELLED");
    		filters.addAction("com.mivorio.dev137436.app444986.AudioCacheLoader.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver=new AudioCacheLoaderReceiver();
			if (loaderReceiver!=null)
			{
				registerLocalReceiver(loaderReceiver,filters);
				loading=false;
				loadingFile="";
			}
		}
	}
	
	/**
	 * From Android 13 (TIRAMISU), a receiver registered at runtime must state whether it is
	 * exported, and RECEIVER_NOT_EXPORTED limits these to broadcasts from within the app; older
	 * releases use the two-argument form.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filters)
	{
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver,filters,Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver,filters);
	}
	
	@Override
	public void onDestroy()
	{
		// The receivers are removed first, so no result of the final save below reaches this
		// instance.
		if (downloaderReceiver!=null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if (saverReceiver!=null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver=null;
			saving=false;
			savingFile="";
		}
		if (loaderReceiver!=null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loading=false;
			loadingFile="";
		}
		// Saves the cache under the file it was loaded from, and does nothing when loadedFile is
		// empty. This must run before cache is cleared, because startSave skips a null cache.
		startSave(loadedFile);
		if (cache!=null)
			cache.setListener(null);
		cache=null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action=intent.getAction();
		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FILENAME");
			// A missing or empty FILENAME means CACHE_FILENAME.
			if (filename==null || filename.length()==0)
				filename=CACHE_FILENAME;
			// Unlike requestSave, this saves the current cache straight to the given name without
			// checking which file was loaded.
			startSave(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FILENAME");
			if (filename==null || filename.length()==0)
				filename=CACHE_FILENAME;
			startLoad(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String downloadPath=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FROM_URI");
			boolean overwriteExisting=intent.getBooleanExtra("com.mivorio.dev137436.app444986.extra.OVERWRITE",false);
			boolean autoPlay=intent.getBooleanExtra("com.mivorio.dev137436.app444986.extra.AUTOPLAY",false);
			// The boolean result of download is dropped here.
			download(downloadPath,overwriteExisting,autoPlay);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String path=intent.getStringExtra("com.mivorio.dev137436.app444986.extra.FROM_URI");
			delete(path);
		}
		// START_NOT_STICKY means that if the process is killed, the system does not restart the
		// service for these commands.
		return Service.START_NOT_STICKY;
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener=listener;
	}

	/**
	 * Each query below forwards to cache, and once onDestroy has set it to null it returns a
	 * neutral value: false, CacheItem.empty(), Status.NONE or an empty string.
	 */
	@Override
	public final boolean hasItem(String key)
	{
		return cache!=null?cache.hasItem(key):false;
	}

	@Override
	public final CacheItem getItem(String key)
	{
		return cache!=null?cache.getItem(key):CacheItem.empty();
	}

	@Override
	public final boolean isCached(String key)
	{
		return cache!=null?cache.isCached(key):false;
	}

	@Override
	public final CacheItem.Status getStatus(String key)
	{
		return cache!=null?cache.getStatus(key):CacheItem.Status.NONE;
	}

	@Override
	public final String getFilePath(String key)
	{
		return cache!=null?cache.getFilePath(key):"";
	}

	@Override
	public final String getCacheFolder()
	{
		return cache!=null?cache.getCacheFolder():"";
	}

	@Override
	public final String getFileName(String key)
	{
		return cache!=null?cache.getFileName(key):"";
	}

	@Override
	public final String createFilePath(String path)
	{
		return cache!=null?cache.createFilePath(path):"";
	}

	/**
	 * The setters forward in the same way and do nothing once cache is null.
	 */
	@Override
	public final void setProgress(String key, int progress)
	{
		if (cache!=null)
			cache.setProgress(key,progress);
	}

	@Override
	public final void setProgressStatus(String key, int progress, CacheItem.Status status)
	{
		if (cache!=null)
			cache.setProgressStatus(key,progress,status);
	}

	@Override
	public final void setStatus(String key, CacheItem.Status status)
	{
		if (cache!=null)
			cache.setStatus(key,status);
	}

	@Override
	public final void setFilePath(String key, String filePath)
	{
		if (cache!=null)
			cache.setFilePath(key,filePath);
	}

	@Override
	public final void setDownloaded(String key, boolean downloaded)
	{
		if (cache!=null)
			cache.setDownloaded(key,downloaded);
	}

	/**
	 * STATUS carries the enum's name() string and FILE carries the cache key.
	 */
	final void broadcastStatusChange(String key, CacheItem.Status status)
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.STATUS",status.name());
		intent.putExtra("com.mivorio.dev137436.app444986.extra.FILE",key);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String filePath)
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI",key);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.TO_PATH",filePath);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String key, String filePath, boolean autoPlay)
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI",key);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.TO_PATH",filePath);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.AUTOPLAY",autoPlay);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String filePath)
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI",key);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.TO_PATH",filePath);
		sendBroadcast(intent);
	}
	
	/**
	 * Sent by download when the file is already on disk and no overwrite was asked for, with the
	 * same extras as BROADCAST_DOWNLOADED.
	 */
	final void broadcastAlreadyInCache(String key, String filePath, boolean autoPlay)
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI",key);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.TO_PATH",filePath);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.AUTOPLAY",autoPlay);
		sendBroadcast(intent);
	}

	final void broadcastError(String key, String errorMessage)
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.ERROR_MESSAGE",errorMessage);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.FILE",key);
		sendBroadcast(intent);
	}

	// The given text is sent in the file extra
	final void broadcastError(String file)
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.FILE",file);
		sendBroadcast(intent);
	}

	/**
	 * A generic error with an empty FILE extra, for when neither the key nor a message is at hand.
	 */
	final void broadcastError()
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.FILE","");
		sendBroadcast(intent);
	}

	final void broadcastSaved(String filePath)
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.FILENAME",filePath);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String filePath)
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.FILENAME",filePath);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String filePath)
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app444986.extra.FILENAME",filePath);
		sendBroadcast(intent);
	}
	
	/**
	 * Starts AudioCacheLoader for a file unless that same file is already loading, and the result
	 * comes back to AudioCacheLoaderReceiver. Starting a load of another file while one is running
	 * replaces loadingFile, so the earlier load's result no longer matches and is dropped.
	 */
	final void startLoad(String filePath)
	{
		if (filePath!=null && filePath.length()>0)
		{
			if (cache!=null)
			{
				if (!filePath.equals(loadingFile)) // Not already loading given file
				{
					Intent intent=new Intent(this,AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev137436.app444986.extra.FILENAME",filePath);
					loading=true;
					loadingFile=filePath;
					startService(intent);
					if (filePath.equals(pendingFile))
						pendingFile="";
				}
			}
		}
	}
	
	/**
	 * Switches the cache to another file. With nothing loaded yet it loads at once; with a
	 * different file loaded it saves that file first and queues the new name in pendingFile for
	 * AudioCacheSaverReceiver to load; asking for the file already loaded only clears any pending
	 * request. filePath must not be null, since length() is called on it.
	 */
	public final void requestSave(String filePath)
	{
		if (filePath.length()>0)
		{
			if (loadedFile==null || loadedFile.length()==0)
			{
				startLoad(filePath);
			}
			else
			{
				if (!filePath.equals(loadedFile)) // Not loaded this file
				{
					pendingFile=filePath;
					startSave(loadedFile);
				}
				else pendingFile="";
			}
		}
	}
	
	/**
	 * Skips a name that is already being saved. The cast requires cache to be an AudioCacheMap,
	 * which holds for every value this class assigns to cache.
	 */
	final void startSave(String filePath)
	{
		if (filePath!=null && filePath.length()>0)
		{
			if (cache!=null && !filePath.equals(savingFile)) // Not already saving given file
			{
				Intent intent=new Intent(this,AudioCacheSaver.class);
				intent.putExtra("com.mivorio.dev137436.app444986.extra.AUDIO_CACHE",(AudioCacheMap)cache);
				intent.putExtra("com.mivorio.dev137436.app444986.extra.FILENAME",filePath);
				saving=true;
				savingFile=filePath;
				startService(intent);
			}
		}
	}

	/**
	 * Only a DOWNLOADING item gets a CANCEL request sent to FileDownloader, and that service's
	 * CANCELLED broadcast then sets the status through FileDownloaderReceiver.
	 */
	public final void cancelDownload(String path)
	{
		if (cache!=null && (path!=null && path.length()>0))
		{
			// Get status of download
			CacheItem.Status status=cache.getStatus(path);
			if (status==CacheItem.Status.QUEUED)
			{
			}
			else if (status==CacheItem.Status.DOWNLOADING)
			{
				Intent intent=new Intent("com.mivorio.dev137436.app444986.FileDownloader.action.CANCEL",null,AudioCacheService.this.getApplicationContext(),FileDownloader.class);
				intent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI",path);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true when the file is already cached on disk or a download was started, and false
	 * for a null cache, a null or empty path, or storage that FileUtil reports as unavailable.
	 */
	public final boolean download(String downloadPath, boolean overwriteExisting, boolean autoPlay)
	{
		if (cache == null || downloadPath == null || downloadPath.length() == 0)
			return false;

		// A cached entry whose file is gone from disk falls through and is downloaded again.
		if (!overwriteExisting && cache.isCached(downloadPath))
		{
			String cachedFile = cache.getFilePath(downloadPath);
			if (new File(cachedFile).exists())
			{
				// READY marks the item as usable without a new download.
				cache.setStatus(downloadPath, CacheItem.Status.READY);
				broadcastAlreadyInCache(downloadPath, cachedFile, autoPlay);
				return true;
			}
		}

		// Check cache folder available
		if (FileUtil.isExternalStorageAvailable())
		{
			// QUEUED is set before the request, so cancelDownload sends no CANCEL until the
			// downloader reports DOWNLOADING.
			cache.setStatus(downloadPath, CacheItem.Status.QUEUED);
			
			// Ensure cache dir exists
			File folder = new File(cache.getCacheFolder());
			// The result of mkdirs is ignored, and it returns false when the folder already
			// exists.
			folder.mkdirs();
			
			// Generate unique file path for cached file
			String filePath = cache.createFilePath(downloadPath);
			// The path is stored in the item before the request so that TO_PATH below and
			// getFilePath give the same value.
			cache.setFilePath(downloadPath,filePath);
			Intent intent = new Intent(this,FileDownloader.class);
			intent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI",downloadPath);
			intent.putExtra("com.mivorio.dev137436.app444986.extra.TO_PATH",cache.getFilePath(downloadPath));
			intent.putExtra("com.mivorio.dev137436.app444986.extra.ACCEPT_HEADER","audio/*");
			intent.putExtra("com.mivorio.dev137436.app444986.extra.AUTOPLAY",autoPlay);
			// OVERWRITE always goes to the downloader as false; overwriteExisting only decides
			// whether the on-disk check above is skipped.
			intent.putExtra("com.mivorio.dev137436.app444986.extra.OVERWRITE",false);
			ArrayList<String> badMimes = new ArrayList<String>();
			badMimes.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev137436.app444986.extra.UNACCEPTABLE_MIME_TYPES",badMimes);
			startService(intent);
			return true;						
		}
		else
		{ // Cache folder does not exist
		}
		return false;
	}

	/**
	 * Returns true whenever the entry is cached, before deletion has finished, and the outcome
	 * arrives later as BROADCAST_DELETED or BROADCAST_ERROR. Returns false for a null cache, a
	 * null or empty key, unavailable storage, or an entry that is not cached.
	 */
	public final boolean delete(final String key)
	{
		if (cache!=null && (key!=null && key.length()>0))
		{
			// Check cache folder available
			if (FileUtil.isExternalStorageAvailable())
			{
				// Check that file exists
				if (cache.isCached(key))
				{
					final String filepath=cache.getFilePath(key);
					if (filepath!=null && filepath.length()>0)
					{
						if (new File(filepath).exists())
						{
							// Delete file in the background
							new FileDeleteTask(new FileDeleteTask.DeleteListener() 
							{
								@Override
								public final void onDeleted(boolean deleted)
								{
									// The service may have been destroyed by the time deletion
									// reports back, and onDestroy sets cache to null.
									if (cache==null)
										return;
						    		if (deleted)
						    		{
						    			// The item stays in the cache with downloaded cleared and
						    			// status READY.
						    			cache.setDownloaded(key,false);
										cache.setStatus(key,CacheItem.Status.READY);
										broadcastDeleted(key,filepath);
						    		}
						    		else
						    		{
										// The message comes from the unable_to_delete_file string
										// resource with the path filled in.
										String error=AudioCacheService.this.getString(R.string.unable_to_delete_file,filepath);
										broadcastError(key,error);
						    		}
								}
							}).execute(filepath);
						}
						else
						{ // File doesn't actually exist, which is a bit odd :)
							// A missing file is treated as already deleted, but no
							// BROADCAST_DELETED is sent.
							cache.setDownloaded(key,false);
							cache.setStatus(key,CacheItem.Status.READY);							
						}
					}
				}
				else
				{ // File is not in cache
					return false;
				}
			}
			else
			{ // Cache folder does not exist
				return false;
			}
		}
		else
		{ // No file name supplied
			return false;
		}
		return true;
	}
}
