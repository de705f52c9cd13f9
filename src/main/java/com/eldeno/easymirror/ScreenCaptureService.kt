/*
 * Mirrors the screen to WebSocket peers from a foreground service. onStartCommand turns the Intent
 * from MainActivity into a MediaProjection, points a virtual display at an ImageReader, starts a
 * MirrorServer and launches OrientationSync. Frames arrive on captureThread, where they are
 * cropped, JPEG-encoded and broadcast through connection. onDestroy tears all of this down, and a
 * projection stopped from outside stops the service too.
 */
package com.eldeno.easymirror

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log

import app.orientation.OrientationSync

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ScreenCaptureService : Service() {
    /** The last orientation sent to the peers; ORIENTATION_UNKNOWN makes the next poll send it. */
    @Volatile
    var orientation = ORIENTATION_UNKNOWN
    /**
     * Null until onStartCommand and again after onDestroy; sendFrame drops a frame while it is
     * null.
     */
    var connection: MirrorServer? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val captureThread = HandlerThread("ScreenCapture")
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This call comes first because newer Android releases hand out a projection only to a
        // service already in the foreground with the media projection type.
        startInForeground()
        val data = intent?.getParcelableExtra<Intent>(MainActivity.EXTRA_MEDIA_PROJECTION_DATA)
        val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        projection = data?.let { manager.getMediaProjection(Activity.RESULT_OK, it) }
        projection?.let { startCapture(it) } ?: Log.w(TAG, "No media projection: no frames are sent")
        connection = MirrorServer(PORT, this).also { it.start() }
        scope.launch { OrientationSync(this@ScreenCaptureService).run(this) }
        // If the process is killed, the system does not restart the service with a null Intent,
        // which would leave no projection.
        return START_NOT_STICKY
    }

    private fun startInForeground() {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Screen mirroring", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("Mirroring the screen")
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun startCapture(projection: MediaProjection) {
        captureThread.start()
        val handler = Handler(captureThread.looper)
        // API 34 demands the callback before a virtual display is created.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                stopSelf()
            }
        }, handler)
        val metrics = resources.displayMetrics
        // With two buffers the display can fill one while sendFrame reads the other. Each Image
        // must be closed, which use does, or the reader runs out of buffers.
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        // acquireLatestImage drops older queued frames and may return null, and then nothing is
        // sent.
        reader.setOnImageAvailableListener({ it.acquireLatestImage()?.use(::sendFrame) }, handler)
        imageReader = reader
        // The display mirrors the default screen at the same size and density as the reader's
        // buffers, so a frame is one full screen.
        virtualDisplay = projection.createVirtualDisplay(
            "ScreenCapture", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler
        )
    }

    /** Sends one frame to every peer as a JPEG in a binary message. */
    private fun sendFrame(image: Image) {
        val plane = image.planes[0]
        // A row may be padded past the image's width.
        val rowPixels = plane.rowStride / plane.pixelStride
        val padded = Bitmap.createBitmap(rowPixels, image.height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        // Crops off the padding columns, taking 1088 back down to 1080 in that example.
        val bitmap = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
        val jpeg = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg)
        connection?.broadcast(jpeg.toByteArray())
    }

    override fun onDestroy() {
        // Coroutines stop first, and the display is released before the reader whose surface it
        // draws into is closed.
        scope.cancel()
        virtualDisplay?.release()
        imageReader?.close()
        projection?.stop()
        captureThread.quitSafely()
        connection?.stop()
        connection = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        const val PORT = 8887
        const val ORIENTATION_UNKNOWN = -1
        private const val JPEG_QUALITY = 60
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "screen_capture"
        private const val TAG = "ScreenCaptureService"
    }
}
