/*
 * Walks the login manager from first setup through adding a second login, switching between
 * logins, viewing a saved login's fields and removing both. Logins are reached from the menu key's
 * chooser and then by name. As the assertions show, the positive button uses a login, the neutral
 * one edits it and the negative one removes it. Sign-ins finish in the background, so each step
 * waits on Store.account.
 */
package app.cybevio

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoginsTest : AppTest() {
    /**
     * The current texts of the shown dialog's text fields, in view order.
     */
    private fun fields() = Launch.views(Launch.dialog().window!!.decorView).filterIsInstance<EditText>().map { it.text.toString() }

    private fun logins(a: MainActivity, pick: String) {
        Launch.key(a, KeyEvent.KEYCODE_MENU)
        Launch.choose("Logins")
        Launch.choose(pick)
    }

    @Test fun addSwitchEditAndRemoveLogins() {
        val a = Launch.launcher() as MainActivity
        a.findViewById<View>(R.id.btnXtream).performClick()
        // The name, server, user and password fill the four fields in that order.
        Launch.fill(Launch.dialog(), "Home", Stub.server, "demo", "demo123")
        Launch.waitFor("home login") { Store.account?.name == "Home" }

        logins(a, "+  Add another login")
        assertEquals(listOf("", "", "", ""), fields())
        // The server is given without a scheme here, and the edit form further down shows how it
        // was saved.
        Launch.fill(Launch.dialog(), "Backup", "localhost:${Stub.port}", "demo", "demo123")
        Launch.waitFor("backup login") { Store.account?.name == "Backup" }
        assertEquals(listOf("Home", "Backup"), Store.accounts().map { it.name })

        logins(a, "Home")
        Launch.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Using Home", Launch.toast())
        Launch.waitFor("lists for Home") { Store.account?.name == "Home" && Launch.rows(a, R.id.channels).isNotEmpty() }

        logins(a, "Backup")
        Launch.press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(listOf("Backup", "http://localhost:${Stub.port}", "demo", "demo123"), fields())
        Launch.press(DialogInterface.BUTTON_NEGATIVE)

        // Removing the login in use moves to the next one, and removing the last goes back to setup.
        logins(a, "Home")
        Launch.press(DialogInterface.BUTTON_NEGATIVE)
        // With no values, fill just presses the positive button, confirming the removal.
        Launch.fill(Launch.dialog())
        assertEquals("Backup", Store.account?.name)
        logins(a, "Backup")
        Launch.press(DialogInterface.BUTTON_NEGATIVE)
        Launch.fill(Launch.dialog())
        assertNull(Store.account)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.setupPanel).visibility)
    }
}
