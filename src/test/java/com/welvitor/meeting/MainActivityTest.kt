package com.welvitor.meeting

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The built-in page is served from the app's assets host; the tests expect it whenever no
     * server has been saved.
     */
    private val page = "https://appassets.androidplatform.net/assets/web/index.html"
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("", 0)

    /**
     * setup() runs create, start and resume, so the first load and any server dialog have already
     * happened when the test gets the activity.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val MainActivity.web get() = findViewById<WebView>(R.id.webview)
    private val MainActivity.loaded get() = shadowOf(web).lastLoadedUrl
    /**
     * The bridge is fetched by its JavaScript name and cast, so tests call its methods directly
     * rather than through page script.
     */
    private val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("HHAndroid") as MainActivity.Bridge

    /**
     * The request is a main-frame GET made with a user gesture and no headers; only the URL
     * varies.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Fills the most recent dialog's EditText and clicks its visible positive button, then idles
     * the main looper so work posted by the click finishes before the test asserts.
     */
    private fun enterServer(address: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(address)
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, ok.visibility)
        ok.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun saveServer(url: String) = prefs.edit().putString("server_url", url).commit()
    private fun link(room: String) = Intent(Intent.ACTION_VIEW, Uri.parse("welvitor://join?room=$room"))

    @Test
    fun startsOnBuiltInPageWithServerDialogUntilAServerIsSaved() {
        assertEquals(page, launch().get().loaded)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        saveServer("https://meet.test")
        assertEquals("https://meet.test/", launch().get().loaded)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun backGoesBackInThePageBeforeClosing() {
        val activity = launch().get()
        shadowOf(activity.web).pushEntryToHistory(page)
        shadowOf(activity.web).pushEntryToHistory("$page?room=R2")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun serverDialogSavesTheAddress() {
        val activity = launch(link("R")).get()
        enterServer("")
        assertEquals("地址不能为空", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("server_url", null))

        enterServer("127.0.0.1:8877")
        assertEquals("http://127.0.0.1:8877", prefs.getString("server_url", null))
        assertEquals("$page?room=R", activity.loaded)

        activity.findViewById<View>(R.id.btn_change_server).performClick()
        enterServer("https://meet.test/")
        assertEquals("https://meet.test/?room=R", activity.loaded)
    }

    @Test
    fun builtInPageGetsTheServerAndOtherAssetsComeFromTheAssets() {
        // The built-in page's HTML gets a config script, holding the saved server and
        // android:true, inserted right after <head>.
        saveServer("http://127.0.0.1:8877")
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // The !! asserts that the request was intercepted; a null response would mean the WebView
        // loads the URL itself.
        val html = client.shouldInterceptRequest(activity.web, request(page))!!.data.reader().readText()
        assertTrue(html.contains("<head>\n    <script>window.HH_CONFIG={server:'http://127.0.0.1:8877',android:true};</script>"))

        // the same file, spelt otherwise, comes from the asset loader as it is
        val raw = client.shouldInterceptRequest(activity.web, request(page.replace("index", "%69ndex")))!!
        // The percent-encoded spelling is not matched as the built-in page, so the asset loader
        // serves the file byte for byte with no injection.
        assertEquals(activity.assets.open("web/index.html").reader().readText(), raw.data.reader().readText())
    }

    @Test
    fun loadErrorShowsTheErrorViewWithRetryAndChangeServer() {
        saveServer("https://meet.test")
        val activity = launch().get()
        val error = object : WebResourceError() {
            // The fake error carries a host-lookup code and the description that the error text is
            // expected to end with.
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(activity.web).webViewClient.onReceivedError(activity.web, request("https://meet.test/"), error)
        val errorView = activity.findViewById<View>(R.id.error_view)
        assertEquals(View.VISIBLE, errorView.visibility)
        val text = activity.findViewById<TextView>(R.id.error_text).text
        // The expected text is a fixed heading, then the server with no trailing slash, then a
        // blank line, then the WebView's description.
        assertEquals("连不上会议服务器\nhttps://meet.test\n\nnet::ERR_NAME_NOT_RESOLVED", text.toString())

        // Loading about:blank first makes sure the retry itself is what loads the server URL
        // again.
        activity.web.loadUrl("about:blank")
        activity.findViewById<View>(R.id.btn_retry).performClick()
        assertEquals(View.GONE, errorView.visibility)
        assertEquals("https://meet.test/", activity.loaded)

        activity.findViewById<View>(R.id.btn_change_server).performClick()
        // With a server saved, launch shows no dialog, so exactly 1 shown dialog means the button
        // opened it.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun linksOpenTheirRoomInTheAppAndOtherSitesOutside() {
        saveServer("https://meet.test")
        launch(link("R1"))
        val controller = launch()
        val activity = controller.get()
        // A plain second launch still opens room R1, so the room from the earlier link carries
        // over. newIntent with R2 then reloads into that room.
        assertEquals("https://meet.test/?room=R1", activity.loaded)
        controller.newIntent(link("R2"))
        assertEquals("https://meet.test/?room=R2", activity.loaded)

        val client = shadowOf(activity.web).webViewClient
        fun staysInPage(url: String) = !client.shouldOverrideUrlLoading(activity.web, request(url))
        assertTrue(staysInPage("https://meet.test/lobby") && staysInPage("$page?room=A"))
        assertFalse(staysInPage("welvitor://join?room=R3"))
        assertEquals("https://meet.test/?room=R3", activity.loaded)
        assertFalse(staysInPage("https://elsewhere.test/doc"))
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://elsewhere.test/doc", opened.action to opened.dataString)
    }

    @Test
    fun pageGetsCameraAndMicrophoneOnly() {
        val activity = launch().get()
        var answer = ""
        // The fake request records the app's answer in answer instead of touching a real page.
        fun ask(vararg resources: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(page)
            override fun getResources() = arrayOf(*resources)
            override fun grant(resources: Array<String>) { answer = "grant " + resources.toList() }
            override fun deny() { answer = "deny" }
        }
        val camera = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val microphone = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val midi = PermissionRequest.RESOURCE_MIDI_SYSEX
        shadowOf(activity.web).webChromeClient.onPermissionRequest(ask(camera, microphone, midi))
        // MIDI is filtered out of a mixed request. The bridge reports the granted list joined by
        // commas with no spaces, and a request holding only MIDI is denied as a whole.
        assertEquals("grant [$camera, $microphone]", answer)
        assertEquals("granted: $camera,$microphone", activity.bridge.lastPermission())
        shadowOf(activity.web).webChromeClient.onPermissionRequest(ask(midi))
        assertEquals("deny", answer)
    }

    @Test
    fun asksForRuntimePermissionsAndSaysWhenCameraIsDenied() {
        val activity = launch().get()
        val asked = shadowOf(activity).lastRequestedPermission
        val wanted = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // The launch asks for camera, microphone and notifications in that order; denying the
        // camera alone is enough to trigger the toast.
        assertEquals(wanted, asked.requestedPermissions.toList())
        val results = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未授权摄像头/麦克风"))
    }

    @Test
    fun bridgeServesThePage() {
        val activity = launch().get()
        val bridge = activity.bridge
        bridge.setServerUrl("https://meet.test/")
        // setServerUrl drops the trailing slash. With no capture running, screenStats reports
        // running=false and lastPermission is "none". reload loads the server with the slash
        // restored, and exitApp finishes the activity.
        assertEquals("https://meet.test", bridge.getServerUrl())
        bridge.saveLastRoom("R9")
        assertEquals("R9", prefs.getString("last_room", null))
        assertEquals("1.1.1", bridge.version())
        assertTrue(bridge.screenStats().startsWith("running=false frames="))
        assertEquals("none", bridge.lastPermission())
        bridge.reload()
        assertEquals("https://meet.test/", activity.loaded)
        bridge.toast("你好")
        assertEquals("你好", ShadowToast.getTextOfLatestToast())
        bridge.exitApp()
        assertTrue(activity.isFinishing)
    }
}
