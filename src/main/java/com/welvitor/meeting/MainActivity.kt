/*
 * Hosts the meeting web UI in a WebView and connects it to Android services. In onCreate it sets
 * up the views and the WebView, asks for runtime permissions, and registers MeetingApp callbacks.
 * These callbacks forward screen-capture frames and start, stop and error events to the page's
 * window.HHScreen object. It then loads a room taken from the launching intent or from
 * preferences, using either the configured https server or the bundled asset page with the server
 * address injected. The page drives sharing through the HHAndroid bridge: the system
 * MediaProjection consent result is passed to ScreenCaptureService, and onDestroy clears the
 * callbacks so they no longer point at this activity.
 */
package com.welvitor.meeting

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.webkit.WebViewAssetLoader

/**
 * 主会议界面：加载 assets 里打包的完整会议 UI，并通过 JS 桥接实现：
 *   - 页面请求安卓端屏幕共享（走 MediaProjection 系统弹窗）
 *   - 停止共享
 *   - 服务器地址配置（https 地址直接加载远程页面）
 */
class MainActivity : AppCompatActivity() {

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var errorView: View
    private lateinit var errorText: TextView

    /**
     * Holds server_url and last_room for loadMeeting, the server dialog, handleIntent and the
     * bridge; lazy because the activity's context is only attached after construction.
     */
    private val prefs by lazy { getSharedPreferences("", MODE_PRIVATE) }
    /**
     * Room of the most recent load; retry and reload call loadMeeting without a room, which keeps
     * this value.
     */
    private var lastRoom = ""

    // 本地资源入口：经 WebViewAssetLoader 以 https 域名访问 assets
    private val assetBase = "https://appassets.androidplatform.net/assets/web/index.html"
    /**
     * Maps paths under /assets/ on the asset host to the app's assets folder; it serves every
     * intercepted request except the rewritten index page, and is also the fallback when reading
     * that page fails.
     */
    private val assetLoader by lazy {
        WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
    }

