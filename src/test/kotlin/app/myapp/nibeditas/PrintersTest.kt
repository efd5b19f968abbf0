/*
 * Drives the app's Bluetooth printer handling under Robolectric. Each test pairs shadow devices
 * with pair(), starts MainActivity with launch() and then calls bridge methods as page script
 * would. Connection work finishes off the main thread, so results are polled with await() rather
 * than asserted at once. The shadow RFCOMM socket is shared by all devices, so closing
 * printerSocket() makes later connection attempts fail. Popups and toasts are read back from the
 * latest ones Robolectric recorded.
 */
package app.myapp.nibeditas

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 8: scanning for, selecting and connecting to Bluetooth printers. */
@RunWith(RobolectricTestRunner::class)
class PrintersTest {
    /**
     * Paired with class 0x20C beside the printer's 1664, so the scan can be seen to leave it out.
     */
    private val phone = "66:77:88:99:AA:BB"

    private fun printerList() = latestPopup().contentView.findViewById<ListView>(R.id.printerListView)

    @Test
    fun scanShowsPairedPrintersAndATapConnects() {
        // Two paired devices yield one list row, the one of class 1664, labelled with the device
        // name, a newline, then the address.
        pair(phone to 0x20C, PRINTER to 1664)
        val activity = launch()
        activity.bridge("scanPrinters")
        assertTrue(latestPopup().isShowing)
        val list = printerList()
        assertEquals(1, list.adapter.count)
        assertEquals("Device $PRINTER\n$PRINTER", list.adapter.getItem(0))

        // The tap dismisses the popup at once, but the connection completes later, hence the
        // await.
        list.performItemClick(null, 0, 0)
        assertFalse(latestPopup().isShowing)
        await { activity.bridge("isPrinterConnected") == true }

        activity.bridge("scanPrinters")
        latestPopup().contentView.findViewById<View>(R.id.btnClosePopup).performClick()
        assertFalse(latestPopup().isShowing)
    }

    @Test
    fun scanAsksForMissingPermissions() {
        pair(PRINTER to 1664)
        // Denying here overrides the grant that pair() made, so the scan must request both
        // permissions first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        val activity = launch()
        activity.bridge("scanPrinters")
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)))

        // A denied result gives a toast and opens no popup. Granting and repeating the callback
        // with the same request code then runs the scan after all.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PERMISSION_DENIED })
        assertEquals("Bluetooth permissions required for printing", toast())
        assertEquals(null, latestPopup())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PERMISSION_GRANTED })
        assertEquals(1, printerList().adapter.count)
    }

    @Test
    fun selectPrinterConnectsOrToastsTheFailure() {
        pair(PRINTER to 1664)
        val activity = launch()
        activity.bridge("selectPrinter", PRINTER)
        await { activity.bridge("isPrinterConnected") == true }

        // This is the socket every connection shares, so once it is closed the next select fails
        // and the state returns to not connected.
        printerSocket().close() // the printer goes away
        activity.bridge("selectPrinter", PRINTER)
        await { toast()?.startsWith("Failed to connect") == true }
        assertEquals(false, activity.bridge("isPrinterConnected"))

        // An invalid address still reaches the failure toast, with the given text echoed after the
        // colon.
        activity.bridge("selectPrinter", "printer") // not an address
        await { toast()?.startsWith("Failed to connect: printer") == true }
    }

    @Test
    fun startAsksToEnableASwitchedOffAdapter() {
        // No devices are paired, but permissions are granted and the adapter stays off. Startup
        // therefore asks to enable it, and each result code gives its own toast.
        pair()
        val activity = launch()
        val enable = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.action)
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null)
        assertEquals("Bluetooth enabled", toast())
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null)
        assertEquals("Bluetooth is required for printing", toast())
    }
}
