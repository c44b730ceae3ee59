/*
 * Handles each intent on IntentService's worker thread: reads the item, asset folder and ringtone
 * type extras, copies the audio into a new MediaStore entry in the type's public folder, makes
 * that entry the device default for the type, then broadcasts a result action. Any IOException or
 * RuntimeException in the copy or in setting the default turns the reply into the ERROR action,
 * and a failed copy also removes its entry.
 */
package com.mivorio.dev137436.app444986;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to shared storage and sets it as the ringtone, notification or alarm sound,
 * then broadcasts RINGTONE_SET or ERROR
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev137436.app444986.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the type defaults to the phone ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        try {
            // The copy runs first, so a null item or a failed copy throws before the default sound
            // is changed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        final Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    /**
     * @return The media store entry of the copy, marked as a sound of the type
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException
    {
        // The name is the URI's last path segment, e.g. sounds/bell.mp3 gives bell.mp3; a URI
        // without a slash is used whole.
        final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        final String mimeType = URLConnection.guessContentTypeFromName(name);
        // Notification and alarm types get their own public folders; any other type value lands in
        // Ringtones.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName returns null for an unknown extension, so audio/mpeg is
        // assumed.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From Android 10 the location is a relative path in shared storage; older versions take
        // an absolute path in the public directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            values.put(MediaStore.MediaColumns.DATA,
                    new File(Environment.getExternalStoragePublicDirectory(directory), name).getPath());
        }
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider refuses the entry; raising IOException makes the
        // service broadcast ERROR.
        if (uri == null) throw new IOException("No media store entry for " + name);

        try {
            // FileDownloader's timeouts, so a server that stops sending cannot hold the service
            final URLConnection con = item.isAsset() ? null : new URL(item.uri).openConnection();
            if (con != null) {
                con.setConnectTimeout(10000);
                con.setReadTimeout(30000);
            }
            // Assets open inside the folder when one is given, e.g. folder tones and uri ring.ogg
            // open tones/ring.ogg; other items stream from their URL.
            final InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : con.getInputStream();
            try {
                final OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    final byte[] buffer = new byte[8192];
                    int read;
                    // Copies in 8 KB chunks until end of stream; the nested finally blocks close
                    // the output, then the input, even when a write fails.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // No empty or partial sound is left in shared storage
            getContentResolver().delete(uri, null, null);
            // The same exception goes on to onHandleIntent, which turns it into the ERROR
            // broadcast.
            throw e;
        }
        return uri;
    }
}
