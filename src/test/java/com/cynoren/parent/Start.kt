/*
 * The start: Android's launcher, played by Robolectric, opens MainActivity and makes one page call
 * (see README). Surefire's default names leave it out of a plain test run; the tests share its
 * helpers.
 */
package com.cynoren.parent

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.concurrent.thread

/**
 * Finds the launcher intent for the app's own package and loads its activity class by name, as a
 * launcher would. It throws if the manifest declares no launcher activity. setup() drives the
 * activity through create, start and resume.
 */
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/**
 * Assumes the content view's first child is a ViewGroup whose first child is the WebView. Any
 * other layout throws.
 */
val Activity.webView: WebView
    get() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/** Calls a bridge method from another thread, as the page's JavaScript does. */
fun Activity.callBridge(name: String, method: String, vararg args: Any): Any? {
    val bridge = shadowOf(webView).getJavascriptInterface(name)
    // single() fails when the name matches no annotated method or more than one, so overloaded
    // bridge methods cannot be called this way.
    val call = bridge.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }
    call.isAccessible = true
    var result: Any? = null
    // join() makes the caller wait, so result holds the call's return value before it is read.
    thread { result = call.invoke(bridge, *args) }.join()
    return result
}

/** Waits, bounded, for sharePdf's chooser (its shared intent is returned) or toast (null). */
fun Activity.awaitShare(): Intent? {
    // 1200 rounds with a 50 ms sleep bound the wait to about the minute the error names.
    repeat(1200) {
        shadowOf(Looper.getMainLooper()).idle()
        // Drains started activities until the first chooser. Intents started before it are
        // consumed, and intents after it stay queued.
        generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            ?.let { return it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) }
        // Any toast counted since the last reset ends the wait, which is why callers reset
        // ShadowToast first.
        if (ShadowToast.shownToastCount() > 0) return null
        Thread.sleep(50)
    }
    error("neither a chooser nor a toast within a minute")
}

/**
 * Throws when the intent has no EXTRA_STREAM URI.
 */
val Intent.stream: Uri get() = getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch()
        println("loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
        val asked = { println("asked: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()}") }
        asked()
        // The "call" property must look like Bridge.method. Without the property this throws.
        val (name, method) = System.getProperty("call").split('.')
        // The optional "arg" property names a file whose text becomes the only argument.
        val args = listOfNotNull(System.getProperty("arg")?.let { File(it).readText() }).toTypedArray()
        println("returned: ${activity.callBridge(name, method, *args)}")
        shadowOf(Looper.getMainLooper()).idle()
        asked()
        if (method != "sharePdf") return
        val shared = activity.awaitShare() ?: return println("toast: ${ShadowToast.getTextOfLatestToast()}")
        println("chooser: ${shared.action} ${shared.type} ${shared.stream}")
        // For sharePdf, the PDF's bytes are read through the content URI and copied to the file
        // named by the "out" property.
        activity.contentResolver.openInputStream(shared.stream)!!.use { input -> File(System.getProperty("out")).outputStream().use(input::copyTo) }
    }
}
