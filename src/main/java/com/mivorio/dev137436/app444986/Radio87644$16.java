package com.mivorio.dev137436.app444986;

final class Radio87644$16 implements TrackInfoCallback
{
    final Radio87644 radio;
    final AudioItem item;

    Radio87644$16(Radio87644 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        this.radio.removeDialog(3);
        this.radio.prepareTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (track != null) {
            this.radio.trackInfoArtist = track.artist;
            this.radio.trackInfoAlbum = track.album;
            this.radio.trackInfoYear = track.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.displayTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.updateShareIntent();
        this.radio.showDialog(2);
    }
}
