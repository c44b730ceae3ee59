/*
 * Runnable that closes dialog 3 and shows dialog 2 for an item with no tag data: artist, album,
 * year and the shoutcast field are blanked, and title and description come from the item.
 */
package com.mivorio.dev137436.app444986;

final class Radio87645TrackInfoWithoutTags implements Runnable
{
  final Radio87645 radio;
  final AudioItem item;
  
  Radio87645TrackInfoWithoutTags(Radio87645 radio, AudioItem item) {
    this.radio = radio;this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.prepareTrackInfo();
    radio.updateShareIntent();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.displayTrackInfo();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
