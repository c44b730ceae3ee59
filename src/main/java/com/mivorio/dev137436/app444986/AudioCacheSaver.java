/*
 * Runs on the IntentService worker thread. It takes the filename and the parcelled map from the
 * intent, writes the map with AudioCacheMap.writeTo, and replies with a broadcast whose action
 * suffix names the result and which carries the filename so receivers can tell which save
 * finished. The stopped flag is set in onDestroy on another thread, hence volatile. It is checked
 * only before writing starts, so a stop during the write still ends in SAVED or ERROR.
 */
package com.mivorio.dev137436.app444986;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME and broadcasts SAVED, or CANCELLED if the
 * service was stopped first, or ERROR
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA = "com.mivorio.dev137436.app444986.extra.";

    private volatile boolean stopped;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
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
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "CANCELLED";
        if (!stopped)
        {
            try
            {
                final DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                try
                {
                    cache.writeTo(out);
                }
                finally
                {
                    // Closing flushes the buffered data; an IOException thrown while closing also
                    // ends in ERROR.
                    out.close();
                }
                // Reached only after the write and the close both succeeded.
                result = "SAVED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        final Intent reply = new Intent("com.mivorio.dev137436.app444986.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(reply);
    }
}
