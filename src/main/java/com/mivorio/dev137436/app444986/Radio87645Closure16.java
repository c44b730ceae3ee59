package com.mivorio.dev137436.app444986;

final class Radio87645Closure16 implements TrackInfoCallback
{
  final Radio87645 radio;
  final AudioItem item;
  
  Radio87645Closure16(Radio87645 radio, AudioItem item) {
          this.radio = radio; this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    radio.removeDialog(3);
    Radio87645.access$5000(radio);
    radio.trackInfoTitle = item.title;
    if (result != null)
    {
      radio.trackInfoArtist = result.artist;
      radio.trackInfoAlbum = result.album;
      radio.trackInfoYear = result.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio87645.access$4800(radio);
    radio.showingTrackInfo = true;
    Radio87645.access$5200(radio);
    radio.showDialog(2);
  }
}
