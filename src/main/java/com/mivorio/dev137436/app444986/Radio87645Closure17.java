package com.mivorio.dev137436.app444986;

final class Radio87645Closure17 implements Runnable
{
  final Radio87645 radio;
  final AudioItem item;
  
  Radio87645Closure17(Radio87645 radio, AudioItem item) {
    this.radio = radio;this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio87645.access$5000(radio);
    Radio87645.access$5200(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio87645.access$4800(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
