/*
 * Hosts a full-screen WebView that loads a bundled HTML page and gives its script native features
 * through two JavaScript bridges and a custom chrome client. Camera requests from the page are
 * granted only once the app holds the runtime camera permission. File picks leave as an activity
 * result and come back through onActivityResult, which filters them with selectedWorksheetUris.
 * The pending file callback and the PDF-in-progress flag are the state these paths share. Insets
 * become padding on the root, so the page stays clear of system bars, cutouts and the keyboard.
 */
package com.cynoren.parent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class MainActivity : Activity() {
    private lateinit var webView: WebView
    /**
     * Stores the callback of the open chooser, which waits for one answer; onActivityResult clears
     * it before answering.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Lets one PDF export run at a time. sharePdf sets it with compareAndSet, and the UI-thread
     * step after the worker resets it.
     */
    private val preparingPdf = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 30 and later the window draws behind the system bars, and the insets listener
        // below adds the padding back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        }

        webView = WebView(this)
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Permission requests can arrive off the main thread, so the check and the grant
                // run on it.
                runOnUiThread {
                    if (hasCameraPermission()) {
                        // Once the camera permission is held, every resource the page asked for is
                        // granted, not only video capture.
                        request.grant(request.resources)
                    } else {
                        // This request stays denied even if the user then allows the camera, so
                        // the page has to ask again.
                        request.deny()
                        requestCameraPermission()
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A new chooser replaces the pending one, and the earlier callback gets null so
                // its page call is not left waiting.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                return try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST)
                    true
                } catch (_: Exception) {
                    // If no activity can handle the chooser intent, nothing is pending and false
                    // goes back to WebView.
                    this@MainActivity.filePathCallback = null
                    false
                }
            }

            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                // Only debuggable builds log, and only lines with this prefix; returning true
                // marks every console message as handled.
                if (isDebuggable() && message.message().startsWith("StudyMint image:")) {
                    Log.d("StudyMintImage", message.message())
                }
                return true
            }
        }
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.addJavascriptInterface(CalendarBridge(), "AndroidCalendar")
        webView.addJavascriptInterface(StudyMintBridge(), "StudyMintAndroid")
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.rgb(245, 248, 244))
        root.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Bottom padding is the larger of the bars and the keyboard: with a 48px bar and a
            // 300px keyboard it is 300, and with the keyboard hidden it is 48. Returning CONSUMED
            // stops the insets at the root.
            root.setOnApplyWindowInsetsListener { view, insets ->
                val safeTypes = WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                val safeInsets = insets.getInsets(safeTypes)
                val imeInsets = insets.getInsets(WindowInsets.Type.ime())
                view.setPadding(
                    safeInsets.left,
                    safeInsets.top,
                    safeInsets.right,
                    max(safeInsets.bottom, imeInsets.bottom)
                )
                WindowInsets.CONSUMED
            }
        }
        setContentView(root)

        webView.loadUrl("file:///android_asset/www/index.html?android=1#parent-app")
        // Asks at launch so later camera requests from the page can be granted at once.
        requestCameraPermission()
    }

    private fun hasCameraPermission(): Boolean =
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun requestCameraPermission() {
        if (!hasCameraPermission()) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
        }
    }

    private fun hasCalendarPermission(): Boolean =
        checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED

    private fun requestCalendarPermission() {
        if (!hasCalendarPermission()) {
            requestPermissions(
                arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                CALENDAR_PERMISSION_REQUEST
            )
        }
    }

    override fun onBackPressed() {
        // The back key can arrive before the WebView is built, so the lateinit check comes first.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // Clearing the field before the answer keeps a chooser opened from inside the callback
            // from being wiped.
            val callback = filePathCallback
            filePathCallback = null
            // A cancelled pick answers null, which WebView treats as no selection.
            val results = if (resultCode == RESULT_OK) {
                selectedWorksheetUris(data)
            } else {
                null
            }
            if (isDebuggable()) {
                Log.d(
                    "StudyMintImage",
                    "Picker success=${resultCode == RESULT_OK}, callback=${callback != null}, count=${results?.size ?: 0}"
                )
            }
            callback?.onReceiveValue(results)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun isDebuggable(): Boolean =
        applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private inner class CalendarBridge {
        @JavascriptInterface
        fun requestCalendarPermission() {
            // JavaScript interface methods run on a WebView worker thread, so the prompt is posted
            // to the UI thread.
            runOnUiThread { this@MainActivity.requestCalendarPermission() }
        }
    }

    private inner class StudyMintBridge {
        @JavascriptInterface
        fun mathReferenceTopics(): String = runCatching {
            assets.open("math-reference-topics.json")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }.getOrDefault("{}")

        @JavascriptInterface
        @Throws(PackageManager.NameNotFoundException::class)
        fun appVersion(): String =
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()

        @JavascriptInterface
        fun sharePdf(payload: String): Boolean {
            // Payloads over 24,000,000 characters, or a call while an export runs, return false at
            // once. True means only that the export has started.
            if (payload.length > 24_000_000 || !preparingPdf.compareAndSet(false, true)) return false
            val activity = this@MainActivity
            Thread {
                // Runs on a background thread, and any exception gives a null intent.
                val shareIntent = runCatching { StudyMintPdf.createShareIntent(activity, payload) }.getOrNull()
                activity.runOnUiThread {
                    // The flag is reset before the finishing check, so it clears even when the
                    // activity has gone.
                    preparingPdf.set(false)
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    runCatching {
                        // A null intent and a failing startActivity both end in the same toast.
                        if (shareIntent == null) error("PDF export failed")
                        activity.startActivity(shareIntent)
                    }.onFailure {
                        Toast.makeText(activity, R.string.pdf_share_failed, Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
            return true
        }
    }

    /**
     * Only FILE_CHOOSER_REQUEST is handled in this class's onActivityResult, and the permission
     * codes only tag the prompts.
     */
    private companion object {
        const val CAMERA_PERMISSION_REQUEST = 1001
        const val CALENDAR_PERMISSION_REQUEST = 1002
        const val FILE_CHOOSER_REQUEST = 1003
    }
}

// Distinct content URIs picked in the chooser, or null when there are none.
fun selectedWorksheetUris(result: Intent?): Array<Uri>? {
    // A multi-select pick arrives in clipData and a single pick in data, so both sources are read.
    val clipData = result?.clipData
    val uris = if (clipData != null) {
        (0 until clipData.itemCount).mapNotNull { clipData.getItemAt(it).uri }
    } else {
        listOfNotNull(result?.data)
    }
    // Only content URIs are kept, and an empty list becomes null. For example, two copies of one
    // content URI plus a file URI give a one-element array.
    return uris
        .filter { it.scheme == "content" }
        .distinct()
        .takeIf { it.isNotEmpty() }
        ?.toTypedArray()
}
