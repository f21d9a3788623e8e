package com.elvaria.Jannifer.Lopez;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast/player preferences. */
public class PodcastPreferences {

    /** The "player_type" preference (an enum name); STREAM when missing or unknown. */
    public static PlayerType getPlayerType(Context ctx) {
        String name = PreferenceManager.getDefaultSharedPreferences(ctx).getString("player_type", null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
