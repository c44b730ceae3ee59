package com.mivorio.dev137436.app444986;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's state from the status line its SHOUTcast server gives at /7.html
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamMetadata>
{
    interface Listener
    {
        /**
         * @param metadata The stream's state, or {@link StreamMetadata#empty()} if the status page failed
         */
        void onStreamInfo(StreamMetadata metadata);
    }

    private final Listener listener;

    StreamInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris)
    {
        try {
            // The server gives the status page to browsers only
            final HttpURLConnection http = HttpUtil.open(new URL(new URL(uris[0]), "/7.html").toString(),
                    "text/html", "Mozilla/5.0", 10000, 10000);
            // No connection is treated like a failed read: the listener gets the empty state.
            if (http == null) return StreamMetadata.empty();
            try {
                final byte[] page = FileUtil.readBytes(http.getInputStream(), 4096);
                return StreamMetadata.parse(new String(page, HttpUtil.getCharset(http, "ISO-8859-1")));
            } finally {
                http.disconnect();
            }
        } catch (IOException e) {
            // Failures never reach the listener as errors; it always gets a metadata object.
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        listener.onStreamInfo(metadata);
    }
}
