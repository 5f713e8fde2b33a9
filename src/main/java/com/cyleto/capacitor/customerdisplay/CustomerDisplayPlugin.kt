/*
 * Exposes CustomerDisplayManager to JavaScript as the CustomerDisplay plugin. load builds the
 * manager with callbacks that turn display changes and page-load results into displaysChanged,
 * loadFinished and loadError events, then registers the display listener. Each method checks its
 * arguments on the calling thread, runs manager work through runOnMain, and maps exceptions to
 * rejection codes. show and updateHtml need the plugin context to be an Activity, while dismiss
 * resolves false without one. handleOnDestroy calls cleanup before the base teardown.
 */
package com.cyleto.capacitor.customerdisplay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "CustomerDisplay")
class CustomerDisplayPlugin : Plugin() {
    /**
     * Assigned only in load; every plugin method and handleOnDestroy reads it.
     */
    private lateinit var manager: CustomerDisplayManager
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun load() {
        manager =
            CustomerDisplayManager(
                context = context,
                onDisplaysChanged = { displays ->
                    val payload = JSObject()
                    payload.put("displays", displays)
                    notifyListeners("displaysChanged", payload)
                },
                onLoadFinished = { url ->
                    val payload = JSObject()
                    url?.let { payload.put("url", it) }
                    notifyListeners("loadFinished", payload)
                },
                onLoadError = { errorCode, description ->
                    val payload = JSObject()
                    payload.put("errorCode", errorCode)
                    description?.let { payload.put("description", it) }
                    notifyListeners("loadError", payload)
                },
            )
        manager.registerDisplayListener()
    }

    override fun handleOnDestroy() {
        manager.cleanup()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        // Native Android always supports the manager. Whether a presentation-category
        // display is currently attached is reported by getDisplays().
        val payload = JSObject()
        // Always true on Android; an empty getDisplays result is what shows that no presentation
        // display is attached.
        payload.put("available", true)
        call.resolve(payload)
    }

    @PluginMethod
    fun getDisplays(call: PluginCall) {
        try {
            val displays = manager.getPresentationDisplays()
            val payload = JSObject()
            payload.put("displays", DisplayMapper.toJsArray(displays))
            call.resolve(payload)
        } catch (e: Exception) {
            reject(call, "NATIVE_ERROR", "Failed to get presentation displays", e)
        }
    }

    @PluginMethod
    fun show(call: PluginCall) {
        val activity = getHostActivity(call) ?: return
        val html = call.getString("html")
        val url = call.getString("url")
        val baseUrl = call.getString("baseUrl")
        // has() tells an absent key apart from a present one, so a missing displayId becomes null
        // and means the first presentation display.
        val displayId = if (call.data.has("displayId")) call.getInt("displayId") else null
        // Checked before the display lookup, so a call with no content is rejected with
        // INVALID_ARGUMENT even when no display is attached.
        if (html.isNullOrBlank() && url.isNullOrBlank()) {
            reject(call, "INVALID_ARGUMENT", "Either html or url is required", null)
            return
        }
        // The lookup runs on the calling thread; the display may be removed before the posted
        // block shows on it.
        val display = manager.findDisplay(displayId)
        if (display == null) {
            reject(call, "NO_DISPLAY", "No presentation display found", null)
            return
        }
        runOnMain {
            try {
                // Rechecked on the main thread, where show runs; manager.show's own
                // IllegalStateException also maps to ALREADY_SHOWN below.
                if (manager.isShowing()) {
                    reject(call, "ALREADY_SHOWN", "A presentation is already shown", null)
                    return@runOnMain
                }
                manager.show(
                    activity = activity,
                    display = display,
                    html = html,
                    url = url,
                    baseUrl = baseUrl,
                )
                val payload = JSObject()
                payload.put("shown", true)
                payload.put("displayId", display.displayId)
                call.resolve(payload)
            } catch (e: IllegalStateException) {
                reject(call, "ALREADY_SHOWN", e.message ?: "Presentation already shown", e)
            } catch (e: IllegalArgumentException) {
                reject(call, "INVALID_ARGUMENT", e.message ?: "Invalid show options", e)
            } catch (e: Exception) {
                reject(call, "NATIVE_ERROR", "Failed to show presentation", e)
            }
        }
    }

    @PluginMethod
    fun updateHtml(call: PluginCall) {
        // Requires a host activity, as show() does.
        getHostActivity(call) ?: return
        val html = call.getString("html")
        if (html.isNullOrBlank()) {
            reject(call, "INVALID_ARGUMENT", "html is required", null)
            return
        }
        val baseUrl = call.getString("baseUrl")
        runOnMain {
            try {
                manager.updateHtml(html = html, baseUrl = baseUrl)
                call.resolve()
            } catch (e: IllegalStateException) {
                reject(call, "NOT_SHOWN", e.message ?: "No presentation is shown", e)
            } catch (e: Exception) {
                reject(call, "NATIVE_ERROR", "Failed to update HTML", e)
            }
        }
    }

    @PluginMethod
    fun dismiss(call: PluginCall) {
        // dismiss never rejects for a missing activity, unlike show and updateHtml.
        if (context !is Activity) {
            // Without a host activity, report not-dismissed but don't reject.
            val payload = JSObject()
            payload.put("dismissed", false)
            call.resolve(payload)
            return
        }
        runOnMain {
            try {
                val dismissed = manager.dismiss()
                val payload = JSObject()
                payload.put("dismissed", dismissed)
                call.resolve(payload)
            } catch (e: Exception) {
                reject(call, "NATIVE_ERROR", "Failed to dismiss presentation", e)
            }
        }
    }

    /**
     * Rejects the call itself, so callers just return on null and never settle the call a second
     * time.
     */
    private fun getHostActivity(call: PluginCall): Activity? {
        val activity = context as? Activity
        if (activity == null) {
            reject(call, "UNAVAILABLE", "Activity is not available", null)
        }
        return activity
    }

    /**
     * On the main thread the block runs at once, so the call may settle before the plugin method
     * returns; otherwise it is queued.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * With an error, any non-Exception Throwable is wrapped in an Exception; without one, the code
     * is also put in the data object.
     */
    private fun reject(call: PluginCall, code: String, message: String, error: Throwable?) {
        if (error != null) {
            call.reject(message, code, error as? Exception ?: Exception(error))
        } else {
            val data = JSObject()
            data.put("code", code)
            call.reject(message, code, data)
        }
    }
}
