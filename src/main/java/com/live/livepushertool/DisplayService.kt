package com.live.livepushertool

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder

import com.pedro.rtplibrary.rtmp.RtmpDisplay
import com.pedro.rtplibrary.util.RecordController

import net.ossrs.rtmp.ConnectCheckerRtmp

/**
 * Pushes the screen to an RTMP url and records it, for PublisherTool. INSTANCE is this service
 * while it runs; the capture (RtmpDisplay) is made once the user grants it (prepareStreamRtp).
 */
class DisplayService : Service() {
    companion object {
        /**
         * This is set in onCreate and cleared in onDestroy, so it is null whenever the service is
         * not running.
         */
        var INSTANCE: DisplayService? = null
    }

    private var rtmpDisplay: RtmpDisplay? = null
    /**
     * The mic choice is remembered so that a capture built later gets it applied
     * (prepareStreamRtp).
     */
    private var micState = true

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        stopRecord()
        stopStream()
        INSTANCE = null
        super.onDestroy()
    }

    /** Whether the microphone is heard in the stream. */
    fun setMicState(mic: Boolean) {
        micState = mic
        rtmpDisplay?.let { if (mic) it.enableAudio() else it.disableAudio() }
    }

    fun isStreaming(): Boolean = rtmpDisplay?.isStreaming ?: false

    fun isRecording(): Boolean = rtmpDisplay?.isRecording ?: false

    /** The screen-capture permission intent; its result goes to prepareStreamRtp. */
    fun sendIntent(): Intent =
        (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent()

    /**
     * resultCode and data are the result of the screen-capture intent from sendIntent.
     */
    fun prepareStreamRtp(url: String?, resultCode: Int, data: Intent, connectChecker: ConnectCheckerRtmp) {
        // a capture that is streaming or recording keeps going under its grant
        if (isStreaming() || isRecording()) return
        // The foreground service is up before the capture is built from the grant.
        startForeground()
        // When nothing is running, each call replaces the earlier capture with a new one built
        // from this grant.
        rtmpDisplay = RtmpDisplay(this, true, connectChecker).also { it.setIntentResult(resultCode, data) }
        setMicState(micState)
    }

    /** A capture runs in a foreground service of type mediaProjection, started after the grant. */
    @Suppress("DEPRECATION")
    private fun startForeground() {
        // Notification channels only exist from O onward. Creating the same channel again on a
        // later call does not add another one.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("display", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            Notification.Builder(this, channel.id)
        } else {
            Notification.Builder(this)
        }
        val notification = builder.setSmallIcon(R.drawable.music_icon).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The type argument exists from Q onward. The notification id must not be 0.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(1, notification)
        }
    }

    fun startStreamRtp(url: String?) {
        val display = rtmpDisplay ?: return
        // a running recording has the encoders prepared already
        if (!display.isStreaming && (display.isRecording || prepareEncoders(display))) display.startStream(url)
    }

    fun stopStream() {
        rtmpDisplay?.let { if (it.isStreaming) it.stopStream() }
    }

    fun startRecord(path: String, listener: RecordController.Listener) {
        val display = rtmpDisplay ?: return
        // A running stream has the encoders prepared already, so recording reuses them.
        if (!display.isRecording && (display.isStreaming || prepareEncoders(display))) display.startRecord(path, listener)
    }

    fun stopRecord() {
        rtmpDisplay?.let { if (it.isRecording) it.stopRecord() }
    }

    /**
     * Audio is only prepared when video succeeded. On false, neither stream nor recording starts.
     */
    private fun prepareEncoders(display: RtmpDisplay): Boolean = display.prepareVideo() && display.prepareAudio()
}
