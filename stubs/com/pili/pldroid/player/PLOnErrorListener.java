/* Stand-in for the PLDroidPlayer SDK (com.pili.pldroid.player, not served): a small working replacement over android.media.MediaPlayer, written from its callers here. */
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    int ERROR_CODE_UNKNOWN = -1;
    int ERROR_CODE_OPEN_FAILED = -2;
    int ERROR_CODE_IO_ERROR = -3;
    int ERROR_CODE_SEEK_FAILED = -4;

    /** Returns true when the listener has handled the error. */
    boolean onError(int errorCode, Object extraData);
}
