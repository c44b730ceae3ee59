/*
 * Runnable that shows track info for an item that has no tags. It blanks the artist, album, year
 * and shoutcast fields, takes title and description from the item, and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev137436.app444986;

final class Radio87644TrackInfoWithoutTags implements Runnable
{
    final Radio87644 radio;
    final AudioItem item;

    Radio87644TrackInfoWithoutTags(Radio87644 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.prepareTrackInfo();
        this.radio.updateShareIntent();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.displayTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
