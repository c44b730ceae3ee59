package com.mivorio.dev137436.app444986;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the app's private file FILENAME and broadcasts LOADED with it as AUDIO_CACHE
 * (an empty map while no such file was saved yet), or ERROR, or CANCELLED if the service was stopped meanwhile
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA = "com.mivorio.dev137436.app444986.extra.";

    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The same FILENAME goes back in the reply so receivers can tell which load finished.
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = null;
        String result = "LOADED";
        try
        {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try
            {
                cache = AudioCacheMap.readFrom(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file is not an error: it gives an empty map and LOADED.
            cache = new AudioCacheMap();
        }
        catch (IOException e)
        {
            // On ERROR the reply carries a null AUDIO_CACHE.
            result = "ERROR";
        }
        // A stop during the read overrides LOADED or ERROR, though the map read so far is still
        // sent.
        if (stopped)
            result = "CANCELLED";
        // The result becomes the last part of the action, e.g. "...broadcast.LOADED".
        final Intent reply = new Intent("com.mivorio.dev137436.app444986.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        reply.putExtra(EXTRA + "AUDIO_CACHE", cache);
        sendBroadcast(reply);
    }
}
