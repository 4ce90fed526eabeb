/*
 * Robolectric tests of the launcher activity. Each test starts the activity through launch() and
 * then drives it from outside: it calls the WebChromeClient the activity set on its WebView,
 * presses back, or calls a JavaScript bridge through callBridge. Results are read back from
 * Robolectric shadows, such as the last loaded URL, the last permission request, the WebView's
 * back calls and the logged messages. Each test gets a fresh application, so the camera grant in
 * the permission test applies only to the launch that follows it.
 */
package com.cynoren.parent

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Every test goes through this to reach the client the activity itself installed, not a new
     * one.
     */
    private val Activity.chrome: WebChromeClient get() = shadowOf(webView).webChromeClient

    /**
     * A page-side permission request that records its outcome in one field: the list of granted
     * resources, or the string "denied". It asks only for video capture, from the bundled page's
     * origin.
     */
    private class PageRequest : PermissionRequest() {
        var answer: Any? = null
        override fun getOrigin(): Uri = Uri.parse("file:///android_asset/www/index.html")
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = "denied" }
    }

    /**
     * Fixed chooser parameters for several images. createIntent also serves as the request intent
     * when the test delivers a result.
     */
    private object ImagePicker : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun launcherStartsThePageWithBothBridgesAndAsksForTheCamera() {
        val activity = launch()
        // The page is loaded with the android=1 query and the parent-app fragment.
        assertEquals("file:///android_asset/www/index.html?android=1#parent-app", shadowOf(activity.webView).lastLoadedUrl)
        // The camera is requested at start-up, before the page asks for anything.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("AndroidCalendar"))
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("StudyMintAndroid"))
    }

    @Test
    fun pageCameraRequestIsGrantedOnlyWithCameraElseDeniedAndPrompted() {
        val denied = launch()
        val startPrompt = shadowOf(denied).lastRequestedPermission
        val request = PageRequest()
        denied.chrome.onPermissionRequest(request)
        assertEquals("denied", request.answer)
        // The page's request without the permission starts a new runtime prompt, which is a
        // different request object from the start-up one.
        assertNotSame(startPrompt, shadowOf(denied).lastRequestedPermission)

        // After the grant the next launch makes no start-up prompt. The same PageRequest is
        // reused, so its answer changes from "denied" to the granted list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val granted = launch()
        assertNull(shadowOf(granted).lastRequestedPermission)
        granted.chrome.onPermissionRequest(request)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), request.answer)
    }

    @Test
    fun fileChooserGivesBackDistinctContentUrisOrNull() {
        val activity = launch()
        val answers = mutableListOf<List<Uri>?>()
        // Records every answer, keeping null as null so a cancel or a superseded chooser shows up
        // in the list.
        val callback = ValueCallback<Array<Uri>?> { answers += it?.toList() }
        // Has a duplicate and a file: URI, so the expected clip result is [media/1, media/3]: only
        // content URIs, each once, in their first order.
        val picked = listOf("content://media/1", "content://media/1", "file:///sdcard/2.jpg", "content://media/3").map(Uri::parse)
        val result = Intent().apply {
            clipData = ClipData.newRawUri(null, picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        // The picker's result reaches the activity only when it was started for a result.
        val answer = { code: Int, data: Intent? -> shadowOf(activity).receiveResult(ImagePicker.createIntent(), code, data) }

        // The second open is still accepted; the expected first answer is null, so the earlier
        // callback is answered with null when the next chooser opens.
        assertTrue(activity.chrome.onShowFileChooser(activity.webView, callback, ImagePicker))
        assertTrue(activity.chrome.onShowFileChooser(activity.webView, callback, ImagePicker))
        answer(Activity.RESULT_OK, result)
        activity.chrome.onShowFileChooser(activity.webView, callback, ImagePicker)
        // A single pick arrives as the intent's data rather than clipData.
        answer(Activity.RESULT_OK, Intent().setData(picked[3]))
        activity.chrome.onShowFileChooser(activity.webView, callback, ImagePicker)
        // A cancel with no data gives the callback null, which is the last expected answer.
        answer(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(picked[0], picked[3]), listOf(picked[3]), null), answers)
    }

    @Test
    fun debuggableBuildLogsOnlyPageImageMessages() {
        val activity = launch()
        val image = ConsoleMessage("StudyMint image: 640x480", "index.html", 1, ConsoleMessage.MessageLevel.LOG)
        // The message counts as handled even when it is not logged.
        assertTrue(activity.chrome.onConsoleMessage(image))
        assertTrue(ShadowLog.getLogsForTag("StudyMintImage").isEmpty())

        // The flag is changed after launch, so the client has to read it on each message and not
        // cache it at start-up.
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        activity.chrome.onConsoleMessage(image)
        // An ordinary console line is not logged under the image tag, even in a debuggable build.
        activity.chrome.onConsoleMessage(ConsoleMessage("ready", "index.html", 2, ConsoleMessage.MessageLevel.LOG))
        assertEquals(listOf(image.message()), ShadowLog.getLogsForTag("StudyMintImage").map { it.msg })
    }

    @Test
    fun backGoesBackInThePageThenLeaves() {
        val activity = launch()
        // This makes the WebView report history, so back should step the page back instead of
        // finishing.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun calendarBridgeAsksToReadAndWriteTheCalendar() {
        val activity = launch()
        activity.callBridge("AndroidCalendar", "requestCalendarPermission")
        // Idling the main looper runs any work queued there by the bridge's background-thread call
        // before the last request is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(
            arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun mathReferenceTopicsComeFromTheAssets() {
        // The bridge returns a JSON object as a string. The test expects at least five topics,
        // each with a non-blank value.
        val topics = JSONObject(launch().callBridge("StudyMintAndroid", "mathReferenceTopics") as String)
        assertTrue(topics.length() >= 5)
        assertTrue(topics.keys().asSequence().all { topics.getString(it).isNotBlank() })
    }

    @Test
    fun appVersionIsTheManifestVersionName() {
        assertEquals("1.0", launch().callBridge("StudyMintAndroid", "appVersion"))
    }
}
