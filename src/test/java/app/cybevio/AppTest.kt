/*
 * Base for the screen tests: Robolectric runs each subclass, and after every test Launch closes
 * every activity it started.
 */
package app.cybevio

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Closes what a test started, so the next one begins with none of its servers or players. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After fun closeActivities() = Launch.closeAll()
}
