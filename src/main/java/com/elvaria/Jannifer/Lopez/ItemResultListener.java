package com.elvaria.Jannifer.Lopez;

final class ItemResultListener implements MetadataFetchTask.Callback
{
	final Audio316150	outer;
	final AudioItem		item;

	ItemResultListener(Audio316150 toOuter, AudioItem toItem)
	{
		outer = toOuter;
		item = toItem;
	}

	@Override
	public final void onResultReceived(ShoutcastInfo si)
	{
		outer.handleShoutcastInfo(item, si);
	}

	@Override
	public final void onErrorReceived(String responseText, int statusCode)
	{
		// Only error codes -3 and -1 store the response body; any other code is ignored.
		if (statusCode == -3 || statusCode == -1)
			outer.lastBadHtml = responseText;
	}
}
