/*
 * Receives tag values for one audio item, fills the radio's track-info fields from them, closes
 * dialog 3 and opens dialog 2.
 */
package com.mivorio.dev137436.app444986;

final class Radio87645TrackInfoListener implements TrackInfoTask.Listener
{
  final Radio87645 radio;
  final AudioItem item;
  
  Radio87645TrackInfoListener(Radio87645 radio, AudioItem item) {
          this.radio = radio; this.item = item;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    radio.removeDialog(3);
    radio.prepareTrackInfo();
    // The title always comes from the item, never from the title argument.
    radio.trackInfoTitle = item.title;
    // If any one of the four tags is present, all four values are copied as given, nulls included;
    // only when all are null do the fields become empty strings.
    if (title != null || album != null || artist != null || year != null)
    {
      radio.trackInfoArtist = artist;
      radio.trackInfoAlbum = album;
      radio.trackInfoYear = year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.displayTrackInfo();
    radio.showingTrackInfo = true;
    radio.updateShareIntent();
    radio.showDialog(2);
  }
}
