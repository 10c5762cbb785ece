/* Stand-in for the PLDroidPlayer SDK (com.pili.pldroid.player, not served): a small working replacement over android.media.MediaPlayer, written from its callers here. */
package com.pili.pldroid.player;

public interface PLOnCompletionListener {
    void onCompletion();
}
