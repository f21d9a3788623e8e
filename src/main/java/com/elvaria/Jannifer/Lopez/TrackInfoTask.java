package com.elvaria.Jannifer.Lopez;

import android.os.AsyncTask;

/**
 * A background fetch of track info. Its listener is called once, on the main thread from
 * onPostExecute, and not at all after cancel().
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