    // MediaProjection 授权结果回调
    private val projectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // Only an OK result that carries data is passed on; the extras carry the result code
            // and the consent intent to ScreenCaptureService.
            val svc = Intent(this, ScreenCaptureService::class.java).apply {
                action = "com.welvitor.meeting.START_SCREEN"
                putExtra("result_code", result.resultCode)
                putExtra("result_data", result.data)
            }
            // Started in the foreground because screen capture through MediaProjection has to run
            // inside a foreground service on recent Android versions.
            ContextCompat.startForegroundService(this, svc)
        } else {
            // 用户取消或授权失败：通知页面停止共享
            js("window.HHScreen && window.HHScreen.onStop()")
            // The page is told to stop first, so its share state is reset when consent is refused.
            toast("你取消了屏幕共享")
        }
    }

    // 应用内运行时权限（摄像头/麦克风/通知）
    private var lastPermissionNote: String = ""
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val denied = results.filterValues { !it }.keys
        // Only camera or microphone denials are reported; a refused notification permission is
        // silent.
        if (denied.contains(Manifest.permission.CAMERA) || denied.contains(Manifest.permission.RECORD_AUDIO)) {
            toast("未授权摄像头/麦克风，可先以旁听模式入会，之后在系统设置里开启")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Keeps the display on for the whole time this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)
        root = findViewById(R.id.root)
        webView = findViewById(R.id.webview)
        errorView = findViewById(R.id.error_view)
        errorText = findViewById(R.id.error_text)

        findViewById<Button>(R.id.btn_retry).setOnClickListener {
            errorView.visibility = View.GONE
            // Reloads the same room because loadMeeting(null) keeps lastRoom.
            loadMeeting(lastRoom)
        }
        findViewById<Button>(R.id.btn_change_server).setOnClickListener {
            showServerDialog()
        }

        // The WebView must be configured before any page loads; the permission request that
        // follows runs asynchronously.
        setupWebView()
        requestAppPermissions()

        // 接收服务回传的帧和状态事件，转发给页面
        MeetingApp.frameSink = { base64Jpeg ->
            runOnUiThread { webView.evaluateJavascript("window.HHScreen && window.HHScreen.onFrame('$base64Jpeg')", null) }
        }
        // The sinks may be called from a service thread, and WebView may only be touched on the
        // main thread, so each one posts through runOnUiThread.
        MeetingApp.startSink = { runOnUiThread { js("window.HHScreen && window.HHScreen.onStart()") } }
        MeetingApp.stopSink = { runOnUiThread { js("window.HHScreen && window.HHScreen.onStop()") } }
        MeetingApp.errorSink = { msg ->
            runOnUiThread {
                // An error resets the page's share state as well as showing the message.
                js("window.HHScreen && window.HHScreen.onStop()")
                toast(msg)
            }
        }

        // Runs last, so the WebView is set up and the sinks are registered before the first page
        // load.
        handleIntent(intent)
    }

    // ---------------- 会议地址 -----------------

    private fun serverUrl(): String = prefs.getString("server_url", "")?.ifBlank { "" } ?: ""

    private fun loadMeeting(room: String? = null) {
        // A null room keeps the previous lastRoom, while an empty string replaces it.
        lastRoom = room ?: lastRoom
        val server = serverUrl().trimEnd('/')
        MeetingApp.serverUrl = server
        // Only a non-blank room is saved, so a blank load leaves the saved room unchanged.
        if (lastRoom.isNotBlank()) prefs.edit().putString("last_room", lastRoom).apply()

        // Only https servers are loaded directly. For example, a server ending in "/" is trimmed,
        // and room abc yields the server followed by "/?room=abc". An http or empty address falls
        // back to the bundled page, which gets the server address through the injected config.
        val target = when {
            server.startsWith("https://") -> "$server/${if (lastRoom.isNotBlank()) "?room=$lastRoom" else ""}"
            else -> {
                // 内置 assets 页面（服务器地址在拦截请求时注入）
                if (lastRoom.isNotBlank()) "$assetBase?room=$lastRoom" else assetBase
            }
        }
        errorView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        webView.loadUrl(target)
    }

    private fun showServerDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            setText(serverUrl())
            // Puts the cursor at the end of the current address.
            setSelection(text?.length ?: 0)
            hint = "http://192.168.1.10:8877"
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(this)
            .setTitle("会议服务器地址")
            .setMessage("填部署好的火火会议服务地址。局域网示例：http://192.168.1.10:8877；公网请用 https 域名。")
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val v = input.text.toString().trim()
                // An empty entry is rejected with a toast and nothing is saved.
                if (v.isEmpty()) { toast("地址不能为空"); return@setPositiveButton }
                val u = if (v.startsWith("http://") || v.startsWith("https://")) v else "http://$v"
                prefs.edit().putString("server_url", u.trimEnd('/')).apply()
                // Loads with no room argument, so the current lastRoom is reused with the new
                // server.
                loadMeeting()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---------------- WebView 配置 -----------------

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets meeting audio and video start without a tap on the page.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = "$userAgentString WelvitorMeeting/1.0 Android"
            // 允许混合内容
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            mediaPlaybackRequiresUserGesture = false
        }
        webView.setBackgroundColor(Color.parseColor("#08080C"))
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Exposes Bridge as window.HHAndroid. Its @JavascriptInterface methods are called on a
        // WebView background thread, which is why UI work inside them is posted with
        // runOnUiThread.
        webView.addJavascriptInterface(Bridge(), "HHAndroid")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // 只授予摄像头/麦克风请求，其余拒绝
                val wanted = request.resources.filter {
                    // A mixed request gets a partial grant containing only the video and audio
                    // capture resources.
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                }
                if (wanted.isNotEmpty()) {
                    request.grant(wanted.toTypedArray())
                    // Records the outcome so the bridge's lastPermission can report it to the
                    // page.
                    lastPermissionNote = "granted: " + wanted.joinToString(",")
                } else {
                    request.deny()
                    lastPermissionNote = "denied: " + request.resources.joinToString(",")
                }
            }
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("", "${consoleMessage.message()} @${consoleMessage.lineNumber()}")
                // Returning true marks the console message as handled after copying it to logcat.
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                // Matches the bundled index page, with or without a room query, and rebuilds its
                // HTML each time so the current server address is always included.
                return if (url.startsWith(assetBase)) {
                    try {
                        val html = assets.open("web/index.html").bufferedReader().use { it.readText() }
                        // 注入服务器地址给页面
                        val inject = "<script>window.HH_CONFIG={server:'${serverUrl().replace("'", "")}',android:true};</script>"
                        // Every literal "<head>" gets the script; a page without that exact tag
                        // gets no config.
                        val finalHtml = html.replace("<head>", "<head>\n    $inject")
                        WebResourceResponse(
                            "text/html",
                            "utf-8",
                            finalHtml.toByteArray(Charsets.UTF_8).inputStream()
                        )
                    } catch (e: Exception) {
                        assetLoader.shouldInterceptRequest(request.url)
                    }
                } else {
                    // For hosts it does not handle, the asset loader returns null, so the WebView
                    // fetches those URLs from the network as usual.
                    assetLoader.shouldInterceptRequest(request.url)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                val host = request.url.host ?: ""
                if (url.startsWith("https://appassets.androidplatform.net")) return false
                // An empty or unparsable server yields "", and the isNotBlank check below stops an
                // empty host from matching it.
                val server = runCatching { android.net.Uri.parse(serverUrl()).host }.getOrNull() ?: ""
                // 会议域与内置资源域内的跳转交给 WebView
                if (host.isNotBlank() && (host == server || host == "appassets.androidplatform.net")) return false
                if (url.startsWith("welvitor://")) {
                    // 链接带 room 参数时切换到该会议
                    val uri = android.net.Uri.parse(url)
                    val room = uri.getQueryParameter("room")
                    // An app-scheme link without a room is consumed and does nothing.
                    if (!room.isNullOrBlank()) loadMeeting(room)
                    return true
                }
                // If no app can open the link, returning false lets the WebView load it itself.
                return try { startActivity(Intent(Intent.ACTION_VIEW, request.url)); true } catch (_: Exception) { false }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures show the error panel; failed subresources are ignored.
                if (request.isForMainFrame) {
                    errorText.text = "连不上会议服务器\n${serverUrl()}\n\n${error.description}"
                    errorView.visibility = View.VISIBLE
                    webView.visibility = View.INVISIBLE
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                errorView.visibility = View.GONE
                webView.visibility = View.VISIBLE
                // 把服务地址同步给页面本地存储
                view.evaluateJavascript("try{localStorage.setItem('hh.server','${serverUrl().replace("'", "")}')}catch(e){}", null)
            }
        }
    }

    /** 在当前页执行 JS */
    private fun js(code: String) {
        // Skips the call if it arrives before onCreate has assigned the WebView.
        if (::webView.isInitialized) webView.evaluateJavascript(code, null)
    }

    // ---------------- 权限 -----------------

    private fun requestAppPermissions() {
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            needed += Manifest.permission.CAMERA
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            needed += Manifest.permission.RECORD_AUDIO
        // POST_NOTIFICATIONS is only a runtime permission from API 33, so it is checked only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) needed += Manifest.permission.POST_NOTIFICATIONS
        // The permission dialog opens only when something is still missing.
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
    }

    // ---------------- 入口 -----------------

    private fun handleIntent(intent: Intent?) {
        val data = intent?.data
        // The deep link's room wins, then the saved last_room, then an empty string.
        val room = data?.getQueryParameter("room") ?: prefs.getString("last_room", "") ?: ""
        if (prefs.getString("server_url", "").isNullOrBlank()) {
            // Even without a server address the bundled page loads, and the dialog then opens over
            // it.
            loadMeeting(room)
            // 未配置地址时，自动弹框
            showServerDialog()
        } else {
            loadMeeting(room)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one; an intent without a
        // room leaves the current page in place.
        setIntent(intent)
        val data = intent.data
        data?.getQueryParameter("room")?.let { loadMeeting(it) }
    }

    /**
     * Forwards the activity lifecycle to the WebView.
     */
    override fun onResume() { super.onResume(); webView.onResume() }
    override fun onPause() { super.onPause(); webView.onPause() }

    override fun onDestroy() {
        // The sinks are cleared before teardown, so late service events no longer reach this
        // activity or its WebView.
        MeetingApp.frameSink = null
        MeetingApp.startSink = null
        MeetingApp.stopSink = null
        MeetingApp.errorSink = null
        if (::webView.isInitialized) {
            webView.loadUrl("about:blank")
            webView.destroy()
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the page's history first and only then leaves the activity.
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ---------------- JS 桥接 -----------------

    inner class Bridge {
        @JavascriptInterface
        fun startScreenShare() = runOnUiThread {
            val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            projectionLauncher.launch(mgr.createScreenCaptureIntent())
        }

        @JavascriptInterface
        fun stopScreenShare() {
            val svc = Intent(this@MainActivity, ScreenCaptureService::class.java).apply {
                action = "com.welvitor.meeting.STOP_SCREEN"
            }
            // A plain startService is used because the STOP action only signals a service that is
            // already running.
            startService(svc)
        }

        @JavascriptInterface
        fun getServerUrl(): String = serverUrl()

        @JavascriptInterface
        fun setServerUrl(url: String) {
            // Saves the address without reloading; the next loadMeeting or intercepted page
            // request picks it up.
            prefs.edit().putString("server_url", url.trimEnd('/')).apply()
            MeetingApp.serverUrl = url
        }

        @JavascriptInterface
        fun saveLastRoom(room: String) { prefs.edit().putString("last_room", room).apply() }

        @JavascriptInterface
        fun version(): String = BuildConfig.VERSION_NAME

        // Builds a one-line diagnostic string from ScreenCaptureService's shared status fields.
        @JavascriptInterface
        fun screenStats(): String =
            "running=${ScreenCaptureService.isRunning} frames=${ScreenCaptureService.framesSent} " +
                "size=${ScreenCaptureService.lastSize} lastError=${ScreenCaptureService.lastError}"

        // Returns "none" until the page has made its first media permission request.
        @JavascriptInterface
        fun lastPermission(): String = if (lastPermissionNote.isBlank()) "none" else lastPermissionNote

        @JavascriptInterface
        fun reload() { runOnUiThread { loadMeeting() } }

        @JavascriptInterface
        fun toast(msg: String) { runOnUiThread { this@MainActivity.toast(msg) } }

        @JavascriptInterface
        fun exitApp() { runOnUiThread { finish() } }
    }
}
