/*
 * These tests drive each plugin method through RunningApp, which posts bridge messages as the page
 * would and reads back the JSON answer. Displays are added and removed through Robolectric's
 * ShadowDisplayManager. The shown HtmlPresentation is found as the latest dialog, and its
 * WebView's loads are read through its shadow. Events are checked by adding a listener first, then
 * waiting for an answer under that listener's callback id.
 */
package com.cyleto.capacitor.customerdisplay

import android.hardware.display.DisplayManager
import android.net.Uri
import android.view.Display
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import uk.co.solvetia.eposlite.RunningApp

/** Each job of the plugin, called through the app as the web page calls it. */
@RunWith(RobolectricTestRunner::class)
class CustomerDisplayPluginTest {
    private val app = RunningApp()

    /**
     * The qualifier has no density, so the display comes out at density 1.0 and 1280 by 800
     * pixels, as the listing test expects. Returns the new display's id.
     */
    private fun addExternalDisplay(): Int =
        ShadowDisplayManager.addDisplay("w1280dp-h800dp", Display.TYPE_EXTERNAL)

    /**
     * Valid only after a successful show, since it casts whatever dialog was shown last.
     */
    private fun presentation() = ShadowDialog.getLatestDialog() as HtmlPresentation

    private fun presentationWebView(): WebView =
        presentation().findViewById<WebView>(R.id.presentation_webview)!!

    private fun JSONObject.data(): JSONObject = getJSONObject("data")

    /**
     * Asserts failure first, so an unexpected success fails here instead of throwing on the
     * missing "error" object.
     */
    private fun JSONObject.errorCode(): String {
        assertFalse(getBoolean("success"))
        return getJSONObject("error").getString("code")
    }

    private fun assertWebViewHolds(
        html: String,
        baseUrl: String,
    ) {
        // Only the latest loadDataWithBaseURL call is recorded, so this checks the content after
        // the last show or update.
        val loaded = shadowOf(presentationWebView()).lastLoadDataWithBaseURL
        assertEquals(html, loaded.data)
        assertEquals(baseUrl, loaded.baseUrl)
    }

    private fun displays(answer: JSONObject): JSONArray = answer.data().getJSONArray("displays")

    @Test
    fun getDisplaysListsPresentationDisplays() {
        // The default screen alone gives an empty list, so only the added external display is
        // counted below.
        assertEquals(0, displays(app.call("getDisplays")).length())

        val id = addExternalDisplay()
        val listed = displays(app.call("getDisplays"))

        assertEquals(1, listed.length())
        val display = listed.getJSONObject(0)
        val displayManager = app.webView.context.getSystemService(DisplayManager::class.java)!!
        assertEquals(id, display.getInt("displayId"))
        assertEquals(displayManager.getDisplay(id).name, display.getString("name"))
        assertEquals(1280, display.getInt("width"))
        assertEquals(800, display.getInt("height"))
        // 1280dp at density 1.0 is 1280 pixels, so width, height and density all follow from the
        // qualifier in addExternalDisplay.
        assertEquals(1.0, display.getDouble("density"), 0.0)
    }

    @Test
    fun showsHtmlWithItsBaseOnTheFirstDisplay() {
        val id = addExternalDisplay()

        // No displayId is given, so the plugin picks the first presentation display, which here is
        // the only one.
        val answer =
            app.call("show", """{"html":"<p>Total 4.20</p>","baseUrl":"https://shop.test/"}""")

        assertEquals(true, answer.data().getBoolean("shown"))
        assertEquals(id, answer.data().getInt("displayId"))
        assertTrue(presentation().isShowing)
        assertWebViewHolds("<p>Total 4.20</p>", "https://shop.test/")
    }

    @Test
    fun showsUrlOnTheChosenDisplay() {
        addExternalDisplay()
        // The second of two displays is chosen, so passing proves displayId is honoured rather
        // than the first display being used.
        val chosen = addExternalDisplay()

        val answer = app.call("show", """{"url":"https://shop.test/basket","displayId":$chosen}""")

        assertEquals(chosen, answer.data().getInt("displayId"))
        assertEquals(chosen, presentation().display.displayId)
        assertEquals("https://shop.test/basket", shadowOf(presentationWebView()).lastLoadedUrl)
    }

