/* Stand-in for the RTMP library's RtmpDisplay (com.pedro.rtplibrary.rtmp, not served): screen capture is a device, plain here; the stream connects for real (StreamBase). */
package com.pedro.rtplibrary.rtmp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pedro.rtplibrary.base.StreamBase;

import net.ossrs.rtmp.ConnectCheckerRtmp;

/** Streams the screen, captured with the user's grant (setIntentResult), to an RTMP server. */
public class RtmpDisplay extends StreamBase {
    private boolean granted;

    public RtmpDisplay(Context context, boolean useOpengl, ConnectCheckerRtmp connectChecker) {
        super(connectChecker);
    }

    /** The result of the screen-capture permission intent. */
    public void setIntentResult(int resultCode, Intent data) {
        granted = resultCode == Activity.RESULT_OK && data != null;
    }

    /** The capture can only be prepared with the user's grant. */
    public boolean prepareVideo() {
        return granted;
    }

    public boolean prepareAudio() {
        return true;
    }
}
