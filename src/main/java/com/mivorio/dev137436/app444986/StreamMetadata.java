package com.mivorio.dev137436.app444986;

/**
 * A live stream's state, as a SHOUTcast server's status page gives it
 */
final class StreamMetadata
{
    /**
     * One instance for every failed parse: all counts 0 and an empty song.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;

    /**
     * 1 if the source is connected and the stream is on the air, else 0
     */
    int online;

    int peakListeners;

    int maxListeners;

    int uniqueListeners;

    int bitrate;

    private String currentSong = "";

    static StreamMetadata empty()
    {
        return EMPTY;
    }

    /**
     * Reads the status line of /7.html: current listeners, status, peak, max, unique listeners,
     * bitrate and song title, comma-separated within the page's body
     *
     * @return The metadata, or {@link #empty()} if the page is not a status line
     */
    static StreamMetadata parse(String page)
    {
        // Tags are stripped first. The limit of 7 keeps commas in the song title:
        // "12,1,40,100,9,128,A, B" gives the song "A, B".
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a status line.
        if (fields.length < 7) return EMPTY;

        final StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.currentSong = fields[6].trim();
        return metadata;
    }

    String getCurrentSong()
    {
        return currentSong;
    }
}
