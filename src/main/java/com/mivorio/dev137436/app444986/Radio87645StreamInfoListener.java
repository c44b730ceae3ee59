/*
 * Relays a stream-info task's callbacks to the radio object: metadata is shown for the bound item.
 */
package com.mivorio.dev137436.app444986;

final class Radio87645StreamInfoListener implements StreamInfoTask.Listener
{
  final Radio87645 radio;
  final AudioItem item;
  
  Radio87645StreamInfoListener(Radio87645 radio, AudioItem item) {
    this.radio = radio;this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamMetadata metadata) {
    radio.showTrackInfo(item, metadata);
  }
  
  public final void onError(String text, int reason) {
    // Only reason codes -3 and -1 store the error text on the radio; any other reason is ignored.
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
