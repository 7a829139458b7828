/*
 * Runs screen capture as a foreground service that START_SCREEN and STOP_SCREEN intents drive.
 * start() enters the foreground and builds a MediaProjection from the consent result. It mirrors
 * the screen through a VirtualDisplay into an ImageReader, and the reader's listener calls
 * sendFrame for each image, which pushes a Base64 JPEG to MeetingApp.frameSink. stop() and fail()
 * both end in release(), which frees the display, reader and projection and stops the service. The
 * companion fields report running state, frame count, last size and last error to other classes.
 */
package com.welvitor.meeting

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Base64
import androidx.core.app.NotificationCompat
import java.io.ByteArrayOutputStream

/**
 * 屏幕共享前台服务：用 MediaProjection 把屏幕镜像到 VirtualDisplay → ImageReader，
 * 每帧转成 Base64 JPEG 经 MeetingApp.frameSink 交给页面（window.HHScreen.onFrame）。
 */
class ScreenCaptureService : Service() {

    companion object {
        @Volatile var isRunning = false
        @Volatile var framesSent = 0
        @Volatile var lastSize = ""
        @Volatile var lastError = ""
    }

    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null

    // 系统结束投屏时同样停止
    private val projectionCallback = object : MediaProjection.Callback() {
        // Runs when the projection ends from outside this service; release() unregisters this
        // callback before calling projection.stop(), so that stop does not re-enter here.
        override fun onStop() = stop()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.welvitor.meeting.START_SCREEN" -> start(intent)
            "com.welvitor.meeting.STOP_SCREEN" -> stop()
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // killing it; a null or unknown action does nothing.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        // 先进入前台，再取 MediaProjection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(1, notification())
        }
        try {
            val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // A missing "result_data" extra, or a null projection from the manager, leaves p null,
            // and the elvis branch returns through fail().
            val data = intent.getParcelableExtra<Intent>("result_data")
            val p = data?.let { mgr.getMediaProjection(intent.getIntExtra("result_code", 0), it) }
                ?: return fail("没有获得屏幕共享授权")
            projection = p
            p.registerCallback(projectionCallback, null)
            val m = resources.displayMetrics
            // The reader matches the screen size and holds at most 2 images, so sendFrame must
            // close each acquired image or the reader runs out of buffers.
            val r = ImageReader.newInstance(m.widthPixels, m.heightPixels, PixelFormat.RGBA_8888, 2)
            r.setOnImageAvailableListener({ sendFrame(it) }, null)
            reader = r
            // AUTO_MIRROR copies the default display into the reader's surface at the same width,
            // height and density, so each image has the metrics' size.
            display = p.createVirtualDisplay(
                "screen", m.widthPixels, m.heightPixels, m.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, null
            )
            // These are reset only after everything is built, so a start that throws leaves
            // isRunning false and keeps the old frame count.
            framesSent = 0
            lastError = ""
            isRunning = true
            MeetingApp.startSink?.invoke()
        } catch (e: Exception) {
            fail("屏幕共享失败：${e.message}")
        }
    }

    private fun sendFrame(r: ImageReader) {
        // If no new image is ready, the call returns null and this frame is skipped.
        val image = r.acquireNextImage() ?: return
        try {
            val plane = image.planes[0]
            // 按 rowStride 拷贝后裁到实际宽度
            val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
            padded.copyPixelsFromBuffer(plane.buffer)
            val out = ByteArrayOutputStream()
            // The frame is encoded as JPEG at quality 70 into memory, and the padded bitmap is
            // used only as the source for the crop.
            Bitmap.createBitmap(padded, 0, 0, image.width, image.height).compress(Bitmap.CompressFormat.JPEG, 70, out)
            framesSent++
            lastSize = "${image.width}x${image.height}"
            // NO_WRAP keeps the Base64 text on one line, so it can be embedded in a single
            // JavaScript string.
            MeetingApp.frameSink?.invoke(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
        } catch (e: Exception) {
            // A failure in any one frame ends the whole capture through fail(), not just that
            // frame.
            fail("屏幕共享失败：${e.message}")
        } finally {
            // Closing the image in finally returns its buffer to the reader, even when encoding
            // failed.
            image.close()
        }
    }

    /**
     * stop() reports through stopSink, while fail() reports only through errorSink.
     */
    private fun stop() {
        release()
        MeetingApp.stopSink?.invoke()
    }

    private fun fail(msg: String) {
        lastError = msg
        MeetingApp.errorSink?.invoke(msg)
        release()
    }

    /**
     * Each field is nulled after it is freed, so a second call only clears isRunning again and
     * repeats stopForeground and stopSelf.
     */
    private fun release() {
        display?.release()
        display = null
        reader?.close()
        reader = null
        projection?.run { unregisterCallback(projectionCallback); stop() }
        projection = null
        isRunning = false
        // STOP_FOREGROUND_REMOVE also takes down the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notification(): Notification {
        val channel = "screen"
        // Notification channels exist only from Android O onward; creating a channel again with
        // the same id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(channel, getString(R.string.channel_screen_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // The notification's action sends STOP_SCREEN back into onStartCommand; FLAG_IMMUTABLE
        // means the intent cannot be altered by whoever fires it.
        val stopIntent = PendingIntent.getService(
            this, 0, Intent(this, ScreenCaptureService::class.java).setAction("com.welvitor.meeting.STOP_SCREEN"),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_stat_screen)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .addAction(0, getString(R.string.notif_stop), stopIntent)
            .setOngoing(true)
            .build()
    }
}
