/*
 * Reports a failure to get track info on the given Audio316151: it removes that object's dialog
 * with id 3 and shows a long toast with the failure message.
 */
package com.elvaria.Jannifer.Lopez;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Audio316151 audio;

    TrackInfoFailureRunnable(Audio316151 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // close the loading dialog
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
