package com.mivorio.dev137436.app444986;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads XSPF playlists: &lt;track&gt; elements of the &lt;trackList&gt; with a &lt;location&gt;
 * and an optional &lt;title&gt;
 */
final class XspfParser extends PlaylistParser
{
    static final List<String> MIME_TYPES = Arrays.asList("application/xspf+xml");

    XspfParser()
    {
        super(MIME_TYPES, true);
    }

    @Override
    boolean parseBody(String body, Entries entries)
    {
        // Whitespace or '>' must follow the name, so <playlists> does not count. A body without
        // the tag is refused with false.
        if (!Pattern.compile("<playlist[\\s>]").matcher(body).find()) return false;

        for (String track : xmlBlocks(body, "track")) {
            entries.add(xmlText(track, "location"), xmlText(track, "title"));
        }

        return true;
    }
}
