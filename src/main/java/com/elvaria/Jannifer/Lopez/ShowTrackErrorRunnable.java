package com.elvaria.Jannifer.Lopez;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable
{
	final Audio316150 outer;
	ShowTrackErrorRunnable(Audio316150 toOuter)
	{
		outer = toOuter;
	}
	@Override
	public final void run()
	{
		// Only dialog 3 is removed; onProgressDialogRemoved is not called on this path, unlike the
		// success paths.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
