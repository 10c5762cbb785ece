/* Stand-in for the PLDroidPlayer SDK (com.pili.pldroid.player, not served): a small working replacement over android.media.MediaPlayer, written from its callers here. */
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

/** Named integer options handed to the player (kept; this replacement tunes nothing by them). */
public class AVOptions {
    private final Map<String, Integer> options = new HashMap<>();

    public void setInteger(String key, int value) {
        options.put(key, value);
    }
}
