/* Stand-in for the RTMP library's ConnectCheckerRtmp (net.ossrs.rtmp, not served): the events of an RTMP connection. */
package net.ossrs.rtmp;

/** What a stream reports about its connection to the RTMP server. */
public interface ConnectCheckerRtmp {
    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onNewBitrateRtmp(long bitrate);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
