/*
 * Keeps at most one HtmlPresentation on a presentation-category display and reports display
 * changes and page-load results through the three constructor callbacks. Displays are looked up
 * from DisplayManager on every call. The listener, run on the main handler, sends each new display
 * list through DisplayMapper and tears down the presentation when its display is removed. show
 * records the presentation and its display id before loading content, and dismissInternal clears
 * both, so isShowing and the next show start fresh. cleanup unregisters the listener before
 * dismissing on the main thread.
 */
package com.cyleto.capacitor.customerdisplay

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import com.getcapacitor.JSArray

/**
 * Owns the [HtmlPresentation] lifecycle and the presentation-category display discovery.
 *
 * Holds a single presentation at a time.
 */
class CustomerDisplayManager(
    private val context: Context,
    private val onDisplaysChanged: (JSArray) -> Unit,
    private val onLoadFinished: (url: String?) -> Unit,
    private val onLoadError: (errorCode: Int, description: String?) -> Unit,
) {
    /**
     * Bound to the main looper: it is the delivery thread for display callbacks and the target for
     * dismissals that cleanup posts from other threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var presentation: HtmlPresentation? = null
    /**
     * Display id of the held presentation, matched in onDisplayRemoved; null whenever no
     * presentation is held.
     */
    private var activeDisplayId: Int? = null
    private var displayListener: DisplayManager.DisplayListener? = null

    /**
     * Looked up on every access, not cached; when the service is missing or not a DisplayManager,
     * callers return early or report no displays.
     */
    private val displayManager: DisplayManager?
        get() = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager

    fun registerDisplayListener() {
        val manager = displayManager ?: return
        // Makes repeated registration a no-op, so only one listener is attached until
        // unregisterDisplayListener clears the field.
        if (displayListener != null) return
        val listener =
            object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) = notifyDisplaysChanged()

                // dismissInternal runs before notifyDisplaysChanged, so the manager's state is
                // already cleared when the new list is sent.
                override fun onDisplayRemoved(displayId: Int) {
                    if (activeDisplayId == displayId) {
                        // Display disappeared from under us -- tear down and notify.
                        dismissInternal()
                    }
                    notifyDisplaysChanged()
                }

                override fun onDisplayChanged(displayId: Int) = notifyDisplaysChanged()
            }
        displayListener = listener
        // Listener callbacks are delivered on the main thread.
        manager.registerDisplayListener(listener, mainHandler)
    }

    fun unregisterDisplayListener() {
        val manager = displayManager ?: return
        displayListener?.let { manager.unregisterDisplayListener(it) }
        displayListener = null
    }

    fun getPresentationDisplays(): Array<Display> {
        val manager = displayManager ?: return emptyArray()
        // Only presentation-category displays are returned; the array can be empty.
        return manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
    }

    /**
     * Resolve the target display.
     *
     * - [displayId] provided: returns the matching display, or null if not found.
     * - [displayId] null: returns the first available display, or null if none.
     */
    fun findDisplay(displayId: Int?): Display? {
        val displays = getPresentationDisplays()
        if (displays.isEmpty()) return null
        // With no id, the first display in DisplayManager's order is chosen. For ids [3, 7]: null
        // gives 3, 7 gives 7, and 5 gives null.
        if (displayId == null) return displays[0]
        return displays.firstOrNull { it.displayId == displayId }
    }

    fun isShowing(): Boolean = presentation?.isShowing == true

    /**
     * Show a new presentation on [display].
     *
     * @throws IllegalStateException if a presentation is already shown.
     */
    fun show(
        activity: Activity,
        display: Display,
        html: String?,
        url: String?,
        baseUrl: String?,
    ) {
        // Only a showing presentation blocks this; a held but hidden one is replaced.
        if (presentation?.isShowing == true) {
            throw IllegalStateException("Presentation is already shown")
        }
        val callbacks =
            object : HtmlPresentation.PresentationCallbacks {
                override fun onLoadFinished(url: String?) {
                    this@CustomerDisplayManager.onLoadFinished(url)
                }

                override fun onLoadError(
                    errorCode: Int,
                    description: String?,
                ) {
                    this@CustomerDisplayManager.onLoadError(errorCode, description)
                }
            }
        val pres = HtmlPresentation(activity, display, callbacks)
        // State is recorded before the presentation is shown and loaded, so a display removal
        // during loading already matches activeDisplayId.
        presentation = pres
        activeDisplayId = display.displayId
        pres.show()
        // html wins when both are given; blank html (for example "  ") falls through to url.
        when {
            !html.isNullOrBlank() -> pres.loadHtml(html, baseUrl)
            !url.isNullOrBlank() -> pres.loadUrl(url)
            else -> throw IllegalArgumentException("Either html or url is required")
        }
    }

    fun updateHtml(
        html: String,
        baseUrl: String?,
    ) {
        // Both a missing and a hidden presentation raise IllegalStateException, which the plugin
        // maps to NOT_SHOWN.
        val pres = presentation ?: throw IllegalStateException("No presentation is currently shown")
        check(pres.isShowing) { "No presentation is currently shown" }
        pres.loadHtml(html, baseUrl)
    }

    /**
     * Dismiss the currently shown presentation.
     *
     * @return true if a presentation was dismissed; false if nothing was shown.
     */
    fun dismiss(): Boolean = dismissInternal()

    fun cleanup() {
        unregisterDisplayListener()
        // On the main thread the dismissal happens immediately; from any other thread it is posted
        // and finishes after cleanup returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissInternal()
        } else {
            mainHandler.post { dismissInternal() }
        }
    }

    private fun dismissInternal(): Boolean {
        // Returns true whenever a presentation was held, even one that was already hidden.
        val pres = presentation ?: return false
        if (pres.isShowing) {
            pres.dismiss()
        }
        presentation = null
        activeDisplayId = null
        return true
    }

    private fun notifyDisplaysChanged() {
        val displays = getPresentationDisplays()
        onDisplaysChanged(DisplayMapper.toJsArray(displays))
    }
}
