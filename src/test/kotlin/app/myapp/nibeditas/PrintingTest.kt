/*
 * Checks the page bridge and receipt printing end to end. Page script calls go through bridge(),
 * receipts come from the stub portal by collection and store id, and the preview popup turns them
 * into text that a paired printer receives over the shared shadow socket. The preview helper waits
 * for a new popup, since an earlier one stays the latest until it is replaced. The printing test
 * drains the socket's sink while polling, because the write happens off the main thread, and then
 * compares every byte. Other tests cover paper-width rewrapping, popup buttons, the default store
 * and how failures are reported.
 */
package app.myapp.nibeditas

import android.view.View
import android.widget.ListView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6 and 7: the page bridge and receipt printing. */
@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    /**
     * Takes Ints so byte values can be written unsigned; toByte keeps the low eight bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** Page script asks for a receipt; returns the preview popup's view once it shows. */
    private fun MainActivity.preview(collectionId: Int): View {
        // Kept so the new popup can be told apart from an earlier one that is still reported as
        // latest.
        val before = latestPopup()
        bridge("printReceipt", collectionId)
        await { latestPopup() != before && latestPopup().isShowing }
        return latestPopup().contentView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun pageLoadInjectsBridgeUnlessOffline() {
        // Built without launch(), so no page callbacks run and the test calls onPageFinished by
        // hand.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { activity.webView().url != null } // the version check's load, with no page callbacks
        val client = shadowOf(activity.webView()).webViewClient
        // After a main-frame error, finishing the page evaluates no script. After Retry, the same
        // callback injects the AndroidWebView object and a window.print override.
        activity.failMainFrame()
        client.onPageFinished(activity.webView(), LOGIN)
        assertNull(shadowOf(activity.webView()).lastEvaluatedJavascript)

        activity.findViewById<View>(R.id.btnRetry).performClick()
        client.onPageFinished(activity.webView(), LOGIN)
        val script = shadowOf(activity.webView()).lastEvaluatedJavascript
        assertTrue(script.contains("window.AndroidWebView = {"))
        assertTrue(script.contains("window.print = function() {"))
    }

    @Test
    fun bridgeGoBackGoesBackOrCloses() {
        val activity = launch()
        activity.follow("https://portal.example/a.php")
        // History holds LOGIN then a.php, so the first goBack lands on LOGIN. The second, with
        // nothing earlier, finishes the activity.
        activity.browsed(LOGIN, "https://portal.example/a.php")
        activity.bridge("goBack")
        assertEquals(LOGIN, activity.webView().url)
        assertFalse(activity.isFinishing)
        activity.bridge("goBack")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun printReceiptSendsEscPosToThePrinter() {
        pair(PRINTER to 1664)
        val activity = launch()
        // Taken before connecting: the shadow socket is shared, so this sink later holds what the
        // app writes to the printer.
        val sink = shadowOf(printerSocket()).outputStreamSink
        // The page URL supplies store_id 12, which the receipt request sends along with collection
        // 1001.
        activity.follow("https://portal.example/collector/collection.php?store_id=12&collection_id=1001")
        val popup = activity.preview(1001)
        assertTrue(popup.text(R.id.tvReceiptPreview).startsWith("Corner Store\n"))
        assertTrue(popup.text(R.id.tvReceiptPreview).contains("\nCollection #1001\n"))
        popup.findViewById<View>(R.id.rb80mm).performClick()
        // Read after picking 80mm, so the expected bytes carry the 48-column wrap.
        val text = popup.text(R.id.tvReceiptPreview)

        popup.findViewById<ListView>(R.id.printerListView).performItemClick(null, 0, 0)
        await { popup.text(R.id.tvConnectionStatus) == "Status: Connected to Device $PRINTER" }
        popup.findViewById<View>(R.id.btnPrintReceipt).performClick()
        val printed = ByteArrayOutputStream()
        // The drain runs inside the poll, so bytes written off the main thread keep being
        // collected until the success toast appears.
        await {
            while (sink.available() > 0) printed.write(sink.read())
            toast() == "Print successful"
        }

        // Eight bytes per row for 32 rows: it / 8 is the row and it % 8 the byte within it. Rows 4
        // to 27 have bytes 1 to 6 set to 0xFF, and every other byte is zero.
        val logo = ByteArray(8 * 32) { if (it / 8 in 4 until 28 && it % 8 in 1..6) -1 else 0 }
        // The expected output is leading bytes and the logo, then the preview text verbatim, then
        // trailing bytes with the collection id after a fixed prefix.
        val expected = bytes(0x1B, 0x40, 0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 8, 0, 32, 0) + logo +
            bytes(0x0A, 0x1B, 0x61, 0) + text.toByteArray() +
            bytes(0x1B, 0x61, 1, 0x0A, 0x0A, 0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x6B, 73, 6) + "{B1001".toByteArray() +
            bytes(0x0A, 0x0A, 0x1B, 0x64, 3, 0x1D, 0x56, 66, 0)
        assertArrayEquals(expected, printed.toByteArray())
        assertFalse(latestPopup().isShowing)
    }

    @Test
    fun paperSizeRewrapsAt48Or32Columns() {
        val activity = launch()
        activity.follow("https://portal.example/collector/collection.php?store_id=12")
        val popup = activity.preview(1001)
        popup.findViewById<View>(R.id.rb80mm).performClick()
        // Lines are cut at exactly 48 characters, not at spaces: "Thank you for your payment. " is
        // 28 characters and "Please keep this rec" the next 20.
        assertTrue(popup.text(R.id.tvReceiptPreview).endsWith(
            "\nThank you for your payment. Please keep this rec\neipt as proof of collection.\n\n"))
        // At 58mm the cut falls at 32, so the next line begins with "se", and the 32-dash rule
        // fits exactly on one line.
        popup.findViewById<View>(R.id.rb58mm).performClick()
        assertTrue(popup.text(R.id.tvReceiptPreview).contains("\n${"-".repeat(32)}\nCollection #1001\n"))
        assertTrue(popup.text(R.id.tvReceiptPreview).endsWith(
            "\nThank you for your payment. Plea\nse keep this receipt as proof of\n collection.\n\n"))
    }

    @Test
    fun storeDefaultsTo50AndPopupButtons() {
        val activity = launch()
        // No page was followed, so store 50 is used, as the go-back-to-store URL shows. Each
        // preview call opens a fresh popup.
        activity.preview(1003).findViewById<View>(R.id.btnCancelPopup).performClick()
        assertFalse(latestPopup().isShowing)

        activity.preview(1003).findViewById<View>(R.id.btnGoBackStore).performClick()
        assertFalse(latestPopup().isShowing)
        assertEquals("https://portal.example/collector/store-collections.php?store_id=50", activity.webView().url)
    }

    @Test
    fun errorsToastOrShowInTheStatus() {
        pair(PRINTER to 1664)
        val activity = launch()
        // From the login page the receipt for 1001 is expected to be missing, and the failure
        // shows only as a toast.
        activity.bridge("printReceipt", 1001)
        await { toast() == "Failed to fetch receipt text" }

        printerSocket().close() // the printer refuses
        val popup = activity.preview(1003)
        // The print button stays disabled before a connection and after a failed one, while the
        // failure goes to the status line.
        assertFalse(popup.findViewById<View>(R.id.btnPrintReceipt).isEnabled)
        popup.findViewById<ListView>(R.id.printerListView).performItemClick(null, 0, 0)
        await { popup.text(R.id.tvConnectionStatus) == "Status: Connection Failed" }
        assertFalse(popup.findViewById<View>(R.id.btnPrintReceipt).isEnabled)
    }
}
