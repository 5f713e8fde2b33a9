/*
 * RunningApp starts MainActivity under Robolectric and posts Capacitor bridge messages into its
 * WebView as the page would. It then reads answers back from the JavaScript the bridge evaluates.
 * Each call gets a fresh numeric callback id, and waitForAnswer polls until an answer carries that
 * id. lastAnswer sees only the latest evaluated script, so each wait must run before another
 * answer replaces the one it expects.
 */
package uk.co.solvetia.eposlite

import android.content.pm.PackageInfo
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Starts [MainActivity] under Robolectric and calls its plugins as the web page does. */
class RunningApp {
    init {
        // The init block runs before the property initialisers below it, so this package is in
        // place when the activity and its WebView are built.
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "130.0.0.0"
            },
        )
    }

    /**
     * setup() takes the activity through create, start and resume, so the bridge and its WebView
     * exist.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val webView: WebView = controller.get().bridge.webView
    /**
     * Pre-incremented in post, so callback ids run "1", "2" and onward.
     */
    private var lastCallbackId = 0

    /** Calls [method] of the CustomerDisplay plugin and returns what the page gets back. */
    fun call(
        method: String,
        options: String = "{}",
    ): JSONObject = waitForAnswer(post(method, options))

    /** Adds a page listener for [eventName]; returns the callback id its events arrive under. */
    fun listen(eventName: String): String {
        val callbackId = post("addListener", """{"eventName":"$eventName"}""")
        // Calls run in order on the plugin's thread: once a later call is answered, the listener
        // is in.
        call("isAvailable")
        return callbackId
    }

    /** Runs the main looper until the page gets an answer under [callbackId]. */
    fun waitForAnswer(callbackId: String): JSONObject {
        // 500 tries of 10 ms each give about five seconds. The sleep leaves the plugin's thread
        // time to answer, and each lastAnswer runs the main looper.
        repeat(500) {
            lastAnswer()?.takeIf { it.getString("callbackId") == callbackId }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer for callback $callbackId; last: ${lastAnswer()}")
    }

    /** Runs the main looper, then returns the page's last answer. */
    fun lastAnswer(): JSONObject? {
        ShadowLooper.idleMainLooper()
        val script = shadowOf(webView).lastEvaluatedJavascript ?: return null
        if (!script.startsWith(ANSWER)) return null
        // An answer arrives as "window.Capacitor.fromNative({...})". Removing the prefix and the
        // closing bracket leaves the JSON object.
        return JSONObject(script.removePrefix(ANSWER).removeSuffix(")"))
    }

    private fun post(
        method: String,
        options: String,
    ): String {
        val callbackId = (++lastCallbackId).toString()
        val message =
            """{"type":"message","callbackId":"$callbackId","pluginId":"CustomerDisplay",""" +
                """"methodName":"$method","options":$options}"""
        // This is Capacitor's MessageHandler, exposed to JavaScript as androidBridge. Posting to
        // it is how the page's calls reach the plugin.
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(message)
        return callbackId
    }

    private companion object {
        const val ANSWER = "window.Capacitor.fromNative("
    }
}
