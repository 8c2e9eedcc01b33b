/*
 * Signs in through the Xtream dialog on the setup panel and checks the loaded live section, the
 * saved login and the refusals.
 */
package app.cybevio

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    private fun signIn(server: String, user: String, pass: String): MainActivity {
        val a = Launch.launcher() as MainActivity
        a.findViewById<View>(R.id.btnXtream).performClick()
        // The four fields are filled in order: name, server, username and password.
        Launch.fill(Launch.dialog(), "Home", server, user, pass)
        return a
    }

    @Test fun xtreamLoginLoadsTheLiveSectionAndIsKept() {
        val a = signIn(Stub.server, "demo", "demo123")
        Launch.waitFor("channels") { Launch.rows(a, R.id.channels).isNotEmpty() }
        val groups = Launch.rows(a, R.id.groups)
        assertTrue(groups.toString(), groups.containsAll(listOf("All channels | 4", "News | 2", "Sports | 1")))
        // Each row starts with the channel name, so startsWith matches whatever follows the name.
        assertTrue(Launch.rows(a, R.id.channels).toString(), Launch.rows(a, R.id.channels).any { it.startsWith("News One") })
        assertEquals("demo", Store.account?.user)
        // A new start of the app opens home with the saved login.
        assertTrue(Launch.launcher() is HomeActivity)
    }

    @Test fun serverWithATrailingSlashIsTheSamePortal() {
        val a = signIn(Stub.server + "/", "demo", "demo123")
        Launch.waitFor("channels") { Launch.rows(a, R.id.channels).isNotEmpty() }
        // The account id ignores a trailing slash on the server, so both forms map to one saved
        // login.
        assertEquals(XtreamAccount(Stub.server, "demo", "demo123").id, Store.account!!.id)
    }

    @Test fun wrongPasswordShowsTheServersReason() {
        val a = signIn(Stub.server, "demo", "wrong")
        Launch.waitFor("login failed") { Launch.dialogShows("Login failed") }
        // The server's reason is shown in the error dialog, and no account is saved.
        assertTrue(Launch.dialogShows("Wrong username or password."))
        assertNull(Store.account)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.setupPanel).visibility)
    }

    @Test fun emptyServerIsRefused() {
        signIn("", "demo", "demo123")
        // An empty server is refused with a toast, and no account is saved.
        assertEquals("Server and username are required", Launch.toast())
        assertNull(Store.account)
    }
}
