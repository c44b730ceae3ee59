/*
 * Takes tag results for one AudioItem, fills the Radio87644 track-info fields, and then replaces
 * dialog 3 with dialog 2. Title and description always come from the item, never from the tags.
 */
package com.mivorio.dev137436.app444986;

final class Radio87644TrackInfoListener implements TrackInfoTask.Listener
{
    final Radio87644 radio;
    final AudioItem item;

    Radio87644TrackInfoListener(Radio87644 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        this.radio.removeDialog(3);
        this.radio.prepareTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // If any one of the four tags is non-null, artist, album and year are copied as they are,
        // so single values can stay null. Only when all four are null are the three fields
        // blanked.
        if (title != null || album != null || artist != null || year != null) {
            this.radio.trackInfoArtist = artist;
            this.radio.trackInfoAlbum = album;
            this.radio.trackInfoYear = year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Called after every field is set, so the display shows the new values.
        this.radio.displayTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.updateShareIntent();
        this.radio.showDialog(2);
    }
}
