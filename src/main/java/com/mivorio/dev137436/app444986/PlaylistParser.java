package com.mivorio.dev137436.app444986;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the entries of a playlist body into {@link AudioItem}s
 */
abstract class PlaylistParser
{
    /**
     * The outcome of one parser's attempt at a body.
     */
    static final class ParseResult
    {
        final List<AudioItem> items;

        /**
         * <code>true</code> if the body was this parser's format (or the parser was cancelled),
         * so no other parser needs to try it
         */
        final boolean done;

        ParseResult(List<AudioItem> items, boolean done)
        {
            this.items = items;
            this.done = done;
        }
    }

    /**
     * A shared result with an immutable empty list; it tells the caller to try another parser.
     */
    static final ParseResult NOT_PARSED = new ParseResult(Collections.<AudioItem>emptyList(), false);

    // A scheme ("http:", "file:") or an absolute path
    private static final Pattern ABSOLUTE = Pattern.compile("^(?:[a-zA-Z][a-zA-Z0-9+.-]*:|/)");

    private final List<String> contentTypes;

    private final boolean largeBuffer;

    /**
     * Volatile, so that a cancel from another thread is seen by the parsing thread.
     */
    private volatile boolean cancelled = false;

    PlaylistParser(List<String> contentTypes, boolean largeBuffer)
    {
        this.contentTypes = contentTypes;
        this.largeBuffer = largeBuffer;
    }

    final List<String> getContentTypes()
    {
        return contentTypes;
    }

    final boolean needsLargeBuffer()
    {
        return largeBuffer;
    }

    final void cancel()
    {
        cancelled = true;
    }

    /**
     * Parses the playlist body; the stream is read from its mark and can be reset afterwards
     *
     * @param is       The playlist body
     * @param uri      The playlist's URI, which relative entries are resolved against
     * @param title    The title for entries that have none
     * @param subtitle The subtitle of every entry
     * @param type     The source type of every entry
     * @param charset  The charset of the body
     */
    final ParseResult parse(ByteArrayInputStream is, String uri, String title, String subtitle,
            AudioItem.SourceType type, String charset) throws IOException
    {
        // For a ByteArrayInputStream, available() is everything left, so one read takes the rest
        // of the body. The stream ends up at its end, so the caller must reset it.
        final byte[] bytes = new byte[is.available()];
        is.read(bytes, 0, bytes.length);
        final List<AudioItem> items = new ArrayList<AudioItem>();
        final Entries entries = new Entries(items, uri, title, subtitle, type);
        // A charset name that the platform doesn't know throws UnsupportedEncodingException, which
        // is an IOException.
        if (!parseBody(new String(bytes, charset), entries)) {
            return NOT_PARSED;
        }

        // A cancelled parse still counts as done, so no other parser tries the body, but it yields
        // no items.
        return new ParseResult(cancelled ? Collections.<AudioItem>emptyList() : items, true);
    }

    /**
     * Adds the body's entries
     *
     * @return <code>false</code> if the body is not in this parser's format
     */
    abstract boolean parseBody(String body, Entries entries);

    /**
     * The items of one playlist body
     */
    static final class Entries
    {
        private final List<AudioItem> items;

        private final String uri;

        private final String title;

        private final String subtitle;

        private final AudioItem.SourceType type;

        Entries(List<AudioItem> items, String uri, String title, String subtitle, AudioItem.SourceType type)
        {
            this.items = items;
            this.uri = uri;
            this.title = title;
            this.subtitle = subtitle;
            this.type = type;
        }

        /**
         * Adds an entry, resolving a relative one against the playlist's URI;
         * an entry without a usable location is skipped
         */
        void add(String location, String entryTitle)
        {
            // A null location is treated as empty and skipped.
            location = location != null ? location.trim() : "";
            // Entries with a scheme or a leading slash are kept as they are. A relative entry such
            // as "song.mp3" is resolved against the playlist's URI.
            if (location.length() > 0 && !ABSOLUTE.matcher(location).find()) {
                location = FileUtil.resolvePath(location, uri);
            }
            // This is checked after resolution, so an empty resolved path is skipped too.
            if (location.length() == 0) return;

            final AudioItem.ItemBuilder builder = new AudioItem.ItemBuilder();
            builder.uri = location;
            // An entry title that is blank or missing falls back to the playlist's title.
            builder.title = entryTitle != null && entryTitle.trim().length() > 0 ? entryTitle.trim() : title;
            builder.subtitle = subtitle;
            builder.sourceType = type;
            items.add(builder.build());
        }
    }

    /**
     * @return The blocks between &lt;tag ...&gt; and &lt;/tag&gt;, ignoring case
     */
    static List<String> xmlBlocks(String xml, String tag)
    {
        final List<String> blocks = new ArrayList<String>();
        // The match is lazy, so a block ends at the first closing tag. A tag must be followed by
        // whitespace or '>', so asking for title does not match titles.
        final Matcher m = Pattern.compile("<" + tag + "(?:\\s[^>]*)?>(.*?)</" + tag + "\\s*>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            blocks.add(m.group(1));
        }
        return blocks;
    }

    /**
     * @return The text of the first element, or null
     */
    static String xmlText(String xml, String tag)
    {
        final List<String> blocks = xmlBlocks(xml, tag);
        return blocks.isEmpty() ? null : unescapeXml(blocks.get(0));
    }

    static String unescapeXml(String s)
    {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
