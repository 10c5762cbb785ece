/* Stand-in for the RTMP library's RecordController (com.pedro.rtplibrary.util, not served): the encoders are a device, so the file is created and the statuses reported, but no frames are written. */
package com.pedro.rtplibrary.util;

import java.io.FileOutputStream;
import java.io.IOException;

/** Records a stream to an .mp4 file and reports each status change to its listener. */
public class RecordController {

    public enum Status {
        STARTED, RECORDING, STOPPED
    }

    public interface Listener {
        void onStatusChange(Status status);
    }

    private Status status = Status.STOPPED;
    private Listener listener;
    private FileOutputStream output;

    public void startRecord(String path, Listener listener) throws IOException {
        output = new FileOutputStream(path);
        this.listener = listener;
        setStatus(Status.STARTED);
        // no encoder to wait for a key frame from: recording begins at once
        setStatus(Status.RECORDING);
    }

    public void stopRecord() {
        try {
            if (output != null) output.close();
        } catch (IOException ignored) {
        }
        output = null;
        setStatus(Status.STOPPED);
    }

    public boolean isRecording() {
        return status == Status.RECORDING;
    }

    private void setStatus(Status status) {
        this.status = status;
        if (listener != null) listener.onStatusChange(status);
    }
}
