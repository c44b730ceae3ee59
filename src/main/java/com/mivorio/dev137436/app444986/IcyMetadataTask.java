/*
 * Opens the first given URL with an Icy-MetaData request and reads one metadata block from the
 * stream to get the stream title. The station name comes from the icy-name header. The metadata
 * interval comes from the icy-metaint header or, failing that, from a header block read off the
 * start of the body. Then metaInt audio bytes are skipped, a length byte is read and that many
 * 16-byte blocks of metadata follow, which are parsed as key='value' pairs. The work runs in
 * doInBackground, and the listener is called on the UI thread unless the task was cancelled.
 */
package com.mivorio.dev137436.app444986;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An {@link AsyncTask} to load metadata from a network stream
 */
final class IcyMetadataTask extends AsyncTask<String, Void, IcyMetadataTask.Metadata>
{
    /**
     * Cleared by onCancelled, so nothing is delivered once the task is cancelled.
     */
    MetadataListener listener;

    private String url;

    /**
     * Set when fetching starts. metaReadTime is set once the metadata interval is known.
     */
    private long connectTime;

    private long metaReadTime;

    /**
     * Used as both the connect timeout and the read timeout after a cast to int, and also as the
     * time budget for scanning the body for headers.
     */
    private long timeoutMillis;

    /**
     * Set when the response is a playlist, when no metadata interval is found, or when the header
     * scan runs out of time.
     */
    private boolean failed = false;

