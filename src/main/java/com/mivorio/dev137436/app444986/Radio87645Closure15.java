package com.mivorio.dev137436.app444986;

final class Radio87645Closure15 implements ResolveListener.PlaylistCallback
{
  final Radio87645 radio;
  final AudioItem item;
  
  Radio87645Closure15(Radio87645 radio, AudioItem item) {
    this.radio = radio;this.item = item;
  }
  
  @Override
  public final void onPlaylistLoaded(Playlist2 playlist) {
    Radio87645.access$2900(radio, item, playlist);
  }
  
  @Override
  public final void onError(String text, int reason) {
    switch (reason) {
    case -3: 
    case -1: 
      radio.lastBadHtml = text;
      break;
    default:
      break;
    }
  }
}
