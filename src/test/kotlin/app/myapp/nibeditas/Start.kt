package app.myapp.nibeditas

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as its host would (README: `mvn -q test -Dtest=Start`): Robolectric launches
 * MainActivity while the stubs/ portal runs, and this prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch()
        val screen = activity.window.decorView
        println(
            when {
                // Checked in this order; the web view is reported only when neither other screen
                // is visible.
                screen.shown(R.id.updateLayout) -> "Screen: update"
                screen.shown(R.id.offlineLayout) -> "Screen: offline"
                else -> "Screen: web view at ${activity.webView().url}"
            }
        )
        // Printed only if some toast was shown during start-up.
        toast()?.let { println("Toast: $it") }
    }
}
