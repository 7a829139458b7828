/*
 * These Robolectric tests drive screen sharing end to end. The bridge launches a consent activity,
 * the test returns a result to MainActivity, and the service that MainActivity then starts is
 * built and run. The test reads what reached the page from the last JavaScript evaluated in the
 * WebView. ProjectionBinder().consentResult() provides the result data for an accepted consent.
 */
package com.welvitor.meeting

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.display.VirtualDisplay
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenShareTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = activity.findViewById<WebView>(R.id.webview)
    private val bridge = shadowOf(web).getJavascriptInterface("HHAndroid") as MainActivity.Bridge
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val lastJs get() = shadowOf(web).lastEvaluatedJavascript
    private val onStop = "window.HHScreen && window.HHScreen.onStop()"

    /**
     * startScreenShare starts an activity for result, and the test answers it with the given code
     * and data as if the user had responded.
     */
    private fun consent(result: Int, data: Intent?) {
        bridge.startScreenShare()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, data)
    }

    /**
     * Takes the next service intent the activity started and checks that it is the START action
     * before running create and onStartCommand.
     */
    private fun runService() = Robolectric.buildService(ScreenCaptureService::class.java, app.nextStartedService).also {
        assertEquals("com.welvitor.meeting.START_SCREEN", it.intent.action)
        it.create().startCommand(0, 1)
    }

    @Test
    fun sharedScreenReachesThePageAsJpegFramesUnlessCancelled() {
        consent(Activity.RESULT_OK, ProjectionBinder().consentResult())
        val service = runService().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals("window.HHScreen && window.HHScreen.onStart()", lastJs)

        // The VirtualDisplay is private, so reflection reads it to reach the surface the service
        // captures.
        val display = ScreenCaptureService::class.java.getDeclaredField("display").apply { isAccessible = true }
        val surface = (display.get(service) as VirtualDisplay).surface
        // Drawing blue and idling the main looper lets the reader's listener encode a frame. The
        // Base64 is pulled out of onFrame('…'), decoded, and pixel (5,5) must be blue within JPEG
        // tolerance.
        surface.lockHardwareCanvas().let { it.drawColor(Color.BLUE); surface.unlockCanvasAndPost(it) }
        shadowOf(Looper.getMainLooper()).idle()
        val jpeg = Base64.decode(Regex("onFrame\\('(.+)'\\)").find(lastJs)!!.groupValues[1], Base64.DEFAULT)
        val pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).getPixel(5, 5)
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50 && Color.green(pixel) < 50)
        assertTrue(bridge.screenStats().startsWith("running=true frames=1 "))

        // Cancelling a second consent stops the running share, so the page gets onStop and the
        // user sees a toast.
        consent(Activity.RESULT_CANCELED, null)
        assertEquals(onStop, lastJs)
        assertEquals("你取消了屏幕共享", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stopScreenShareOrAMissingProjectionStopsTheCapture() {
        consent(Activity.RESULT_OK, ProjectionBinder().consentResult())
        val controller = runService()
        val stopAction = shadowOf(controller.get()).lastForegroundNotification.actions[0].actionIntent
        assertEquals("com.welvitor.meeting.STOP_SCREEN", shadowOf(stopAction).savedIntent.action)
        // The stop intent is fed to the same controller with start id 2, so the running instance
        // handles it.
        bridge.stopScreenShare()
        controller.withIntent(app.nextStartedService).startCommand(0, 2)
        assertEquals(onStop, lastJs)
        assertFalse(ScreenCaptureService.isRunning)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)

        // RESULT_OK with empty data yields no projection, so the service fails: the toast equals
        // lastError, the page still gets onStop, and the service stops itself.
        consent(Activity.RESULT_OK, Intent())
        val failed = runService().get()
        assertEquals(ScreenCaptureService.lastError, ShadowToast.getTextOfLatestToast())
        assertEquals(onStop, lastJs)
        assertTrue(shadowOf(failed).isStoppedBySelf)
    }
}
