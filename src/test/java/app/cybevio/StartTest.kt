/*
 * Starts the app with nothing stored and checks that MainActivity shows its setup panel instead of
 * content, with its two sign-in buttons and an address hint. The hint depends on
 * SetupServer.localIp, so the test branches on that result instead of assuming the machine has a
 * network.
 */
package app.cybevio

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test fun launcherWithNothingSetUpShowsTheSetupPanel() {
        val a = Launch.launcher()
        assertTrue(a is MainActivity)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.setupPanel).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.content).visibility)
        assertEquals("Xtream login", a.findViewById<Button>(R.id.btnXtream).text.toString())
        assertEquals("M3U link", a.findViewById<Button>(R.id.btnUrl).text.toString())
        // The phone address shows where the machine has a LAN address.
        val ip = SetupServer.localIp()
        val address = a.findViewById<TextView>(R.id.setupAddress).text.toString()
        if (ip == null) assertEquals("Enter your login below.", address)
        else assertTrue(address, address.contains("http://$ip:80"))
    }
}
