/*
 * A started app answers isAvailable, which shows the plugin was registered and reachable through
 * the bridge.
 */
package uk.co.solvetia.eposlite

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithThePluginAnsweringThePage() {
        val answer = RunningApp().call("isAvailable")

        assertTrue(answer.getBoolean("success"))
        assertEquals(true, answer.getJSONObject("data").getBoolean("available"))
    }
}