    public IcyMetadataTask(MetadataListener listener, long timeoutMillis)
    {
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    protected final Metadata doInBackground(String... urls)
    {
        return fetchMetadata(urls);
    }

    /**
     * Only urls[0] is used. The Metadata returned is always non-null. On an IOException or
     * MalformedURLException it holds whatever was filled in before the error.
     */
    private Metadata fetchMetadata(String... urls)
    {
        Metadata result = new Metadata();

        URL url;
        URLConnection con;
        InputStream is = null;

        try {
            this.url = urls[0];
            this.connectTime = System.currentTimeMillis();

            url = new URL(this.url);
            con = url.openConnection();
            con.setConnectTimeout((int) timeoutMillis);
            con.setReadTimeout((int) timeoutMillis);
            // This header asks the server to interleave metadata blocks into the audio stream.
            con.setRequestProperty("Icy-MetaData", "1");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Accept", "*/*");
            con.connect();

            is = new BufferedInputStream(con.getInputStream());

            // Header names are matched ignoring case, as HTTP defines them
            if (con.getHeaderField("icy-name") != null) {
                result.name = con.getHeaderField("icy-name");
            }

            // -1 means no interval has been found. It stays -1 if neither the header nor the body
            // scan provides one.
            int metaInt = -1;
            if (con.getHeaderField("icy-metaint") != null) {
                metaInt = Integer.parseInt(con.getHeaderField("icy-metaint"));
            } else {
                // The list is sized up front to the combined size of the four parsers' MIME type
                // lists.
                List<String> allMimeTypes = new ArrayList<String>(
                        M3uParser.MIME_TYPES.size() + PlsParser.MIME_TYPES.size() +
                                AsxParser.MIME_TYPES.size() + XspfParser.MIME_TYPES.size());
                allMimeTypes.addAll(M3uParser.MIME_TYPES);
                allMimeTypes.addAll(PlsParser.MIME_TYPES);
                allMimeTypes.addAll(AsxParser.MIME_TYPES);
                allMimeTypes.addAll(XspfParser.MIME_TYPES);

                // A playlist is not a stream with metadata
                if (HttpUtil.hasContentType(con, allMimeTypes)) {
                    this.failed = true;
                    return result;
                }

                // Look for the metadata interval in headers sent within the stream body
                HeaderBuffer headerBuffer = new HeaderBuffer(4096);

                int count = 0;
                long headerScanStart = System.currentTimeMillis();
                int read;

                // Bytes are read one at a time as chars until a blank line ends the header block,
                // or the stream ends.
                while ((read = is.read()) != -1) {
                    headerBuffer.append((char) read);
                    if (headerBuffer.endsWith("\r\n\r\n")) {
                        break;
                    }

                    if (isCancelled()) {
                        return result;
                    }

                    // Roughly every 32768 bytes the elapsed time is checked. A negative value,
                    // from the clock moving backwards, also ends the scan as a failure.
                    if (count++ > 32768) {
                        count = 0;
                        long timeElapsed = System.currentTimeMillis() - headerScanStart;
                        if (timeElapsed < 0 || timeElapsed >= timeoutMillis) {
                            this.failed = true;
                            return result;
                        }
                    }
                }

                // For example, "\r\nicy-metaint: 16000\r\n" gives 16000. The match needs the line
                // break before the name.
                Matcher m = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n")
                        .matcher(headerBuffer.toString());
                if (m.find()) {
                    metaInt = Integer.parseInt(m.group(2).trim());
                }
            }

            if (metaInt == -1) {
                this.failed = true;
                return result;
            }

            this.metaReadTime = System.currentTimeMillis();

            // offset counts bytes read since the start of the audio. metaLength starts at 4080,
            // which is 255 × 16 and the most one length byte can give, until the real length byte
            // arrives.
            int offset = 0;
            int metaLength = 4080;
            ByteArrayOutputStream metaData = new ByteArrayOutputStream(metaLength);
            int read;

            while ((read = is.read()) != -1) {
                offset++;

                // The byte after metaInt bytes of audio gives the metadata length in 16-byte blocks
                if (offset == metaInt + 1) {
                    // With metaInt 16000, the byte at offset 16001 is the length. A value of 2
                    // gives 32 bytes at offsets 16002 to 16033.
                    metaLength = read * 16;
                }

                if (offset > metaInt + 1 && offset <= metaInt + 1 + metaLength) {
                    // Zero bytes are padding at the end of the block and are dropped.
                    if (read != 0) {
                        metaData.write(read);
                    }
                }

                // In the example this stops right after offset 16033 is stored. A length byte of 0
                // stops at 16001 with no metadata.
                if (offset > metaInt + metaLength) {
                    break;
                }

                if (isCancelled()) {
                    break;
                }
            }

            // The metadata is decoded as UTF-8. A block with no StreamTitle key leaves title as
            // the empty default.
            Map<String, String> meta = parseMetadata(metaData.toString("UTF-8"));
            if (meta.containsKey("StreamTitle")) {
                result.title = meta.get("StreamTitle");
                result.title = result.title.trim();
            }
        } catch (MalformedURLException e) {
            // Return what was read so far
        } catch (IOException e) {
            // Return what was read so far
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Splits the metadata on ';' and keeps each part that is wholly letters='value'. For example,
     * "StreamTitle='A - B';StreamUrl='';" gives StreamTitle "A - B" and StreamUrl "". A repeated
     * key keeps its last value.
     */
    private static Map<String, String> parseMetadata(String metadata)
    {
        Map<String, String> result = new HashMap<String, String>();
        String[] metadataArray = metadata.split(";");
        Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'(.*)\\'$");

        for (int i = 0; i < metadataArray.length; i++) {
            Matcher m = p.matcher(metadataArray[i]);
            if (m.find()) {
                result.put(m.group(1), m.group(2));
            }
        }

        return result;
    }

    public final String getUrl()
    {
        // Returns "" before doInBackground sets the URL.
        return this.url != null ? this.url : "";
    }

    @Override
    protected final void onCancelled()
    {
        // The URL is reset to "", so getUrl returns "" after a cancel.
        this.listener = null;
        this.url = "";
        this.metaReadTime = 0;
    }

    @Override
    protected final void onPostExecute(Metadata result)
    {
        // isCancelled is checked as well, since a listener may still be set if the cancel happens
        // late.
        if (isCancelled() || this.listener == null) return;

        if (result != null) {
            this.listener.onMetadata(result.title, result.name);
        } else {
            // Reports empty strings rather than null for a missing result.
            this.listener.onMetadata("", "");
        }
    }

    /**
     * Both fields default to "" and are only overwritten with non-null values, so the listener
     * never receives null from a fetched result.
     */
    static final class Metadata
    {
        String title = "";

        String name = "";
    }

    public interface MetadataListener
    {
        void onMetadata(String title, String name);
    }
}
