package com.mivorio.dev137436.app444986;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads ASX playlists: &lt;entry&gt; elements with a &lt;ref href&gt; and an optional &lt;title&gt;.
 * Element names are read ignoring case, as ASX files mix them.
 */
final class AsxParser extends PlaylistParser
{
    static final List<String> MIME_TYPES = Arrays.asList("video/x-ms-asf", "video/x-ms-asx", "audio/x-ms-wax");

    /**
     * Opening and closing quotes are matched separately, and the value cannot hold either one.
     * Example: <REF HREF='a.mp3'/> gives a.mp3.
     */
    private static final Pattern REF = Pattern.compile("<ref\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"']",
            Pattern.CASE_INSENSITIVE);

    AsxParser()
    {
        super(MIME_TYPES, true);
    }

    @Override
    boolean parseBody(String body, Entries entries)
    {
        // Without an <asx tag the body is not ASX; true means ASX even when no entry yields a
        // track.
        if (!Pattern.compile("<asx[\\s>]", Pattern.CASE_INSENSITIVE).matcher(body).find()) return false;

        for (String entry : xmlBlocks(body, "entry")) {
            final Matcher ref = REF.matcher(entry);
            if (ref.find()) {
                // Entries without a ref are skipped, and the href is unescaped before use.
                entries.add(unescapeXml(ref.group(1)), xmlText(entry, "title"));
            }
        }

        return true;
    }
}