    @Test
    fun showRejectsBadCalls() {
        addExternalDisplay()

        // Whitespace-only html counts as missing, and id 999 matches no added display.
        assertEquals("INVALID_ARGUMENT", app.call("show", """{"html":" "}""").errorCode())
        val unknownDisplay = app.call("show", """{"html":"<p/>","displayId":999}""")
        assertEquals("NO_DISPLAY", unknownDisplay.errorCode())
        app.call("show", """{"html":"<p>first</p>"}""")
        // A second show while one is up is refused, and the first content stays loaded.
        assertEquals("ALREADY_SHOWN", app.call("show", """{"html":"<p>second</p>"}""").errorCode())
        assertEquals("<p>first</p>", shadowOf(presentationWebView()).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun updateHtmlReachesTheShownWebView() {
        addExternalDisplay()
        // updateHtml needs a shown presentation, and empty html is rejected just as it is in show.
        assertEquals("NOT_SHOWN", app.call("updateHtml", """{"html":"<p>new</p>"}""").errorCode())
        app.call("show", """{"html":"<p>old</p>"}""")

        assertEquals("INVALID_ARGUMENT", app.call("updateHtml", """{"html":""}""").errorCode())
        val update =
            app.call("updateHtml", """{"html":"<p>new</p>","baseUrl":"https://shop.test/"}""")
        assertTrue(update.getBoolean("success"))
        assertWebViewHolds("<p>new</p>", "https://shop.test/")
    }

    @Test
    fun dismissEndsThePresentation() {
        addExternalDisplay()
        // Dismissing with nothing shown succeeds and reports false instead of failing.
        assertFalse(app.call("dismiss").data().getBoolean("dismissed"))
        app.call("show", """{"html":"<p/>"}""")

        assertTrue(app.call("dismiss").data().getBoolean("dismissed"))
        assertFalse(presentation().isShowing)
    }

    @Test
    fun displayChangesReachThePageAndRemovingTheShownDisplayDismisses() {
        // The listener is in place before the display is added, so the add event reaches it.
        val listener = app.listen("displaysChanged")

        val id = addExternalDisplay()
        val added = app.waitForAnswer(listener)
        // "save" keeps the callback alive in Capacitor, so later events arrive under the same id.
        assertTrue(added.getBoolean("save"))
        assertEquals(id, displays(added).getJSONObject(0).getInt("displayId"))

        app.call("show", """{"html":"<p/>"}""")
        ShadowDisplayManager.removeDisplay(id)
        // Removing the shown display sends an empty list and also closes the presentation. The
        // dismiss that follows reports false, so the plugin no longer holds it.
        assertEquals(0, displays(app.waitForAnswer(listener)).length())
        assertFalse(presentation().isShowing)
        assertFalse(app.call("dismiss").data().getBoolean("dismissed"))
    }

    @Test
    fun pageLoadsReachThePage() {
        addExternalDisplay()
        val finished = app.listen("loadFinished")
        val failed = app.listen("loadError")
        app.call("show", """{"url":"https://shop.test/"}""")
        val webView = presentationWebView()
        val client = shadowOf(webView).webViewClient

        client.onPageFinished(webView, "https://shop.test/")
        assertEquals("https://shop.test/", app.waitForAnswer(finished).data().getString("url"))

        // A sub-frame error sends nothing: the last answer is still the loadFinished event.
        client.onReceivedError(webView, request(mainFrame = false), error(-2, "lost"))
        assertEquals(finished, app.lastAnswer()!!.getString("callbackId"))
        client.onReceivedError(webView, request(mainFrame = true), error(-6, "refused"))
        val error = app.waitForAnswer(failed).data()
        assertEquals(-6, error.getInt("errorCode"))
        assertEquals("refused", error.getString("description"))
    }

    @Test
    fun destroyingTheActivityDismissesThePresentation() {
        addExternalDisplay()
        app.call("show", """{"html":"<p/>"}""")

        app.controller.destroy()

        assertFalse(presentation().isShowing)
    }

    /**
     * A stub request in which only isForMainFrame varies. The plugin's client uses it to decide
     * whether an error reaches the page.
     */
    private fun request(mainFrame: Boolean) =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://shop.test/")

            override fun isForMainFrame() = mainFrame

            override fun isRedirect() = false

            override fun hasGesture() = false

            override fun getMethod() = "GET"

            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    /**
     * A stub error that carries just a code and a description.
     */
    private fun error(
        code: Int,
        description: String,
    ) = object : WebResourceError() {
        override fun getErrorCode() = code

        override fun getDescription() = description
    }
}
