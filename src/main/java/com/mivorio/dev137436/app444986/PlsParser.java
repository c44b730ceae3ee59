/*
 * Parses PLS bodies by scanning every FileN and TitleN line anywhere in the text, pairing them by
 * number, and adding the files in ascending numeric order through Entries.
 */
package com.mivorio.dev137436.app444986;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads PLS playlists: a [playlist] section with FileN and TitleN keys
 */
final class PlsParser extends PlaylistParser
{
    static final List<String> MIME_TYPES = Arrays.asList("audio/x-scpls", "audio/scpls", "application/pls+xml");

    /**
     * Multiline mode anchors each match to one line; the number is capped at nine digits so
     * Integer.valueOf cannot overflow.
     */
    private static final Pattern KEY = Pattern.compile("^(File|Title)(\\d{1,9})\\s*=(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    PlsParser()
    {
        super(MIME_TYPES, false);
    }

    @Override
    boolean parseBody(String body, Entries entries)
    {
        // Only the trimmed body's first ten characters are checked, case-insensitively; without
        // the header the body is left for other parsers.
        if (!body.trim().regionMatches(true, 0, "[playlist]", 0, 10)) return false;

        // Entries in the order of their numbers; a title without a file is dropped
        final Map<Integer, String> files = new TreeMap<Integer, String>();
        final Map<Integer, String> titles = new TreeMap<Integer, String>();
        final Matcher m = KEY.matcher(body);
        while (m.find()) {
            final Map<Integer, String> values = m.group(1).equalsIgnoreCase("File") ? files : titles;
            // A repeated key overwrites the earlier value: File1 followed by FILE1 keeps the later
            // one, and File01 and File1 both map to 1.
            values.put(Integer.valueOf(m.group(2)), m.group(3).trim());
        }

        for (Map.Entry<Integer, String> file : files.entrySet()) {
            // A file without a matching title passes null, so Entries falls back to the playlist's
            // default title.
            entries.add(file.getValue(), titles.get(file.getKey()));
        }

        return true;
    }
}
