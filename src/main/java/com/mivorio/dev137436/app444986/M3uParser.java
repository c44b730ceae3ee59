package com.mivorio.dev137436.app444986;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/**
 * Reads M3U playlists: one location a line, titles from #EXTINF lines of extended M3U
 */
final class M3uParser extends PlaylistParser
{
    static final List<String> MIME_TYPES = Arrays.asList("audio/x-mpegurl", "audio/mpegurl",
            "application/x-mpegurl", "application/vnd.apple.mpegurl");

    M3uParser()
    {
        super(MIME_TYPES, false);
    }

    /**
     * Without the #EXTM3U header every line must be a location: a body with a line that
     * is not a URI (HTML, PLS, XML) is not M3U. In extended M3U such lines are skipped.
     */
    @Override
    boolean parseBody(String body, Entries entries)
    {
        // Whitespace around line breaks is dropped and blank lines collapse, so lines[0] is the
        // first non-blank line; an empty body gives one empty line.
        final String[] lines = body.trim().split("\\s*[\\r\\n]+\\s*");
        final boolean extended = lines[0].regionMatches(true, 0, "#EXTM3U", 0, 7);
        String entryTitle = null;

        for (String line : lines) {
            if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                final int comma = line.indexOf(',');
                // A title applies only to the next location line; an #EXTINF line without a comma
                // clears it.
                entryTitle = comma != -1 ? line.substring(comma + 1) : null;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                if (isUri(line)) {
                    entries.add(line, entryTitle);
                } else if (!extended) {
                    return false;
                }
                // Every location line uses up the pending title, including one that is skipped.
                entryTitle = null;
            }
        }

        // Only an empty body is rejected here; a plain body of comment lines counts as M3U.
        return extended || lines[0].length() > 0;
    }

    private static boolean isUri(String line)
    {
        try {
            // Spaces are encoded so that a location with spaces still parses as a URI.
            new URI(line.replace(" ", "%20"));
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
