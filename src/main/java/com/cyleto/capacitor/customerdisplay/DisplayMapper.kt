/*
 * Turns Android Display objects into JSObjects with id, name, pixel size and density, for the
 * getDisplays result and the displaysChanged event.
 */
package com.cyleto.capacitor.customerdisplay

import android.util.DisplayMetrics
import android.view.Display
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

object DisplayMapper {
    /**
     * Convert an Android [Display] into the JS-facing shape.
     *
     * Density is reported via [DisplayMetrics.density] (DPR).
     */
    fun toJs(display: Display): JSObject {
        // Real metrics give the full display size in pixels, without subtracting system
        // decorations.
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        display.getRealMetrics(metrics)
        val payload = JSObject()
        payload.put("displayId", display.displayId)
        payload.put("name", display.name)
        payload.put("width", metrics.widthPixels)
        payload.put("height", metrics.heightPixels)
        payload.put("density", metrics.density)
        return payload
    }

    fun toJsArray(displays: Array<Display>): JSArray {
        val array = JSArray()
        // Keeps the input order, so the JS list matches the order DisplayManager returned.
        for (display in displays) {
            array.put(toJs(display))
        }
        return array
    }
}
