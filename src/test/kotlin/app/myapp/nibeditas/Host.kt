package app.myapp.nibeditas

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothSocket
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/**
 * The page the app ends on once the version check passes or fails; the tests expect the web view
 * at this URL after launch() and after Retry.
 */
const val LOGIN = "https://portal.example/login.php"
const val PRINTER = "00:11:22:33:44:55"

/** Grants the Bluetooth permissions and pairs the devices (address to device class) before the app starts. */
fun pair(vararg devices: Pair<String, Int>) {
    // Tests that need the permissions missing deny them after calling this.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    val paired = devices.map { (address, deviceClass) ->
        ShadowBluetoothDevice.newInstance(address).also {
            // Tests match this name in the printer list's items and in the connection status text.
            shadowOf(it).setName("Device $address")
            shadowOf(it).setBluetoothClass(BluetoothClass(deviceClass))
        }
    }
    // Replaces the whole bonded set, so pair() with no arguments leaves no device paired.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired.toSet())
}

/** The RFCOMM socket that Robolectric shares among all devices: the printer's end. */
fun printerSocket(): BluetoothSocket =
    ShadowBluetoothDevice.newInstance(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID())

/** Starts MainActivity as Android would, with the stubs/ portal answering, and lets the version check finish. */
fun launch(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Robolectric's WebView loads nothing and calls no client callbacks by itself, so the
    // page-load callbacks are run here by hand.
    shadowOf(activity.webView()).performSuccessfulPageLoadClientCallbacks() // the browser's part
    // Ends on either outcome of the version check: a page was loaded, or the update screen shows.
    await { activity.webView().url != null || activity.findViewById<View>(R.id.updateLayout).isShown }
    return activity
}

/** Runs the main looper until [done] holds, as the app finishes its work on other threads. */
fun await(done: () -> Boolean) {
    // 10_000_000_000 ns is 10 s.
    val deadline = System.nanoTime() + 10_000_000_000
    while (true) {
        // Idles before each check, so work posted to the main looper has run before the check. The
        // check comes before the deadline test, so a condition that holds at the deadline still
        // passes.
        idle()
        if (done()) return
        check(System.nanoTime() < deadline) { "timed out waiting" }
        // Gives the app's other threads time to progress between checks.
        Thread.sleep(10)
    }
}

fun MainActivity.webView(): WebView = findViewById(R.id.webView)

/** Follows a link as page script would, and lets the browser load it. */
@Suppress("DEPRECATION")
fun MainActivity.follow(url: String): Boolean =
    shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), url).also { idle() }

/** The browser's part: the pages that its history holds. */
fun MainActivity.browsed(vararg urls: String) = urls.forEach { shadowOf(webView()).pushEntryToHistory(it) }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Calls the page bridge as page script would. */
fun MainActivity.bridge(method: String, vararg args: Any): Any? {
    val bridge = shadowOf(webView()).getJavascriptInterface("AndroidBridge")
    // Picks the first method with that name, so overloads aren't told apart. The arguments must
    // fit its parameter count and types or invoke throws.
    return bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
}

/**
 * Null until some popup has been shown. Otherwise it is the last popup shown, even one already
 * dismissed.
 */
fun latestPopup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

/**
 * Null until a toast is shown. After that the last text stays, so a wait must look for text the
 * earlier toasts didn't have.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

/**
 * Reads only this view's own visibility, unlike View.isShown, which also needs every parent
 * visible.
 */
fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** The browser's part: the main frame fails to load. */
fun MainActivity.failMainFrame() {
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(LOGIN)
        // The error counts as a page failure only for the main frame, which shows the offline
        // screen.
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
    // Calls the request-and-error overload of onReceivedError directly.
    shadowOf(webView()).webViewClient.onReceivedError(webView(), request, error)
}
