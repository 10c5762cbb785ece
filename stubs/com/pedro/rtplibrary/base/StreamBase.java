/*
 * Stand-in for what the RTMP library's camera and screen streams share (com.pedro.rtplibrary, not
 * served). Camera, screen capture and encoders are devices and stay plain; the connection does real
 * work at its plainest: a TCP connection to the url's host and port (1935 when none).
 */
package com.pedro.rtplibrary.base;

import com.pedro.rtplibrary.util.RecordController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import net.ossrs.rtmp.ConnectCheckerRtmp;

public abstract class StreamBase {
    private final ConnectCheckerRtmp connectChecker;
    private final RecordController recordController = new RecordController();
    private volatile boolean streaming;
    private volatile Socket socket;
    private boolean audioMuted;

    protected StreamBase(ConnectCheckerRtmp connectChecker) {
        this.connectChecker = connectChecker;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        // Always true: no microphone here, while the library reports whether audio could be
        // prepared.
        return true;
    }

    /** Connects on a thread of its own; a failure leaves the stream on until stopStream, as with the library. */
    public void startStream(String url) {
        streaming = true;
        Socket s = new Socket();
        socket = s;
        new Thread(() -> connect(s, url), "rtmp-connect").start();
    }

    private void connect(Socket s, String url) {
        String host;
        int port;
        try {
            URI uri = new URI(url);
            host = uri.getHost();
            port = uri.getPort() == -1 ? 1935 : uri.getPort();
        } catch (Exception e) {
            host = null;
            port = 0;
        }
        if (host == null) {
            connectChecker.onConnectionFailedRtmp("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
            return;
        }
        try {
            s.connect(new InetSocketAddress(host, port), 5000);
            // Success on TCP alone; the library reports it only after the RTMP handshake.
            connectChecker.onConnectionSuccessRtmp();
        } catch (IOException e) {
            // a stream stopped while connecting closed this socket: nothing to report
            if (socket == s) connectChecker.onConnectionFailedRtmp("Connection failed: " + e.getMessage());
        }
    }

    public void stopStream() {
        if (!streaming) return;
        streaming = false;
        Socket s = socket;
        socket = null;
        try {
            s.close();
        } catch (IOException ignored) {
        }
        connectChecker.onDisconnectRtmp();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void startRecord(String path, RecordController.Listener listener) throws IOException {
        recordController.startRecord(path, listener);
    }

    public void stopRecord() {
        recordController.stopRecord();
    }

    public boolean isRecording() {
        return recordController.isRecording();
    }

    public void disableAudio() {
        audioMuted = true;
    }

    public void enableAudio() {
        audioMuted = false;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }
}
