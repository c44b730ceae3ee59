/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev137436.app444986;

import android.widget.Toast;

final class Radio87645TrackInfoFailed implements Runnable
{
  final Radio87645 radio;
  
  Radio87645TrackInfoFailed(Radio87645 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
