package com.elvaria.Jannifer.Lopez;

/**
 * Fills the track info fields from loaded metadata and shows the info dialog.
 */
final class MetadataLoadedListener implements MetadataListener
{
    final AudioItem item;
    final Audio316151 audio;

    MetadataLoadedListener(Audio316151 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        // close the loading dialog
        audio.removeDialog(3);

        audio.clearLastHtml();

        audio.trackInfoTitle = item.title;

        if (metadata != null)
        {
            // metadata was retrieved correctly, so display it in the dialog
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            // couldn't get the correct metadata, but fill in the dialog anyway
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.enableShoutcastDescription();
        audio.showingTrackInfo = true;

        // The pending handler is dismissed before showing, so a fallback runnable does not reopen
        // the dialog afterwards.
        audio.dismissTrackInfoHandler();
        // show the track info dialog
        audio.showDialog(2);
    }

}
