/* Stand-in for the PLDroidPlayer SDK (com.pili.pldroid.player, not served): a small working replacement over android.media.MediaPlayer, written from its callers here. */
package com.pili.pldroid.player;

public interface PLOnPreparedListener {
    /** The media is open and ready to play; preparedTime is how long opening took, in ms. */
    void onPrepared(int preparedTime);
}
