/*
 * The app's entry activity: Capacitor's bridge activity with the customer display plugin added.
 */
package uk.co.solvetia.eposlite

import android.os.Bundle
import com.cyleto.capacitor.customerdisplay.CustomerDisplayPlugin
import com.getcapacitor.BridgeActivity

/** The app's start: Capacitor's activity, with the customer display plugin registered. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate, which builds the bridge from the plugins registered so
        // far.
        registerPlugin(CustomerDisplayPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
