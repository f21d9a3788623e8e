package com.elvaria.Jannifer.Lopez;

/**
 * Routes the results of a Shoutcast metadata fetch back to the activity for one track.
 */
final class ShoutcastFetchCallback implements MetadataFetchTask.Callback {

    final AudioItem item;
    final Audio316151 audio;

    ShoutcastFetchCallback(Audio316151 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String shoutcastMetadata, int errorCode)
    {
        // the response is only kept for error codes -3 and -1
        if (errorCode == -3 ||
                errorCode == -1)
        {
            audio.lastBadHtml = shoutcastMetadata;
        }
    }

}
