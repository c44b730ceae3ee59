/*
 * Holds an ordered list of audio items together with the playback position and the sequential,
 * shuffle or random ordering rules, and offers three ways to obtain one. PlaylistBuilder turns
 * four parallel string arrays, taken from resources or from callers, into items. On the way it
 * fetches remote entries over HTTP and expands playlist documents through a chain of parsers;
 * create() then copies the result into a Playlist. PlaylistFileBuilder reads and writes the same
 * state as a versioned binary file in app-private storage, and build() turns it into a Playlist. A
 * Playlist also travels between components as a Parcelable, and in shuffle mode its currentTrack
 * is a position in a lazily built permutation rather than an item index.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.RandomAccess;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * Mutable playlist state. currentTrack is -1 when nothing is selected. Outside SHUFFLE it is an
 * item index; in SHUFFLE it is a position in sequence, which getCurrentIndex maps back to an item
 * index.
 */
public class Playlist implements Parcelable {

    /**
     * Controls how advance and getCurrentIndex pick items. SEQUENTIAL walks item indices in order,
     * SHUFFLE walks the sequence permutation, and RANDOM draws a new index on each advance when
     * more than two items exist.
     */
    enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE,
        RANDOM
    }

    /**
     * MANUAL makes an automatic advance stay on the current track; an advance with
     * AdvanceMode.MANUAL moves on regardless.
     */
    enum PlaybackMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * ONE_TRACK keeps automatic advances on the current track. ALL_TRACKS wraps from the last item
     * to the first. OFF leaves an automatic advance parked on the last item.
     */
    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Builds the item list from four parallel arrays that must all be non-null and of equal
     * length. Any other input leaves items null, which create() turns into an empty playlist.
     * cancel() can stop a running build from another thread.
     */
    public static final class PlaylistBuilder
    {
        /**
         * Lifecycle of one build: PENDING until a from* method starts, RUNNING during it, then
         * DONE. It becomes CANCELLED if cancel() was called, in which case the build returns early
         * without setting timestamp.
         */
        enum BuildState
        {
            PENDING, RUNNING, CANCELLED, DONE
        }

        /**
         * Buffer size passed to HttpUtil.openStream and FileUtil.readLimitedFile for each entry
         * unless the large size is chosen.
         */
        private static int bufferSize = 64*1024; // 64KB
        private static int largeBufferSize = 2048*1024; // 2MB
        /**
         * User agent values tried in order for one remote entry. Each IOException moves to the
         * next value, and the entry gives up after the last one. The list is unmodifiable and
         * shared by all builders.
         */
        private static final List<String> userAgents;
        static
        {
            final List<String> userAgList = new ArrayList<String>();
            userAgList.add("");
            userAgList.add("Mozilla/5.0 (Windows; U; Windows NT 5.1; de; rv:1.9) Gecko/2008052906 Firefox/3.0"); // Next try WinXP Firefox 3
            userAgList.add(null);
            userAgents = Collections.unmodifiableList(userAgList);
        }

        /**
         * Volatile because cancel() may run on another thread than the from* method, which polls
         * this field between entries and between parsers.
         */
        private volatile BuildState state = BuildState.PENDING;
        private String playlistId;
        String activityClassName;
        String folder;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Copied unchanged into the Playlist by create(), so built playlists start with no track
         * selected.
         */
        private int currentTrack = -1;
        /**
         * Set only when a build finishes without being cancelled.
         */
        private long timestamp;
        private List<AudioItem> items;
        /**
         * Created on the first fromArrays call and then reused. Its order is rearranged for each
         * response so that parsers matching the content type are tried first.
         */
        private List<PlaylistParser> parsers;
        /**
         * Set only by the Context constructor. Every use checks for null, so a builder made with
         * the id and class-name constructor fetches without holding a lock.
         */
        private WifiManager.WifiLock wifiLock;

        public PlaylistBuilder(Context context)
        {
            // Both the playlist id and the activity class name default to the runtime class name
            // of the given context.
            this.playlistId = this.activityClassName = context.getClass().getName();
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The lock is only created here; fromArrays acquires it around each remote request
            // attempt.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-Playlist-Builder");
        }

        /**
         * Creates a builder without a Wi-Fi lock, so network fetches in fromArrays run without
         * one.
         */
        public PlaylistBuilder(String playlistId, String activityClassName)
        {
            this.playlistId = playlistId;
            this.activityClassName = activityClassName;
        }

        /**
         * Builds one item per array entry directly, with no network access or playlist expansion,
         * so playlist URIs stay as single items. Enum.valueOf throws IllegalArgumentException if a
         * source type string is not an AudioItem.SourceType constant name.
         */
        public final PlaylistBuilder fromResources(Context context, int uriRes, int titleRes, int subtitleRes, int sourceTypeRes)
        {
            state = BuildState.RUNNING;
            final Resources res = context.getResources();
            final String[] uris = res.getStringArray(uriRes);
            final String[] titles = res.getStringArray(titleRes);
            final String[] subtitles = res.getStringArray(subtitleRes);
            final String[] sourceTypes = res.getStringArray(sourceTypeRes);
            // Clears any earlier result, so a later call replaces the item list instead of
            // appending to it.
            this.items = null;
            state = BuildState.RUNNING;
            if (uris != null && titles != null && subtitles != null && sourceTypes != null)
            {
                if (uris.length == titles.length && uris.length == subtitles.length && uris.length == sourceTypes.length)
                {
                    items = new ArrayList<AudioItem>(uris.length);
                    for (int i = 0, n = uris.length; i < n; i++)
                    {
                        // On cancellation, items keeps only the entries built so far, and the
                        // timestamp and DONE state below are skipped.
                        if (state == BuildState.CANCELLED)
                            return this;
                        final String uri = uris[i];
                        final AudioItem.SourceType sourceType = AudioItem.SourceType.valueOf(sourceTypes[i]);
                        final AudioItem.ItemBuilder itemBuilder = new AudioItem.ItemBuilder();
                        itemBuilder.uri = uri;
                        itemBuilder.title = titles[i];
                        itemBuilder.subtitle = subtitles[i];
                        itemBuilder.sourceType = sourceType;
                        items.add(itemBuilder.build());
                    }
                }
            }

            // The timestamp takes part in equals and hashCode, so two builds of the same data at
            // different times give unequal playlists.
            timestamp = System.currentTimeMillis();
            state = BuildState.DONE;
            return this;
        }

        /**
         * Resolves each entry in input order. A remote non-file entry is opened over HTTP; if the
         * response content type is a known media type it becomes one item, otherwise it is
         * expanded into whatever items a parser finds. A remote-typed file: entry is read from
         * disk and parsed. Every other entry, and any entry that yields nothing, becomes one item
         * built from its own fields. Expanded items take their entry's place in the order.
         */
        public final PlaylistBuilder fromArrays(String[] uris, String[] titles, String[] subtitles, String[] sourceTypes)
        {
            this.items = null;
            state = BuildState.RUNNING;

            // Parsers are created once per builder and kept, so cancel() reaches the instances a
            // running build is using.
            if (this.parsers == null)
            {
                this.parsers = new ArrayList<PlaylistParser>();
                this.parsers.add(new M3uParser());
                this.parsers.add(new PlsParser());
                this.parsers.add(new AsxParser());
                this.parsers.add(new XspfParser());
            }

            // Response types that mark the URI itself as playable or viewable media. For these no
            // parsing is attempted and the entry is kept as a single item.
            final List<String> contentTypes = new ArrayList<String>();
            contentTypes.add("audio/ogg");
            contentTypes.add("audio/mpeg");
            contentTypes.add("audio/x-mpeg");
            contentTypes.add("audio/mpeg3");
            contentTypes.add("audio/x-mpeg3");
            contentTypes.add("audio/wav");
            contentTypes.add("audio/x-wav");
            contentTypes.add("audio/flac");
            contentTypes.add("audio/basic");
            contentTypes.add("audio/mid");
            contentTypes.add("audio/x-mid");
            contentTypes.add("audio/midi");
            contentTypes.add("audio/x-midi");
            contentTypes.add("audio/mod");
            contentTypes.add("audio/x-mod");
            contentTypes.add("audio/aiff");
            contentTypes.add("audio/x-aiff");
            contentTypes.add("audio/xm");
            contentTypes.add("video/mpeg");
            contentTypes.add("video/x-mpeg");
            contentTypes.add("video/quicktime");
            contentTypes.add("video/avi");
            contentTypes.add("video/ogg");
            contentTypes.add("application/ogg");
            contentTypes.add("application/x-shockwave-flash");
            contentTypes.add("image/jpeg");
            contentTypes.add("image/png");
            contentTypes.add("application/pdf");
            contentTypes.add("application/zip");

            if (uris != null && titles != null && subtitles != null && sourceTypes != null)
            {
                if (uris.length == titles.length && uris.length == subtitles.length && uris.length == sourceTypes.length)
                {
                    items = new ArrayList<AudioItem>(uris.length);
                    // The search is unanchored, so a URI such as /music/list.pls?x=1 also matches;
                    // only these three extensions are recognised.
                    final Pattern playlistPattern = Pattern.compile("\\.(?:m3u|M3U|pls|PLS|asx|ASX)");
                    for (int i = 0, n = uris.length; i < n; i++)
                    {
                        if (state == BuildState.CANCELLED)
                            return this;
                        final String uri = uris[i];
                        AudioItem.SourceType sourceType = AudioItem.SourceType.valueOf(sourceTypes[i]);

                        // Re-map playlists using the extension to their playlist sourceType
                        final boolean isPlaylist = sourceType == AudioItem.SourceType.ASSET || sourceType.isRemote() ? false : playlistPattern.matcher(uri).find();
                        // Only entries that are neither ASSET nor remote get the extension check.
                        // A URI entry naming list.m3u becomes PLAYLIST and a SHOUTCAST_URI entry
                        // becomes SHOUTCAST_PLAYLIST, so all later checks see the remapped type.
                        if (isPlaylist)
                        {
                            if (sourceType == AudioItem.SourceType.URI)
                                sourceType = AudioItem.SourceType.PLAYLIST;
                            else if (sourceType == AudioItem.SourceType.SHOUTCAST_URI)
                                sourceType = AudioItem.SourceType.SHOUTCAST_PLAYLIST;
                        }

                        // Number of items this entry contributed. It stays 0 when fetching or
                        // parsing fails, so the fallback at the end adds the entry as one item.
                        int count = 0;
                        final boolean isRemote = sourceType.isRemote();
                        // Compares the first five characters with file: ignoring case. ASSET
                        // entries and URIs of four characters or fewer never count as files.
                        final boolean isFile = sourceType == AudioItem.SourceType.ASSET ? false : uri != null && uri.length() > 4 && "file:".equalsIgnoreCase(uri.substring(0, 5));
                        if (isRemote && !isFile)
                        {
                            // Index into userAgents for the current attempt. Each IOException
                            // advances it and retries until the list runs out, so an entry gets at
                            // most three attempts.
                            int uaidx = 0;
                            boolean tryAgain = true;
                            while (tryAgain)
                            {
                                // Cleared at the start of every attempt, so only the IOException
                                // handler can request another pass. A null connection, a direct
                                // media hit or a finished parse ends the loop.
                                tryAgain = false;
                                try
                                {
                                    int bufferSize = Playlist.PlaylistBuilder.bufferSize;
                                    final String lcuri = uri.toLowerCase();
                                    // Feed-like URIs get the large buffer before the content type
                                    // is known.
                                    if (lcuri.contains("rss") || lcuri.contains("xml") || lcuri.contains("podcast"))
                                        bufferSize = largeBufferSize;
                                    // With reference counting turned off, a single release() frees
                                    // the lock however often acquire() ran, which matches the
                                    // single release in the finally below.
                                    if (wifiLock != null && !wifiLock.isHeld())
                                    {
                                        wifiLock.setReferenceCounted(false);
                                        try
                                        {
                                            // A failure to acquire is printed and ignored, and the
                                            // request goes ahead without the lock.
                                            wifiLock.acquire();
                                        }
                                        catch (UnsupportedOperationException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    final HttpURLConnection http = HttpUtil.open(uri, "*/*", userAgents.get(uaidx), 10000, 30000);
                                    if (http == null)
                                        continue;
                                    // A direct media response becomes one item with the entry's
                                    // own fields. The continue then leaves the loop because
                                    // tryAgain is false, and the finally still releases the lock.
                                    if (HttpUtil.hasContentType(http, contentTypes))
                                    {
                                        final AudioItem.ItemBuilder itemBuilder = new AudioItem.ItemBuilder();
                                        itemBuilder.uri = uri;
                                        itemBuilder.title = titles[i];
                                        itemBuilder.subtitle = subtitles[i];
                                        itemBuilder.sourceType = sourceType;
                                        items.add(itemBuilder.build());
                                        count = 1;
                                        http.disconnect();
                                        continue;
                                    }
                                    // idx is the next front slot. Example: with [M3u, Pls, Asx,
                                    // Xspf] and a response matching only Asx, Asx at index 2 is
                                    // swapped with index 0, giving [Asx, Pls, M3u, Xspf]. Any
                                    // matching parser that needs a large buffer raises bufferSize
                                    // before the body is read.
                                    int idx = 0;
                                    // Move parsers matching the content type to the front
                                    for (PlaylistParser parser : parsers)
                                    {
                                        if (HttpUtil.hasContentType(http, parser.getContentTypes()))
                                        {
                                            Collections.swap(parsers, parsers.indexOf(parser), idx++);
                                            if (parser.needsLargeBuffer())
                                                bufferSize = largeBufferSize;
                                        }
                                    }
                                    final String charset = HttpUtil.getCharset(http, "UTF-8");
                                    // The body is held as a byte array stream, which is what lets
                                    // reset() rewind it between parsers.
                                    final ByteArrayInputStream is = HttpUtil.openStream(http, bufferSize);
                                    try
                                    {
                                        // Every parser sees the same buffered bytes. The first
                                        // parser that yields items wins; a result marked done ends
                                        // the search even when empty. Otherwise the stream is
                                        // reset so the next parser starts from the same point.
                                        for (PlaylistParser parser : parsers)
                                        {
                                            // Returning here still runs both finally blocks, which
                                            // close the stream and release the Wi-Fi lock.
                                            if (state == BuildState.CANCELLED)
                                                return this;
                                            final PlaylistParser.ParseResult result = parser.parse(is, uri, titles[i], subtitles[i], sourceType, charset);
                                            // Items returned after cancellation are not added to
                                            // the list.
                                            if (state != BuildState.CANCELLED && result.items.size() > 0)
                                            {
                                                count = result.items.size();
                                                items.addAll(result.items);
                                                break;
                                            }
                                            if (result.done)
                                                break;
                                            is.reset();
                                        }
                                    }
                                    finally
                                    {
                                        is.close();
                                    }
                                }
                                catch (MalformedURLException ignored)
                                {
                                }
                                catch (IOException ignored)
                                {
                                    // A failed request or read retries with the next user agent. A
                                    // malformed URL is not retried and falls through to the
                                    // single-item fallback.
                                    tryAgain = ++uaidx < userAgents.size();
                                }
                                finally
                                {
                                    // Released after each attempt, so a retry acquires the lock
                                    // again.
                                    if (wifiLock != null && wifiLock.isHeld())
                                        wifiLock.release();
                                }
                            }
                        }
                        else if (isRemote)
                        {
                            try
                            {
                                final String filename = uri.replaceFirst("file://", "/");
                                if (filename != null && filename.length() > 0)
                                {
                                        // Uses the default buffer size; file entries never get the
                                        // large buffer.
                                        final ByteArrayInputStream is = FileUtil.readLimitedFile(filename, bufferSize);
                                        try
                                        {
                                            for (PlaylistParser parser : parsers)
                                            {
                                                if (state == BuildState.CANCELLED)
                                                    return this;
                                                // Local files are always parsed as UTF-8, with no
                                                // charset detection.
                                                final PlaylistParser.ParseResult result = parser.parse(is, uri, titles[i], subtitles[i], sourceType, "UTF-8");
                                                if (state != BuildState.CANCELLED && result.items.size() > 0)
                                                {
                                                    count = result.items.size();
                                                    items.addAll(result.items);
                                                    break;
                                                }
                                                if (result.done)
                                                    break;
                                                is.reset();
                                            }
                                        }
                                        finally
                                        {
                                            is.close();
                                        }
                                }
                            }
                            catch (FileNotFoundException ignored)
                            {
                            }
                            catch (IOException ignored)
                            {
                            }
                        }

                        // Keeps every entry represented. Local entries, failed fetches and
                        // unparsable playlists each become one item carrying the entry's uri,
                        // title, subtitle and possibly remapped source type.
                        if (count == 0)
                        {
                            final AudioItem.ItemBuilder itemBuilder = new AudioItem.ItemBuilder();
                            itemBuilder.uri = uri;
                            itemBuilder.title = titles[i];
                            itemBuilder.subtitle = subtitles[i];
                            itemBuilder.sourceType = sourceType;
                            items.add(itemBuilder.build());
                        }

                    }
                }
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
            timestamp = System.currentTimeMillis();
            state = BuildState.DONE;
            return this;
        }

        public final boolean isCancelled()
        {
            return state == BuildState.CANCELLED;
        }

        final boolean isPending()
        {
            return state == BuildState.PENDING;
        }

        public final boolean isRunning()
        {
            return state == BuildState.RUNNING;
        }

        /**
         * Marks the build cancelled, which a running from* method notices at its next check, and
         * forwards the cancel to each parser so a parse in progress can stop. A later from* call
         * sets the state back to RUNNING.
         */
        public final void cancel()
        {
            state = BuildState.CANCELLED;
            if (parsers != null)
            {
                for (PlaylistParser parser : parsers)
                    parser.cancel();
            }
        }

        /**
         * Works in any state: a cancelled or unfinished build yields whatever items exist at that
         * moment, copied into a new list.
         */
        public final Playlist create()
        {
            return new Playlist(this);
        }
    }

    /**
     * Loads and saves playlist state as a binary file in app-private storage. writeTo must emit
     * fields in exactly the order readFrom consumes them.
     */
    public static final class PlaylistFileBuilder
    {
        /**
         * load and save set ERROR when an IOException occurs; writeTo does nothing while the state
         * is CANCELLED or ERROR.
         */
        enum LoadState
        {
            PENDING, RUNNING, CANCELLED, ERROR, DONE
        }

        LoadState state = LoadState.PENDING;
        String playlistId;
        String activityClassName;
        String folder;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentTrack = -1;
        long timestamp;
        /**
         * Shuffle permutation saved with the playlist; null when none existed or when it was
         * stored as empty.
         */
        List<Integer> sequence;
        List<AudioItem> items;

        public PlaylistFileBuilder()
        {
        }

        /**
         * Snapshots a playlist for saving, copying the sequence and item lists into new lists so
         * later changes to the playlist's lists do not alter what is written. playerState is not
         * part of the saved state. A null playlist leaves all defaults in place.
         */
        public PlaylistFileBuilder(Playlist playlist)
        {
            if (playlist != null)
            {
                timestamp = playlist.timestamp;
                playlistId = playlist.playlistId;
                activityClassName = playlist.activityClassName;
                folder = playlist.folder;
                playlistMode = playlist.playlistMode;
                playbackMode = playlist.playbackMode;
                repeatMode = playlist.repeatMode;
                currentTrack = playlist.currentTrack;
                if (playlist.sequence != null)
                    sequence = new ArrayList<Integer>(playlist.sequence);
                if (playlist.items != null)
                    items = new ArrayList<AudioItem>(playlist.items);
            }
        }

        /**
         * Reads the layout that writeTo produces: version, timestamp, three UTF strings, three
         * enum names and currentTrack, then a sequence count with its ints, then an item count
         * with its items. A count of -1 means the list is absent. Cancellation is checked between
         * sections and per entry, returning with whatever has been read so far.
         */
        private synchronized void readFrom(DataInputStream in) throws IOException
        {
            if (state == LoadState.CANCELLED)
                return;

            int count, version = in.readInt();
            // The version is checked first, so older layouts are refused before any other field is
            // read.
            if (version < 2)
                throw new IOException("Playlist file version " + version + " is older than 2");

            timestamp = in.readLong();
            playlistId = in.readUTF();
            activityClassName = in.readUTF();
            // writeTo stores a null folder as an empty string, so a loaded folder is never null.
            folder = in.readUTF();

            // Enums are stored by name, so renaming a constant makes files written under the old
            // name unreadable.
            playlistMode = PlaylistMode.valueOf(in.readUTF());
            playbackMode = PlaybackMode.valueOf(in.readUTF());
            repeatMode = RepeatMode.valueOf(in.readUTF());
            currentTrack = in.readInt();

            if (state == LoadState.CANCELLED)
                return;

            count = in.readInt();
            // -1 marks no sequence. writeTo also writes -1 for an empty sequence, so an empty one
            // loads as null.
            if (count == -1)
            {
                sequence = null;
            }
            else
            {
                sequence = new ArrayList<Integer>(count);
                while (count > 0)
                {
                    if (state == LoadState.CANCELLED)
                        return;
                    sequence.add(in.readInt());
                    count--;
                }
            }

            // -1 marks a null item list on the writing side and loads as an immutable empty list.
            count = in.readInt();
            if (count == -1)
            {
                items = Collections.emptyList();
            }
            else
            {
                items = new ArrayList<AudioItem>(count);
                while (count > 0 && state != LoadState.CANCELLED)
                {
                    final AudioItem item = AudioItem.readFrom(in);
                    // Items identical to AudioItem.empty() are dropped, so the loaded list can be
                    // shorter than the stored count.
                    if (item != AudioItem.empty())
                        items.add(item);
                    count--;
                }
            }
        }

        /**
         * Writes format version 2 in the order readFrom expects, storing a null folder as an empty
         * string.
         */
        private synchronized void writeTo(DataOutputStream out) throws IOException
        {
            if (state == LoadState.CANCELLED || state == LoadState.ERROR)
                return;

            boolean hasRemoteItems = false;
            out.writeInt(2);
            out.writeLong(timestamp);
            out.writeUTF(playlistId);
            out.writeUTF(activityClassName);
            out.writeUTF(folder != null ? folder : "");
            out.writeUTF(playlistMode.name());
            out.writeUTF(playbackMode.name());
            out.writeUTF(repeatMode.name());
            out.writeInt(currentTrack);
            // Null and empty sequences are both written as -1.
            if (sequence == null || sequence.size() == 0)
            {
                out.writeInt(-1);
            }
            else
            {
                final int count = sequence.size();
                out.writeInt(count);
                for (int i = 0; i < count; i++)
                    out.writeInt(sequence.get(i));
            }
            if (items != null)
            {
                for (AudioItem item : items)
                {
                    if (item.sourceType.isRemote())
                    {
                        hasRemoteItems = true;
                        break;
                    }
                }
            }
            // Writes the item count followed by each item's own serialization; -1 marks a null
            // list.
            if (items != null)
            {
                out.writeInt(items.size());
                for (AudioItem item : items)
                    item.writeTo(out);
            }
            else
            {
                out.writeInt(-1);
            }
        }

        /**
         * Opens the named file in app-private storage and reads it into this builder, returning
         * the builder for chaining. A missing file or a read failure sets ERROR and is rethrown to
         * the caller.
         */
        public final PlaylistFileBuilder load(Context context, String filename) throws IOException
        {
            state = LoadState.RUNNING;
            DataInputStream dis = null;
            try
            {
                dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                readFrom(dis);
                // A cancel during readFrom is kept rather than overwritten by DONE, so callers can
                // tell a partial load from a complete one.
                state = state == LoadState.CANCELLED ? state : LoadState.DONE;
                return this;
            }
            catch (FileNotFoundException e)
            {
                state = LoadState.ERROR;
                throw e;
            }
            catch (IOException e)
            {
                state = LoadState.ERROR;
                throw e;
            }
            finally
            {
                // Close failures are printed and swallowed, so they do not replace the result or
                // exception of the try block.
                if (dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Writes this builder's state to a private file, replacing any existing one. It declares
         * no checked exceptions yet can still throw IOException through sneakyThrow. Callers that
         * must handle failure have to catch Exception, because the compiler rejects an explicit
         * catch of IOException around this call.
         */
        public final void save(Context context, String filename)
        {
            try
            {
                state = LoadState.RUNNING;
                DataOutputStream dos = null;
                try
                {
                    dos = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
                    writeTo(dos);
                    state = LoadState.DONE;
                }
                catch (IOException e)
                {
                    state = LoadState.ERROR;
                    throw e;
                }
                finally
                {
                    if (dos != null)
                    {
                        try
                        {
                            // Flushing pushes the buffered bytes to the file before it is closed;
                            // an IOException from either call reaches the outer catch.
                            dos.flush();
                            dos.close();
                        }
                        catch (IOException e)
                        {
                            throw e;
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // Rethrown unchecked, as this method declares no exceptions
                throw PlaylistFileBuilder.<RuntimeException>sneakyThrow(e);
            }
        }

        final boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        final boolean isError()
        {
            return state == LoadState.ERROR;
        }

        final boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        final boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        /**
         * The context must be non-null because the Playlist constructor calls into it.
         */
        public final Playlist build(Context context)
        {
            return new Playlist(this, context);
        }

        /**
         * Throws a checked exception without declaring it. The cast to T is erased at runtime, so
         * the original exception object is thrown unchanged, while the call site picks T as
         * RuntimeException and needs no throws clause. The return type only lets callers write
         * throw in front of the call.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }

    /**
     * Build or load time; part of equals, isSameAs and hashCode.
     */
    private long timestamp;
    String playlistId;
    String activityClassName;
    String folder;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    int currentTrack = -1;
    /**
     * Permutation of item indices, used only in SHUFFLE mode. It is rebuilt whenever it is null or
     * its size differs from the item count.
     */
    private List<Integer> sequence;
    List<AudioItem> items;
    /**
     * Carried only through the Parcel; both builders leave it at Stopped. Included in equals and
     * hashCode but not in isSameAs.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Used for shuffles and RANDOM picks. It is not parceled, so a Playlist recreated from a
     * Parcel gets a new one from this initializer.
     */
    Random random = new Random();

    /**
     * The builder's items are copied, so later builder runs do not change this playlist. sequence
     * starts null and is built on first shuffle access.
     */
    private Playlist(PlaylistBuilder builder)
    {
        timestamp = builder.timestamp;
        playlistId = builder.playlistId;
        activityClassName = builder.activityClassName;
        folder = builder.folder;
        playlistMode = builder.playlistMode;
        playbackMode = builder.playbackMode;
        repeatMode = builder.repeatMode;
        currentTrack = builder.currentTrack;
        items = builder.items != null ? new ArrayList<AudioItem>(builder.items) : Collections.<AudioItem>emptyList();
    }

    /**
     * Items are copied, except that a null list or the shared empty list becomes an immutable
     * empty list. A stored sequence is kept only when its length equals the item count, which can
     * fail after readFrom dropped empty items. For example, a 4-entry sequence with 3 items is
     * discarded and later rebuilt.
     */
    private Playlist(PlaylistFileBuilder builder, Context context)
    {
        timestamp = builder.timestamp;
        playlistId = builder.playlistId;
        activityClassName = builder.activityClassName;
        folder = builder.folder;
        playlistMode = builder.playlistMode;
        playbackMode = builder.playbackMode;
        repeatMode = builder.repeatMode;
        currentTrack = builder.currentTrack;

        context.getResources();
        if (builder.items == null || builder.items == Collections.<AudioItem>emptyList())
        {
            items = Collections.emptyList();
        }
        else
        {
            items = new ArrayList<AudioItem>(builder.items);
        }

        if (builder.sequence != null && builder.sequence.size() == items.size())
            sequence = new ArrayList<Integer>(builder.sequence);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and both lists come back as new
     * mutable ArrayLists.
     */
    private Playlist(Parcel in)
    {
        timestamp = in.readLong();
        playlistId = in.readString();
        activityClassName = in.readString();
        folder = in.readString();
        playlistMode = Playlist.PlaylistMode.valueOf(in.readString());
        playbackMode = Playlist.PlaybackMode.valueOf(in.readString());
        repeatMode = Playlist.RepeatMode.valueOf(in.readString());
        currentTrack = in.readInt();
        playerState = AudioService.PlayerState.valueOf(in.readString());
        items = new ArrayList<AudioItem>();
        sequence = new ArrayList<Integer>();
        in.readTypedList(items, AudioItem.CREATOR);
        in.readList(sequence, Integer.class.getClassLoader());
    }

    static void noop()
    {
    }

    // Shuffles, breaking up runs of ascending consecutive indices
    private static void shuffle(List<? extends Number> list, Random rnd)
    {
        // JUnit's Assert throws on failure whatever the JVM assertion setting, so callers must
        // pass a RandomAccess list such as an ArrayList.
        Assert.assertTrue(list instanceof RandomAccess);
        int size = list.size();
        boolean lastWasSwapped = false;
        // Fisher-Yates pass from the end: position i-1 takes a random element from positions 0 to
        // i-1.
        for (int i = size; i > 1; i--)
        {
            Playlist.swap(list, i - 1, rnd.nextInt(i));
            // Tests whether the element fixed at i in the previous step is exactly one more than
            // the one now at i-1; for example, 4 at i-1 and 5 at i form an ascending pair.
            final boolean isSwapped = i < size && list.get(i).equals(list.get(i - 1).intValue() + 1);
            // Two pairs in consecutive steps mean positions i-1, i and i+1 hold a run such as
            // 3,4,5. Swapping i-1 and i turns it into 4,3,5 and resets the flag.
            if (isSwapped && lastWasSwapped)
            {
                Playlist.swap(list, i - 1, i);
                lastWasSwapped = false;
            }
            else
            {
                lastWasSwapped = isSwapped;
            }
        }
    }

    private static <E> void swap(List<E> list, int i, int j)
    {
        // set returns the value it replaced, so the inner call puts the element from i at j and
        // hands back the old element at j, which the outer call stores at i.
        list.set(i, list.set(j, list.get(i)));
    }

    /**
     * Creates or refreshes the shuffle permutation over the current item count.
     */
    private void rebuildSequence()
    {
        final int size = items.size();
        // Three items get a descending rotation from a random start: first 0 gives 0,2,1, first 1
        // gives 1,0,2 and first 2 gives 2,1,0.
        if (size == 3)
        {
            sequence = new ArrayList<Integer>(3);
            if (random == null)
                random = new Random();
            final int first = random.nextInt(3);
            sequence.add(first);
            sequence.add((first + 5) % 3);
            sequence.add((first + 4) % 3);
        }
        else
        {
            // An existing permutation of the right size is reshuffled in place; otherwise the
            // identity order 0 to size-1 is built.
            if (sequence == null || sequence.size() != items.size())
            {
                sequence = new ArrayList<Integer>(size);
                for (int i = 0; i < size; i++)
                    sequence.add(i);
            }
            // Sizes 0 to 2 keep the identity order, so one or two shuffled items play in their
            // original order.
            if (size > 3)
            {
                if (random == null)
                    random = new Random();
                Playlist.shuffle(sequence, random);
            }
        }
    }

    /**
     * Reports whether resource-defined entries contain a remote source type or a playlist
     * extension. Returns true at the first such entry. Returns false when either array is missing
     * or the lengths differ. An unknown source type name makes valueOf throw
     * IllegalArgumentException.
     */
    public static boolean hasPlaylistReferences(Context context, int uriRes, int sourceTypeRes)
    {
        final Resources res = context.getResources();
        final String[] uris = res.getStringArray(uriRes);
        final String[] sourceTypes = res.getStringArray(sourceTypeRes);
        if (uris == null || sourceTypes == null)
            return false;
        if (uris.length != sourceTypes.length)
            return false;
        final Pattern playlistPattern = Pattern.compile("\\.(?:m3u|M3U|pls|PLS|asx|ASX)");
        for (int i = 0, n = uris.length; i < n; i++)
        {
            final AudioItem.SourceType sourceType = AudioItem.SourceType.valueOf(sourceTypes[i]);
            if (sourceType.isRemote())
                return true;
            final String uri = uris[i];
            if (uri != null && playlistPattern.matcher(uri).find())
                return true;
        }
        return false;
    }

    public final int getItemCount()
    {
        // Treats a null item list as empty; isValidIndex relies on this.
        return items != null ? items.size() : 0;
    }

    /**
     * Linear search using AudioItem.equals. Returns the first match, or -1 for no match or null
     * input.
     */
    public final int indexOf(AudioItem item)
    {
        if (items == null || item == null)
            return -1;
        for (int i = 0, n = items.size(); i < n; i++)
        {
            if (item.equals(items.get(i)))
                return i;
        }
        return -1;
    }

    /**
     * Matches the item's uri ignoring case, so ids that differ only in case find the same item.
     */
    public final int indexOfId(String id)
    {
        if (items == null || id == null)
            return -1;
        for (int i = 0, n = items.size(); i < n; i++)
        {
            if (id.equalsIgnoreCase(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * Returns an empty string, never null, for an invalid index or an untitled item.
     */
    public final String getTitle(int index)
    {
        final AudioItem item = getItem(index);
        return item != null && item.title != null ? item.title : "";
    }

    /**
     * Compares ids only; a null id never matches, not even another null id.
     */
    public final boolean hasSameId(Playlist other)
    {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * MANUAL reports both flags true and AUTOMATIC both false. As a result, advance lets a manual
     * step override repeat-one and manual playback, while an automatic step obeys them.
     */
    public enum AdvanceMode
    {
        MANUAL {
            @Override
            final boolean isManual()
            {
                return true;
            }

            @Override
            final boolean isAutomaticOnSkip()
            {
                return true;
            }
        },
        AUTOMATIC {
            @Override
            final boolean isManual()
            {
                return false;
            }

            @Override
            final boolean isAutomaticOnSkip()
            {
                return false;
            }
        };

        abstract boolean isManual();

        abstract boolean isAutomaticOnSkip();
    }

    /**
     * An automatic advance stays on the current track when repeatMode is ONE_TRACK or playbackMode
     * is MANUAL; a manual advance always moves. Example with three items, SEQUENTIAL and
     * currentTrack 2: an automatic advance with repeat OFF stays at 2, with ALL_TRACKS it wraps to
     * 0, and a manual advance also wraps to 0.
     */
    public final void advance(AdvanceMode mode)
    {
        final boolean manual = mode.isManual();
        final boolean skip = mode.isAutomaticOnSkip();
        final boolean forwardOne = manual || repeatMode != RepeatMode.ONE_TRACK;
        final boolean skipOne = skip || playbackMode != PlaybackMode.MANUAL;
        // An empty playlist clears the selection.
        if (items.size() <= 0)
            currentTrack = -1;
        else if (!forwardOne || !skipOne)
        {
            // Stay on the current track
            if (!isValidIndex(currentTrack))
                currentTrack = 0;
        }
        else
        {
            switch (playlistMode)
            {
                default:
                    return;
                // RANDOM draws indices until one differs from the current one; from -1, any index
                // is accepted. With two or fewer items it falls through to the sequential step.
                case RANDOM:
                    if (items.size() > 2)
                    {
                        int nextTrack = currentTrack;
                        do
                        {
                            nextTrack = random.nextInt(items.size());
                        }
                        while (nextTrack == currentTrack);
                        currentTrack = nextTrack;
                        break;
                    }
                case SEQUENTIAL:
                case SHUFFLE:
                    // In SHUFFLE this steps the position in sequence, not the item index;
                    // getCurrentIndex maps the position to an item.
                    currentTrack++;
                    if (currentTrack >= items.size())
                    {
                        if (manual || repeatMode == RepeatMode.ALL_TRACKS)
                            currentTrack = 0;
                        else
                            currentTrack = items.size() - 1;
                    }
                    break;
            }
        }
    }

    public final AudioItem getCurrentItem()
    {
        return getItem(getCurrentIndex());
    }

    public final AudioItem getItem(int index)
    {
        // Returns null, not an exception, for a null list or an out-of-range index.
        return items != null && isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Outside SHUFFLE it returns currentTrack directly. In SHUFFLE it may rebuild sequence first,
     * so a read can change state. Example: sequence [2,0,1] with currentTrack 1 returns item index
     * 0.
     */
    public final int getCurrentIndex()
    {
        if (playlistMode != PlaylistMode.SHUFFLE)
        {
            return currentTrack;
        }
        if (sequence == null || sequence.size() != items.size())
            rebuildSequence();
        if (sequence != null && currentTrack != -1)
            return sequence.get(currentTrack);
        return -1;
    }

    /**
     * Takes an item index and stores what currentTrack means in the current mode. In SHUFFLE that
     * is the item's position in sequence: item 0 with sequence [2,0,1] gives currentTrack 1. An
     * out-of-range index clears the selection to -1.
     */
    public final void setCurrentIndex(int index)
    {
        if (index < 0 || index >= items.size())
            index = -1;
        else if (playlistMode == PlaylistMode.SHUFFLE)
        {
            if (sequence == null || sequence.size() != items.size())
                rebuildSequence();
            if (sequence != null)
                index = sequence.indexOf(index);
            else
                index = -1;
        }
        currentTrack = index;
    }

    /**
     * Steps back one position with wrap-around, ignoring repeat, playback and playlist modes. With
     * no selection it jumps to the last position. In SHUFFLE it steps back through sequence
     * positions.
     */
    public final void previous()
    {
        if (items.size() == 0)
            currentTrack = -1;
        else if (currentTrack == -1)
            currentTrack = items.size() - 1;
        else
        {
            currentTrack--;
            if (currentTrack < 0)
                currentTrack = items.size() - 1;
        }
    }

    public final boolean isValidIndex(int index)
    {
        return index >= 0 && index < getItemCount();
    }

    /**
     * In SHUFFLE this goes through getCurrentIndex, so it may rebuild the sequence.
     */
    public final boolean isCurrent(int index)
    {
        return index == getCurrentIndex();
    }

    /**
     * Same comparison as equals but without playerState, so a playing copy and a stopped copy of
     * one playlist count as the same.
     */
    public final boolean isSameAs(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof Playlist))
            return false;
        final Playlist other = (Playlist) o;
        return ObjectUtil.areEqual(timestamp, other.timestamp) &&
                ObjectUtil.areEqual(playlistId, other.playlistId) &&
                ObjectUtil.areEqual(activityClassName, other.activityClassName) &&
                ObjectUtil.areEqual(folder, other.folder) &&
                ObjectUtil.areEqual(playlistMode, other.playlistMode) &&
                ObjectUtil.areEqual(playbackMode, other.playbackMode) &&
                ObjectUtil.areEqual(repeatMode, other.repeatMode) &&
                ObjectUtil.areEqual(currentTrack, other.currentTrack) &&
                ObjectUtil.areEqual(items, other.items) &&
                ObjectUtil.areEqual(sequence, other.sequence);
    }

    /**
     * Compares every persistent field plus playerState; random is left out.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof Playlist))
            return false;
        final Playlist other = (Playlist) o;
        return ObjectUtil.areEqual(timestamp, other.timestamp) &&
                ObjectUtil.areEqual(playlistId, other.playlistId) &&
                ObjectUtil.areEqual(activityClassName, other.activityClassName) &&
                ObjectUtil.areEqual(folder, other.folder) &&
                ObjectUtil.areEqual(playlistMode, other.playlistMode) &&
                ObjectUtil.areEqual(playbackMode, other.playbackMode) &&
                ObjectUtil.areEqual(repeatMode, other.repeatMode) &&
                ObjectUtil.areEqual(currentTrack, other.currentTrack) &&
                ObjectUtil.areEqual(playerState, other.playerState) &&
                ObjectUtil.areEqual(items, other.items) &&
                ObjectUtil.areEqual(sequence, other.sequence);
    }

    /**
     * Hashes the same fields that equals compares, so equal playlists get equal hashes.
     */
    @Override
    public int hashCode()
    {
        int hash = HashUtil.hash(timestamp);
        hash = HashUtil.combine(hash, playlistId);
        hash = HashUtil.combine(hash, activityClassName);
        hash = HashUtil.combine(hash, folder);
        hash = HashUtil.combine(hash, playlistMode);
        hash = HashUtil.combine(hash, playbackMode);
        hash = HashUtil.combine(hash, repeatMode);
        hash = HashUtil.combine(hash, currentTrack);
        hash = HashUtil.combine(hash, playerState);
        hash = HashUtil.combine(hash, items);
        hash = HashUtil.combine(hash, sequence);
        return hash;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * This field order is the contract for the Parcel constructor; a new field must be added at
     * the same point in both. Enums travel by name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(timestamp);
        dest.writeString(playlistId);
        dest.writeString(activityClassName);
        dest.writeString(folder);
        dest.writeString(playlistMode.name());
        dest.writeString(playbackMode.name());
        dest.writeString(repeatMode.name());
        dest.writeInt(currentTrack);
        dest.writeString(playerState.name());
        dest.writeTypedList(items);
        dest.writeList(sequence);
    }

    /**
     * Lets Android recreate a Playlist from a Parcel, for example after it was put into an Intent
     * or Bundle.
     */
    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator() {
        @Override
        public Playlist createFromParcel(Parcel in)
        {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size)
        {
            return new Playlist[size];
        }
    };

    /**
     * Multi-line text for debugging. It leaves out timestamp and prints null lists as [].
     */
    @Override
    public String toString()
    {
        final String nl = System.getProperty("line.separator");
        final StringBuilder sb = new StringBuilder();
        sb.append("Playlist {").append(nl);
        sb.append(" playlistId:\"").append(this.playlistId).append("\"").append(nl);
        sb.append(" activityClassName:\"").append(this.activityClassName).append("\"").append(nl);
        sb.append(" folder:\"").append(this.folder).append("\"").append(nl);
        sb.append(" playlistMode:").append(this.playlistMode).append(nl);
        sb.append(" playbackMode:").append(this.playbackMode).append(nl);
        sb.append(" repeatMode:").append(this.repeatMode).append(nl);
        sb.append(" playerState:").append(this.playerState).append(nl);
        sb.append(" currentTrack:").append(this.currentTrack).append(nl);
        sb.append(" itemCount:").append(getItemCount()).append(nl);
        sb.append(" items:").append(this.items != null ? this.items.toString() : "[]").append(" sequence:").append(this.sequence != null ? this.sequence.toString() : "[]").append("}");
        return sb.toString();
    }
}
