/*
 * Feeds playlist bodies in M3U, PLS, ASX and XSPF form to the four parsers through one parse
 * helper. That helper fixes the base URI, the fallback title, the description, the source type and
 * the charset. Items are compared as "uri|title" strings. Covered are format parsing, resolving
 * relative entries against BASE, the title fallback for untitled entries, skipping malformed
 * entries, and the done flag. An HTML page yields no items and done false from every parser, while
 * an empty but recognised PLS reports done.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest
{
    private static final String BASE = "http://127.0.0.1/radio/list";

    private static PlaylistParser.ParseResult parse(PlaylistParser parser, String body) throws Exception
    {
        // "Station" becomes the title of any entry without one, and "About" becomes each item's
        // description.
        return parser.parse(new ByteArrayInputStream(body.getBytes("UTF-8")), BASE, "Station", "About",
                AudioItem.SourceType.SHOUTCAST_PLAYLIST, "UTF-8");
    }

    // "uri|title" of each item
    private static List<String> items(PlaylistParser parser, String body) throws Exception
    {
        final List<String> list = new ArrayList<String>();
        for (AudioItem item : parse(parser, body).items) {
            list.add(item.uri + "|" + item.title);
        }
        return list;
    }

    private static List<String> list(String... s)
    {
        final List<String> list = new ArrayList<String>();
        for (String item : s) list.add(item);
        return list;
    }

    @Test
    public void parsesEachFormatIntoItems() throws Exception
    {
        assertEquals(list("http://a/1|One", "http://a/2|Two"), items(new M3uParser(),
                "#EXTM3U\n#EXTINF:-1,One\nhttp://a/1\n#EXTINF:120,Two\nhttp://a/2\n"));
        assertEquals(list("http://a/1|One", "http://a/2|Two"), items(new PlsParser(),
                "[playlist]\nNumberOfEntries=2\nFile1=http://a/1\nTitle1=One\nFile2=http://a/2\nTitle2=Two\nVersion=2\n"));
        // The &amp; in the attribute comes out as &, and element and attribute names are matched
        // in either case (Entry and entry, HREF and href).
        assertEquals(list("http://a/1?x=1&y=2|One", "http://a/2|Two"), items(new AsxParser(),
                "<ASX version=\"3.0\"><Title>List</Title><Entry><Title>One</Title><Ref HREF=\"http://a/1?x=1&amp;y=2\"/>"
                        + "</Entry><entry><title>Two</title><ref href=\"http://a/2\" /></entry></ASX>"));
        // In the second track, location comes after title, so the order of children within a track
        // does not matter.
        assertEquals(list("http://a/1|One", "http://a/2|Two"), items(new XspfParser(),
                "<?xml version=\"1.0\"?><playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><title>List</title>"
                        + "<trackList><track><location>http://a/1</location><title>One</title></track>"
                        + "<track><title>Two</title><location>http://a/2</location></track></trackList></playlist>"));

        final AudioItem item = parse(new M3uParser(), "http://a/1\n").items.get(0);
        assertEquals("About", item.description);
        assertEquals(AudioItem.SourceType.SHOUTCAST_PLAYLIST, item.sourceType);

        // None of the lines below is a bare URI, so every parser must return no items and done
        // false, which leaves the other parsers free to try.
        final String html = "<!DOCTYPE html>\n<html><body>\n<a href=\"http://a/1\">http://a/1</a>\n</body></html>\n";
        for (PlaylistParser parser : allParsers()) {
            final PlaylistParser.ParseResult result = parse(parser, html);
            assertTrue(result.items.isEmpty());
            assertFalse(result.done);
        }
    }

    private static List<PlaylistParser> allParsers()
    {
        final List<PlaylistParser> parsers = new ArrayList<PlaylistParser>();
        parsers.add(new M3uParser());
        parsers.add(new PlsParser());
        parsers.add(new AsxParser());
        parsers.add(new XspfParser());
        return parsers;
    }

    @Test
    public void resolvesRelativeEntriesAndFallsBackToTheEntryTitle() throws Exception
    {
        // CRLF endings are accepted; the relative line is resolved, while the absolute http and
        // file URIs are kept as written.
        assertEquals(list("http://127.0.0.1/radio/a.mp3|Station", "http://b/c.mp3|Station", "file:///sd/d.mp3|Station"),
                items(new M3uParser(), "a.mp3\r\nhttp://b/c.mp3\r\nfile:///sd/d.mp3\r\n"));
        // The header and key are accepted in different case, and a title made only of spaces falls
        // back to "Station".
        assertEquals(list("http://127.0.0.1/radio/sub/a.ogg|Station"),
                items(new PlsParser(), "[Playlist]\nfile1=sub/a.ogg\nTitle1=  \n"));
        assertEquals(list("http://127.0.0.1/radio/x.mp3|Station"), items(new XspfParser(),
                "<playlist><trackList><track><location>x.mp3</location></track></trackList></playlist>"));
    }

    @Test
    public void skipsMalformedEntries() throws Exception
    {
        // A plain M3U line that is not a URI means the body is not M3U; extended M3U only skips it
        assertEquals(list(), items(new M3uParser(), "http://a/1\n<b>not a uri</b>\n"));
        // The title One is dropped along with its bad line, the EXTINF with no comma gives no
        // title, and the URI takes the title of the nearest EXTINF above it, Two.
        assertEquals(list("http://a/2|Two"), items(new M3uParser(),
                "#EXTM3U\n#EXTINF:10,One\n<b>not a uri</b>\n#EXTINF:10\n#EXTINF:10,Two\nhttp://a/2\n"));
        // File with no number, an empty File2 and the non-numeric FileX are all skipped; Title2
        // has no file to attach to, and File3 has no Title3, so it falls back to "Station".
        assertEquals(list("http://a/3|Station"), items(new PlsParser(),
                "[playlist]\nFile=http://a/1\nFile2=\nTitle2=Two\nFileX=http://a/2\nFile3=http://a/3\n"));
        // An entry with no ref is dropped, and a single-quoted href is read like a double-quoted
        // one.
        assertEquals(list("http://a/2|Station"), items(new AsxParser(),
                "<asx><entry><title>One</title></entry><entry><ref href='http://a/2'/></entry></asx>"));
        // A track without a location is dropped, even though it has a title.
        assertEquals(list("http://a/2|Two"), items(new XspfParser(), "<playlist><trackList><track><title>One</title>"
                + "</track><track><location>http://a/2</location><title>Two</title></track></trackList></playlist>"));

        // A recognised playlist without entries stops the other parsers from trying
        assertTrue(parse(new PlsParser(), "[playlist]\nNumberOfEntries=0\n").done);
    }
}
