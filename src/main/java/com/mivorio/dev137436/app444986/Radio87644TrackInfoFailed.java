/*
 * When run, removes dialog 3 on the Radio87644 activity and shows a long toast saying the track
 * information could not be obtained.
 */
package com.mivorio.dev137436.app444986;

import android.widget.Toast;

final class Radio87644TrackInfoFailed implements Runnable
{
    final Radio87644 radio;
    
    Radio87644TrackInfoFailed(Radio87644 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
