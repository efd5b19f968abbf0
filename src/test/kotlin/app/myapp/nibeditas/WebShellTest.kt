/*
 * Exercises the web shell around the portal: the startup version check, in-app versus outside
 * links, the offline screen, the file chooser and back handling. serveVersion points the stub
 * portal at a temp file through the portal.versionFile system property. The @After method clears
 * that property, so later tests read the default file again. Page loads, errors and history are
 * supplied by hand through the Host helpers. Started activities and their results are read and fed
 * back through the activity's shadow.
 */
package app.myapp.nibeditas

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-5: start and version check, browsing, offline screen, file upload, back button. */
@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    @After
    fun servedVersion() {
        System.clearProperty("portal.versionFile")
    }

    /**
     * A null body deletes the fresh temp file, so the portal answers 404 for the version file.
     */
    private fun serveVersion(json: String?) {
        val file = File.createTempFile("version", ".json").apply { deleteOnExit() }
        if (json == null) file.delete() else file.writeText(json)
        System.setProperty("portal.versionFile", file.path)
    }

    @Test
    fun newerVersionShowsUpdateScreenThatBackCloses() {
        // versionCode 2 is taken as newer than the app, so the update screen shows and the login
        // page is never loaded.
        serveVersion("""{"versionCode": 2, "updateUrl": "https://portal.example/download/app.apk"}""")
        val activity = launch()
        assertTrue(activity.window.decorView.shown(R.id.updateLayout))
        assertNull(activity.webView().url)

        activity.findViewById<View>(R.id.btnUpdate).performClick()
        val update = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals("https://portal.example/download/app.apk", update.dataString)
        // Back on the update screen finishes the activity rather than going anywhere else.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sameVersionOrPortalErrorLoadsLogin() {
        // The default version file leads to the login page, and so does a 404, as the second
        // launch shows.
        assertEquals(LOGIN, launch().webView().url)
        serveVersion(null)
        val activity = launch()
        assertEquals(LOGIN, activity.webView().url)
        assertFalse(activity.window.decorView.shown(R.id.updateLayout))
    }

    @Test
    fun linksLoadInsideOrOpenOutside() {
        val activity = launch()
        // A true result means the app took the link over; it loads same-host pages into the
        // WebView itself.
        assertTrue(activity.follow("https://portal.example/collector/home.php"))
        assertEquals("https://portal.example/collector/home.php", activity.webView().url)

        // A link to another host goes out as an ACTION_VIEW intent.
        activity.follow("https://maps.example.com/place")
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://maps.example.com/place", outside.dataString)

        // An intent: URI is parsed into its scheme, data and package and made browsable, while the
        // WebView stays on the last page.
        activity.follow("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")
        val parsed = shadowOf(activity).nextStartedActivity
        assertEquals("zxing://scan/", parsed.dataString)
        assertEquals("com.example.scanner", parsed.`package`)
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("https://portal.example/collector/home.php", activity.webView().url)
    }

    @Test
    fun loadErrorShowsOfflineScreenWithRetryAndSettings() {
        val activity = launch()
        val screen = activity.window.decorView
        activity.follow("https://portal.example/a.php")
        // A main-frame error hides the WebView behind the offline screen. Retry then reloads
        // LOGIN, not the page that failed.
        activity.failMainFrame()
        assertTrue(screen.shown(R.id.offlineLayout))
        assertFalse(screen.shown(R.id.webView))

        activity.findViewById<View>(R.id.btnNetworkSettings).performClick()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertFalse(screen.shown(R.id.offlineLayout))
        assertTrue(screen.shown(R.id.webView))
        assertEquals(LOGIN, activity.webView().url)
    }

    @Test
    fun fileChooserReturnsChosenFileOrNothing() {
        val activity = launch()
        val chrome = shadowOf(activity.webView()).webChromeClient
        val received = mutableListOf<Array<Uri>?>()
        val chosen = Uri.parse("content://media/external/images/1")

        // The first chooser's intent answers both requests: OK delivers the chosen Uri to the
        // first callback, and CANCELED delivers null to the second.
        chrome.onShowFileChooser(activity.webView(), ValueCallback { received.add(it) }, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(chosen))

        chrome.onShowFileChooser(activity.webView(), ValueCallback { received.add(it) }, null)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(chosen), received[0]!!.toList())
        assertNull(received[1])
    }

    @Test
    fun backWarnsThenGoesBackInHistory() {
        val activity = launch()
        activity.follow("https://portal.example/a.php")
        activity.browsed(LOGIN, "https://portal.example/a.php")
        // The first back only warns with a toast; the second goes back in history instead of
        // exiting.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press back again to exit", toast())
        assertEquals("https://portal.example/a.php", activity.webView().url)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(LOGIN, activity.webView().url)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backClosesTheOfflineScreen() {
        val activity = launch()
        // From the offline screen, back finishes at once, with no warning.
        activity.failMainFrame()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
