package com.weldatro.anasheedmsharyafasy;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app has one player type, so there is no preference to read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
