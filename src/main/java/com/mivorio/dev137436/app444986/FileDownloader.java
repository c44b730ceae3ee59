/*
 * Runs as a started service that queues downloads on one worker thread, so files download one
 * after another in arrival order. A start request either marks a URI as cancelled or clears that
 * mark and queues a download. The worker streams the response into the target file, checking the
 * cancelled set between buffers, and reports each outcome as a broadcast carrying URI, path,
 * autoplay flag and error text.
 */
package com.mivorio.dev137436.app444986;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED
 * or ERROR. The action CANCEL with FROM_URI cancels the download of that URI.
 */
public class FileDownloader extends Service
{
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app444986.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev137436.app444986.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev137436.app444986.extra.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized because start requests write it on the main thread while the worker reads it
     * during a download.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        executor.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Queues nothing; the worker sees the mark after its next read, so a queued or running
            // download of this URI ends as CANCELLED.
            cancelled.add(fromUri);
            return START_NOT_STICKY;
        }
        // A new request for the URI undoes any earlier cancel of it.
        cancelled.remove(fromUri);
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        final boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
        final List<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                download(fromUri, toPath, accept, autoPlay, overwrite, unacceptableMimeTypes);
                // stopSelf with this start id stops the service only if no later start request
                // came in, so queued downloads keep it running.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void download(String fromUri, String toPath, String accept, boolean autoPlay, boolean overwrite,
            List<String> unacceptableMimeTypes)
    {
        final File file = new File(toPath);
        // An existing file is reported as DOWNLOADED with no request unless OVERWRITE is set.
        if (!overwrite && file.exists())
        {
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
            return;
        }
        HttpURLConnection con = null;
        try
        {
            // Connect timeout 10 s, read timeout 30 s; a non-HTTP URL returns null and is reported
            // as ERROR through the IOException below.
            con = HttpUtil.open(fromUri, accept, null, 10000, 30000);
            if (con == null)
                throw new IOException(fromUri);
            // Checked before the target file is opened, so a rejected type writes nothing.
            if (unacceptableMimeTypes != null && HttpUtil.hasContentType(con, unacceptableMimeTypes))
            {
                broadcast("ERROR", fromUri, toPath, autoPlay,
                        getString(R.string.download_unacceptable_mime_type, con.getContentType(), fromUri));
                return;
            }
            broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null);
            final InputStream in = con.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try
            {
                final byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each read of up to 8192 bytes; the buffer read
                // when the mark is seen is not written.
                while ((count = in.read(buffer)) != -1 && !cancelled.contains(fromUri))
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
                in.close();
            }
            if (cancelled.contains(fromUri))
            {
                // The partial file is removed so the exists check above never takes it for a
                // finished download.
                file.delete();
                broadcast("CANCELLED", fromUri, toPath, autoPlay, null);
            }
            else broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
        }
        catch (IOException e)
        {
            // Removes any partly written file before reporting the exception text.
            file.delete();
            broadcast("ERROR", fromUri, toPath, autoPlay, getString(R.string.download_failed, fromUri, e.toString()));
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
    }

    private void broadcast(String name, String fromUri, String toPath, boolean autoPlay, String errorMessage)
    {
        // The action is BROADCAST plus the outcome name, as in BROADCAST + "DOWNLOADED";
        // errorMessage is null except for some ERROR broadcasts.
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoPlay);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
