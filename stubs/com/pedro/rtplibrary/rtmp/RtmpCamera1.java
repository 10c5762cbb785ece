/* Stand-in for the RTMP library's RtmpCamera1 (com.pedro.rtplibrary.rtmp, not served): the camera is a device, plain here; the stream connects for real (StreamBase). */
package com.pedro.rtplibrary.rtmp;

import android.view.TextureView;

import com.pedro.rtplibrary.base.StreamBase;

import net.ossrs.rtmp.ConnectCheckerRtmp;

/** Streams a camera previewed on a TextureView to an RTMP server. */
public class RtmpCamera1 extends StreamBase {

    public RtmpCamera1(TextureView textureView, ConnectCheckerRtmp connectChecker) {
        super(connectChecker);
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
        // Always true, unlike the library, which reports whether the encoder prepared.
        return true;
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void switchCamera() {
    }
}
