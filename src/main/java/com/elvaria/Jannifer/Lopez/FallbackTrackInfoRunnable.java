package com.elvaria.Jannifer.Lopez;

/**
 * Shows track info from the item alone when no metadata arrived; blanks every field the item
 * cannot supply.
 */
final class FallbackTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio316151 audio;

    FallbackTrackInfoRunnable(Audio316151 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // close the loading dialog
        audio.removeDialog(3);

        audio.clearLastHtml();

        // Dismissed before the fields are set, as the metadata path would otherwise also fire.
        audio.dismissTrackInfoHandler();

        // Fall back on using the information we already have.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.enableShoutcastDescription();
        audio.showingTrackInfo = true;

        // show the track info dialog
        audio.showDialog(2);

    }

}
