package com.elvaria.Jannifer.Lopez;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio316150	outer;
	final AudioItem		item;

	TrackInfoCallback(Audio316150 toOuter, AudioItem toItem)
	{
		outer = toOuter;
		item = toItem;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo)
	{
		// Display the track info...
		outer.removeDialog(3);
		outer.onProgressDialogRemoved();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Empty strings, not null, when no track info is available, so the dialog fields are
			// always set.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.onTrackInfoChanged();
		// Marked as showing before prepareTrackInfoDialog runs.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
