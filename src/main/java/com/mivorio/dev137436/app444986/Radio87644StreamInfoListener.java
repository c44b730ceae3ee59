/*
 * Passes stream-info results for one AudioItem back to the Radio87644 activity. Metadata goes to
 * showStreamInfo. For error reasons -3 and -1 the message is stored in radio.lastBadHtml, and any
 * other reason is ignored.
 */
package com.mivorio.dev137436.app444986;

final class Radio87644StreamInfoListener implements StreamInfoTask.Listener
{
    final Radio87644 radio;
    final AudioItem item;

    Radio87644StreamInfoListener(Radio87644 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
        this.radio.showStreamInfo(this.item, metadata);
    }
    
    public final void onError(String message, int reason) {
        switch (reason) {
            case -3:
            case -1:
                this.radio.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
