package com.elvaria.Jannifer.Lopez;

import android.app.Application;

/** Gives NetworkUtils (and the cache directory) the application Context at process start. */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }
}
