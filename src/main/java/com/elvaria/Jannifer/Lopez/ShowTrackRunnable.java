package com.elvaria.Jannifer.Lopez;

final class ShowTrackRunnable implements Runnable
{
	final Audio316150	outer;
	final AudioItem		item;
	ShowTrackRunnable(Audio316150 toOuter, AudioItem toItem)
	{
		outer = toOuter;
		item = toItem;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.onProgressDialogRemoved();
		// Here the dialog is prepared before the fields are filled, the opposite order from
		// TrackInfoCallback, so anything it reads from them is from the previous track.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.onTrackInfoChanged();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
