/*
 * Hosts a web portal in a WebView and connects it to a Bluetooth receipt printer. At start a
 * background request reads a version JSON: if the installed version code is lower, an update layer
 * blocks the app, otherwise, or on any failure, the login page loads. After each page finishes, an
 * injected script defines window.AndroidWebView and routes window.print() to the AndroidBridge
 * interface. printReceipt fetches the receipt text on a worker thread, stores it in
 * pendingReceiptText and pendingCollectionId, and opens a preview popup. From that popup the user
 * connects over an RFCOMM socket and sends ESC/POS bytes: logo, wrapped text, barcode, then a cut.
 * The socket, its stream and the connection flags are shared between the UI thread and worker
 * threads.
 */
package app.myapp.nibeditas

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsetsController
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.UUID

import kotlin.concurrent.thread

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request codes that route results back to onActivityResult and
         * onRequestPermissionsResult; the Bluetooth enable request uses the literal 1002 in both
         * places instead.
         */
        private const val FILE_CHOOSER_REQUEST_CODE = 2001
        private const val REQUEST_BLUETOOTH_PERMISSIONS = 1001
        /**
         * Service record UUID that connectToPrinter passes to createRfcommSocketToServiceRecord.
         */
        private val PRINTER_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    // Fullscreen elements
    private lateinit var updateLayout: LinearLayout
    private lateinit var btnUpdate: Button

    // Offline layer
    private lateinit var offlineLayout: LinearLayout
    private lateinit var btnNetworkSettings: Button
    private lateinit var btnRetry: Button

    /**
     * Set to true only on the UI thread, when the server reports a newer version code; it then
     * keeps the progress bar hidden and makes back finish the activity.
     */
    private var isUpdateRequired = false

    /**
     * Time in milliseconds of the last back press; handleBackNavigation compares it with
     * BACK_PRESS_INTERVAL to detect a second press.
     */
    private var backPressedTime: Long = 0
    private val BACK_PRESS_INTERVAL: Long = 2000
    /**
     * Pending WebView file request, held from onShowFileChooser until onActivityResult answers it;
     * it is cleared after each answer so a request is answered only once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // Bluetooth related variables
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Assigned on the worker thread in connectToPrinter and read by printToPrinter; a new
     * connection closes and replaces the previous socket.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    /**
     * Set to true only after connect() returns without throwing, and reset to false on any
     * connection exception.
     */
    private var isPrinterConnected = false
    private var selectedPrinterAddress: String? = null

    // Receipt text awaiting print and the selected paper width
    private var pendingReceiptText: String? = null
    /**
     * Collection id of the receipt in pendingReceiptText; printToPrinter encodes it into the
     * barcode.
     */
    private var pendingCollectionId: Int? = null
    /**
     * Shared by the preview popup and the print button; 80 selects 48 columns and any other value
     * selects 32.
     */
    private var activePaperWidthMm: Int = 58 // 58mm paper by default

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // Views are bound first because every later step touches lateinit fields. The bridge is
        // registered here, before any page loads, because checkAppVersion loads its first URL only
        // later, from a worker thread through runOnUiThread.
        initializeViews()
        setupWebView()
        setupBluetooth()
        checkAppVersion()
        handleBackNavigation()
        setupJavaScriptInterface()
        
        // Posting defers the system bar styling until the current UI pass has finished and the
        // decor view is set up.
        window.decorView.post {
            setupSystemBarsColor()
        }
    }

    private fun initializeViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        updateLayout = findViewById(R.id.updateLayout)
        btnUpdate = findViewById(R.id.btnUpdate)
        offlineLayout = findViewById(R.id.offlineLayout)
        btnNetworkSettings = findViewById(R.id.btnNetworkSettings)
        btnRetry = findViewById(R.id.btnRetry)

        btnNetworkSettings.setOnClickListener {
            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
            startActivity(intent)
        }

        // The WebView is made visible again before loading so that onProgressChanged, which checks
        // the offline layer, shows the progress bar for the retry.
        btnRetry.setOnClickListener {
            offlineLayout.visibility = View.GONE
            webView.visibility = View.VISIBLE
            triggerLoadingAnimation()
            webView.loadUrl("https://portal.example/login.php")
        }
    }

    private fun triggerLoadingAnimation() {
        val animUp = AnimationUtils.loadAnimation(this, R.anim.fade_slide_up)
        progressBar.startAnimation(animUp)
    }

    private fun setupWebView() {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.setSupportZoom(false)
        webSettings.textZoom = 100
        // Returning true for multi-touch events consumes pinch gestures, so the page cannot be
        // zoomed; single-finger events return false and reach the page.
        webView.setOnTouchListener { _, event -> event.pointerCount > 1 }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The bar is shown only while a load is incomplete, no update is pending and the
                // offline layer is hidden. The animation replays only on the change from GONE, not
                // on every progress tick.
                if (newProgress < 100 && !isUpdateRequired && offlineLayout.visibility != View.VISIBLE) {
                    if (progressBar.visibility == View.GONE) triggerLoadingAnimation()
                    progressBar.visibility = View.VISIBLE
                } else {
                    progressBar.visibility = View.GONE
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // An earlier request still waiting is answered with null before it is replaced, so
                // it does not stay open.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                try {
                    // The page's own chooser intent is used when available; otherwise a generic
                    // openable picker accepting any type is launched.
                    val intent = fileChooserParams?.createIntent()
                    if (intent != null) {
                        startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
                    } else {
                        val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT)
                        fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE)
                        fallbackIntent.type = "*/*"
                        startActivityForResult(fallbackIntent, FILE_CHOOSER_REQUEST_CODE)
                    }
                    return true
                } catch (e: Exception) {
                    // On failure the callback is answered with null and cleared, and false is
                    // returned so WebView knows no chooser was shown.
                    e.printStackTrace()
                    this@MainActivity.filePathCallback?.onReceiveValue(null)
                    this@MainActivity.filePathCallback = null
                    Toast.makeText(this@MainActivity, "Cannot open file chooser", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("intent://")) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (!isPortalUrl(url)) {
                    try {
                        val externalIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        externalIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                        startActivity(externalIntent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
                view.loadUrl(url)
                return true
            }

            // Both scheme and host must match, ignoring case: an http link to the same host counts
            // as external. A missing scheme or host makes the comparison false.
            private fun isPortalUrl(url: String): Boolean {
                val uri = Uri.parse(url)
                return uri.scheme.equals("https", ignoreCase = true) &&
                    uri.host.equals("portal.example", ignoreCase = true)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The bridge is injected again after every page load, because each navigation
                // drops the previous page's JavaScript globals; nothing is injected while the
                // offline layer is showing.
                if (offlineLayout.visibility != View.VISIBLE) {
                    progressBar.visibility = View.GONE
                    // Inject the bridge script so window.print() is routed to the receipt printer
                    injectAndroidBridge()
                    val webViewFadeIn = AnimationUtils.loadAnimation(this@MainActivity, android.R.anim.fade_in)
                    webView.startAnimation(webViewFadeIn)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures switch to the offline layer; failed images or scripts
                // inside a loaded page are ignored.
                if (request.isForMainFrame) {
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        webView.visibility = View.GONE
                        val animUp = AnimationUtils.loadAnimation(this@MainActivity, R.anim.fade_slide_up)
                        offlineLayout.startAnimation(animUp)
                        offlineLayout.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Injects javascript to define the AndroidWebView API and
     * redefine the standard window.print() to print the current collection's receipt.
     */
    private fun injectAndroidBridge() {
        // AndroidWebView is defined only if the page has not defined it, while window.print is
        // always replaced. The replacement reads collection_id from the page's query string: with
        // "?store_id=7&collection_id=15" it calls printReceipt(15); without the parameter it only
        // logs a console warning.
        val scriptText = "if (typeof AndroidWebView === 'undefined') {" +
            "  window.AndroidWebView = {" +
            "    goBack: function() { AndroidBridge.goBack(); }," +
            "    printReceipt: function(id) { AndroidBridge.printReceipt(id); }," +
            "    scanPrinters: function() { AndroidBridge.scanPrinters(); }," +
            "    selectPrinter: function(address) { AndroidBridge.selectPrinter(address); }," +
            "    isConnected: function() { return AndroidBridge.isPrinterConnected(); }" +
            "  };" +
            "}" +
            "window.print = function() {" +
            "  var urlParams = new URLSearchParams(window.location.search);" +
            "  var collectionId = urlParams.get('collection_id');" +
            "  if (collectionId) {" +
            "    AndroidWebView.printReceipt(parseInt(collectionId));" +
            "  } else {" +
            "    console.warn('AndroidBridge: No collection_id found for standard print().');" +
            "  }" +
            "};"
        webView.evaluateJavascript(scriptText, null)
    }

    private fun setupJavaScriptInterface() {
        // Exposes the bridge to every page in this WebView as the global AndroidBridge, which the
        // injected script calls.
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")
    }

    /**
     * Inflates a popup layout into a focusable popup window with a transparent background.
     */
    private fun createPopup(layoutId: Int): PopupWindow {
        // The view is inflated with no parent, and the popup is full width and as tall as its
        // content. The final true makes it focusable so it takes input ahead of the WebView.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(layoutId, null)

        val popupWindow = PopupWindow(
            popupView,
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            true
        )

        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.animationStyle = android.R.style.Animation_Dialog
        return popupWindow
    }

    /**
     * Constructs the popup_receipt_preview view dynamically and presents it.
     */
    private fun showReceiptPreviewPopup(storeId: String) {
        // Reads pendingReceiptText and activePaperWidthMm, filled in by printReceipt, together
        // with the current connection fields, so it must be shown after the receipt text is
        // stored.
        val popupWindow = createPopup(R.layout.popup_receipt_preview)
        val popupView = popupWindow.contentView

        val tvReceiptPreview = popupView.findViewById<TextView>(R.id.tvReceiptPreview)
        val tvConnectionStatus = popupView.findViewById<TextView>(R.id.tvConnectionStatus)
        val listView = popupView.findViewById<ListView>(R.id.printerListView)
        val btnPrint = popupView.findViewById<Button>(R.id.btnPrintReceipt)
        val btnCancel = popupView.findViewById<Button>(R.id.btnCancelPopup)
        val btnGoBack = popupView.findViewById<Button>(R.id.btnGoBackStore)
        val rgPaperSize = popupView.findViewById<RadioGroup>(R.id.rgPaperSize)
        val rb58mm = popupView.findViewById<RadioButton>(R.id.rb58mm)
        val rb80mm = popupView.findViewById<RadioButton>(R.id.rb80mm)

        // Populate receipt text
        tvReceiptPreview.text = pendingReceiptText?.let { formatTextForLayout(it, activePaperWidthMm) }

        // Set default radio
        if (activePaperWidthMm == 80) {
            rb80mm.isChecked = true
        } else {
            rb58mm.isChecked = true
        }

        // Format text on change
        rgPaperSize.setOnCheckedChangeListener { _, checkedId ->
            activePaperWidthMm = if (checkedId == R.id.rb80mm) 80 else 58
            if (pendingReceiptText != null) {
                val formatted = formatTextForLayout(pendingReceiptText!!, activePaperWidthMm)
                tvReceiptPreview.text = formatted
            }
        }

        // Paired devices shown in the list
        val devices = ArrayList<BluetoothDevice>()
        val deviceNames = ArrayList<String>()

        // Check device permissions and populate
        if (bluetoothAdapter != null && checkBluetoothPermissions()) {
            val pairedDevices: Set<BluetoothDevice>? = bluetoothAdapter?.bondedDevices
            pairedDevices?.forEach { device ->
                devices.add(device)
                // Marks the bonded device whose address matches the connected printer.
                val status = if (isPrinterConnected && selectedPrinterAddress == device.address) " (Connected)" else ""
                deviceNames.add("${device.name ?: "Unknown"}\n${device.address}$status")
            }
        }

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            deviceNames
        )
        listView.adapter = adapter

        // Set connection status
        tvConnectionStatus.text = if (isPrinterConnected) "Status: Connected" else "Status: Disconnected"

        // Enable print button if connected
        btnPrint.isEnabled = isPrinterConnected

        // Device selection logic
        listView.setOnItemClickListener { _, _, position, _ ->
            val selectedDevice = devices[position]
            tvConnectionStatus.text = "Status: Connecting to ${selectedDevice.name}..."
            // The connection runs in the background, and its result updates the status text and
            // enables the print button only on success.
            connectToPrinter(selectedDevice.address) { success ->
                runOnUiThread {
                    if (success) {
                        tvConnectionStatus.text = "Status: Connected to ${selectedDevice.name}"
                        btnPrint.isEnabled = true
                    } else {
                        tvConnectionStatus.text = "Status: Connection Failed"
                        btnPrint.isEnabled = false
                    }
                }
            }
        }

        // Print logic
        btnPrint.setOnClickListener {
            // The text is formatted again at the currently selected width. The popup closes at
            // once because printing continues on its own thread and reports through a toast.
            if (pendingReceiptText != null) {
                val formatted = formatTextForLayout(pendingReceiptText!!, activePaperWidthMm)
                printToPrinter(formatted)
                popupWindow.dismiss()
            }
        }

        // Close logic
        btnCancel.setOnClickListener {
            popupWindow.dismiss()
        }

        // Go back to store collection page logic
        btnGoBack.setOnClickListener {
            popupWindow.dismiss()
            // Leaves the receipt and reloads the store's collection list for the storeId that
            // printReceipt resolved.
            webView.loadUrl("https://portal.example/collector/store-collections.php?store_id=$storeId")
        }

        // Show popup at the center of the screen
        popupWindow.showAtLocation(findViewById<View>(android.R.id.content), Gravity.CENTER, 0, 0)
    }

    /**
     * Formats text for either 32 column (58mm) or 48 column (80mm) thermal printers.
     * Lines longer than the column count are hard-wrapped at the column limit.
     */
    private fun formatTextForLayout(text: String, widthMm: Int): String {
        // Lines are wrapped by character count. A 70-character line at 58 mm (32 columns) becomes
        // lines of 32, 32 and 6. Each input line, including an empty last one after a trailing
        // newline, gets its own "\n", so "a\n" becomes "a\n\n".
        val maxCharsPerLine = if (widthMm == 80) 48 else 32
        val lines = text.split("\n")
        val formattedBuilder = StringBuilder()

        for (line in lines) {
            if (line.length <= maxCharsPerLine) {
                formattedBuilder.append(line).append("\n")
            } else {
                // Split lines that exceed character limit
                var tempLine = line
                while (tempLine.length > maxCharsPerLine) {
                    val chunk = tempLine.substring(0, maxCharsPerLine)
                    formattedBuilder.append(chunk).append("\n")
                    tempLine = tempLine.substring(maxCharsPerLine)
                }
                formattedBuilder.append(tempLine).append("\n")
            }
        }
        return formattedBuilder.toString()
    }

    private fun setupBluetooth() {
        // A null default adapter means the device has no Bluetooth, and all later Bluetooth steps
        // check for null.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not supported", Toast.LENGTH_LONG).show()
            return
        }

        // On Android 12 and later the enable request is sent only when BLUETOOTH_CONNECT is
        // already granted; otherwise nothing is asked. The answer arrives in onActivityResult
        // under 1002.
        if (!bluetoothAdapter!!.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(enableBtIntent, 1002)
            }
        }
    }

    private fun checkBluetoothPermissions(): Boolean {
        // Android 12 and later needs both scan and connect permissions; older versions need fine
        // location.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestBluetoothPermissions() {
        // The answer arrives in onRequestPermissionsResult under REQUEST_BLUETOOTH_PERMISSIONS,
        // which starts the scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE
                ),
                REQUEST_BLUETOOTH_PERMISSIONS
            )
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                REQUEST_BLUETOOTH_PERMISSIONS
            )
        }
    }

    private fun scanForPrinters() {
        // Only already-bonded devices are considered; no discovery is run. Devices with no
        // Bluetooth class are excluded, and an empty list still opens the popup.
        val pairedDevices: Set<BluetoothDevice>? = bluetoothAdapter?.bondedDevices
        val printerDevices = ArrayList<BluetoothDevice>()

        pairedDevices?.forEach { device ->
            // 1664: imaging-class printer device
            if (device.bluetoothClass?.deviceClass == 1664) {
                printerDevices.add(device)
            }
        }
        showPrinterSelectionPopup(printerDevices)
    }

    /**
     * Shows the paired printers in the popup_printer_selection popup; a tap connects to one.
     */
    private fun showPrinterSelectionPopup(printerDevices: List<BluetoothDevice>) {
        val popupWindow = createPopup(R.layout.popup_printer_selection)
        val popupView = popupWindow.contentView

        val listView = popupView.findViewById<ListView>(R.id.printerListView)
        listView.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            printerDevices.map { "${it.name ?: "Unknown"}\n${it.address}" }
        )
        // A tap starts the connection with no callback and closes the popup at once, so the result
        // is shown only by connectToPrinter's toasts.
        listView.setOnItemClickListener { _, _, position, _ ->
            connectToPrinter(printerDevices[position].address)
            popupWindow.dismiss()
        }
        popupView.findViewById<Button>(R.id.btnClosePopup).setOnClickListener {
            popupWindow.dismiss()
        }

        popupWindow.showAtLocation(findViewById<View>(android.R.id.content), Gravity.CENTER, 0, 0)
    }

    private fun connectToPrinter(address: String, callback: ((Boolean) -> Unit)? = null) {
        // Runs on a worker thread because connect() blocks. An invalid address or a failed connect
        // throws, which clears isPrinterConnected and reports false. The callback always runs on
        // the UI thread.
        thread {
            try {
                val device: BluetoothDevice? = bluetoothAdapter?.getRemoteDevice(address)
                
                // Any previous socket is closed first so only one connection stays open; errors
                // while closing are ignored.
                if (bluetoothSocket != null) {
                    try { bluetoothSocket!!.close() } catch (e: IOException) {}
                }

                bluetoothSocket = device?.createRfcommSocketToServiceRecord(PRINTER_UUID)
                bluetoothSocket?.connect()

                outputStream = bluetoothSocket?.outputStream
                
                isPrinterConnected = true
                selectedPrinterAddress = address

                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Printer connected successfully", Toast.LENGTH_SHORT).show()
                    callback?.invoke(true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                isPrinterConnected = false
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Failed to connect: ${e.message}", Toast.LENGTH_SHORT).show()
                    callback?.invoke(false)
                }
            }
        }
    }

    private fun printToPrinter(text: String) {
        // The connection is checked on the calling thread, and the bytes are written on a new
        // worker thread so blocking writes stay off the UI thread.
        if (!isPrinterConnected || outputStream == null) {
            runOnUiThread {
                Toast.makeText(this@MainActivity, "Printer not connected", Toast.LENGTH_SHORT).show()
            }
            return
        }

        thread {
            // Bytes are sent in a fixed order: reset, centred logo, left-aligned text, centred
            // barcode, then feed and cut. The alignment commands apply to whatever follows them.
            // Only IOException is caught here.
            try {
                // Initialize the printer
                val initPrinter = byteArrayOf(0x1B.toByte(), 0x40.toByte())
                outputStream?.write(initPrinter)

                // Alignment command before the logo
                val centerAlign = byteArrayOf(0x1B.toByte(), 0x61.toByte(), 0x01.toByte())
                outputStream?.write(centerAlign)

                // Print the logo bitmap as ESC/POS data
                try {
                    val logoBitmap = BitmapFactory.decodeResource(resources, R.drawable.logo)
                    if (logoBitmap != null) {
                        val convertedLogo = convertBitmapToEscPos(logoBitmap)
                        outputStream?.write(convertedLogo)
                        outputStream?.write(byteArrayOf(0x0A.toByte())) // feed line after logo
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Alignment command for receipt text
                val leftAlign = byteArrayOf(0x1B.toByte(), 0x61.toByte(), 0x00.toByte())
                outputStream?.write(leftAlign)

                // Print text content
                val bytes = text.toByteArray(Charset.forName("UTF-8"))
                outputStream?.write(bytes)
                outputStream?.flush()

                outputStream?.write(centerAlign)
                outputStream?.write(byteArrayOf(0x0A.toByte(), 0x0A.toByte()))

                // Barcode: setup commands, then length-prefixed data
                val barcodeData = "{B$pendingCollectionId"
                outputStream?.write(byteArrayOf(0x1D.toByte(), 0x68.toByte(), 80.toByte())) // height in dots
                outputStream?.write(byteArrayOf(0x1D.toByte(), 0x77.toByte(), 2.toByte())) // module width
                val barcodeBytes = barcodeData.toByteArray(Charset.forName("US-ASCII"))
                val barcodeCommand = byteArrayOf(0x1D.toByte(), 0x6B.toByte(), 73.toByte()) // CODE128
                outputStream?.write(barcodeCommand)
                outputStream?.write(byteArrayOf(barcodeBytes.size.toByte()))
                outputStream?.write(barcodeBytes)
                outputStream?.write(byteArrayOf(0x0A.toByte(), 0x0A.toByte()))

                // Feed and cut commands
                val feedLines = byteArrayOf(0x1B.toByte(), 0x64.toByte(), 3.toByte())
                val feedAndCut = byteArrayOf(0x1D.toByte(), 0x56.toByte(), 66.toByte(), 0x00.toByte())
                outputStream?.write(feedLines)
                outputStream?.write(feedAndCut)
                outputStream?.flush()

                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Print successful", Toast.LENGTH_SHORT).show()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Print failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Converts a bitmap to the ESC/POS raster bit image command (GS v 0):
     * each dark, opaque pixel prints as a black dot, 8 dots a byte, leftmost in the high bit.
     */
    private fun convertBitmapToEscPos(bitmap: Bitmap): ByteArray {
        // Each row is padded up to whole bytes: a 300-pixel width gives (300 + 7) / 8 = 37 bytes.
        // The width and height are written low byte first: a height of 300 becomes 44 and 1.
        val widthBytes = (bitmap.width + 7) / 8
        val height = bitmap.height
        val command = ByteArray(8 + widthBytes * height)
        byteArrayOf(
            0x1D.toByte(), 0x76.toByte(), 0x30.toByte(), 0x00.toByte(),
            (widthBytes % 256).toByte(), (widthBytes / 256).toByte(),
            (height % 256).toByte(), (height / 256).toByte()
        ).copyInto(command)
        for (y in 0 until height) {
            for (x in 0 until bitmap.width) {
                val pixel = bitmap.getPixel(x, y)
                // Gray level is a weighted sum of red, green and blue. A pixel prints black only
                // if it is at least half opaque and darker than 128, so transparent areas stay
                // white.
                val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    // Pixel x = 10 goes to byte 10 / 8 = 1 of its row with mask 0x80 shr 2 = 0x20;
                    // bits are only ever added to a zeroed buffer.
                    val index = 8 + y * widthBytes + x / 8
                    command[index] = (command[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return command
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the socket ends the printer connection when the activity is destroyed; errors
        // while closing are ignored.
        if (bluetoothSocket != null) {
            try { bluetoothSocket!!.close() } catch (e: IOException) {}
        }
    }

    private fun checkAppVersion() {
        // The progress bar is shown before the request because no page load has started yet to
        // drive onProgressChanged.
        progressBar.visibility = View.VISIBLE
        triggerLoadingAnimation()
        val versionUrl = "https://portal.example/download/version.json"
        
        thread {
            try {
                val url = URL(versionUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                
                // A non-200 answer, an unreadable body, or JSON without an integer versionCode or
                // a string updateUrl all end in runFallbackLoad, so the login page still loads.
                if (connection.responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    reader.use {
                        // Lines are joined without separators, which leaves the JSON unchanged.
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    }
                    
                    val json = JSONObject(response.toString())
                    val serverVersionCode = json.getInt("versionCode")
                    val updateUrl = json.getString("updateUrl")
                    
                    // longVersionCode exists from Android 9; older versions read the int
                    // versionCode, widened to Long for the comparison.
                    val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageManager.getPackageInfo(packageName, 0).longVersionCode
                    } else {
                        @Suppress("DEPRECATION")
                        packageManager.getPackageInfo(packageName, 0).versionCode.toLong()
                    }
                    
                    runOnUiThread {
                        // Installed 5 against server 6 shows the update layer and never loads the
                        // login page; equal or higher versions load the login page.
                        if (currentVersionCode < serverVersionCode) {
                            isUpdateRequired = true
                            progressBar.visibility = View.GONE
                            val animUp = AnimationUtils.loadAnimation(this@MainActivity, R.anim.fade_slide_up)
                            updateLayout.startAnimation(animUp)
                            updateLayout.visibility = View.VISIBLE
                            btnUpdate.setOnClickListener {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
                                startActivity(intent)
                            }
                        } else {
                            webView.loadUrl("https://portal.example/login.php")
                        }
                    }
                } else {
                    connection.disconnect()
                    runFallbackLoad()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runFallbackLoad()
            }
        }
    }
    
    private fun runFallbackLoad() {
        // Called from worker threads, so the load is posted to the UI thread where WebView must be
        // used.
        runOnUiThread {
            webView.loadUrl("https://portal.example/login.php")
        }
    }

    private fun setupSystemBarsColor() {
        // A white status bar is paired with the light-status-bar appearance so its icons are drawn
        // dark; Android 11 and later use the insets controller.
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = Color.BLACK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    private fun handleBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With the update layer or offline layer showing, back closes the activity at
                // once.
                if (isUpdateRequired) {
                    finish()
                } else if (offlineLayout.visibility == View.VISIBLE) {
                    finish()
                } else {
                    // A first press only shows a toast; a second within 2000 ms goes back in
                    // history or finishes when there is none. Every press resets the timestamp, so
                    // presses at 0, 1500 and 2500 ms toast once and then go back twice.
                    if (backPressedTime + BACK_PRESS_INTERVAL > System.currentTimeMillis()) {
                        if (webView.canGoBack()) {
                            webView.goBack()
                        } else {
                            finish()
                        }
                    } else {
                        Toast.makeText(this@MainActivity, "Press back again to exit", Toast.LENGTH_SHORT).show()
                    }
                    backPressedTime = System.currentTimeMillis()
                }
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_BLUETOOTH_PERMISSIONS -> {
                // An empty grantResults array also passes all{}, so it likewise leads to a scan.
                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    scanForPrinters()
                } else {
                    Toast.makeText(this, "Bluetooth permissions required for printing", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Result of the enable request from setupBluetooth; it only reports the outcome.
            1002 -> {
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bluetooth enabled", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Bluetooth is required for printing", Toast.LENGTH_LONG).show()
                }
            }
            FILE_CHOOSER_REQUEST_CODE -> {
                // Without a pending callback there is nothing to answer.
                if (filePathCallback == null) return
                var results: Array<Uri>? = null
                if (resultCode == RESULT_OK) {
                    // A single selection comes as the data URI, and multiple selections as
                    // clipData. The data URI is checked first, and a cancel leaves results null,
                    // which WebView treats as no file. The callback is answered and cleared in
                    // every case below.
                    if (data?.dataString != null) {
                        results = arrayOf(Uri.parse(data.dataString))
                    } else if (data?.clipData != null) {
                        val count = data.clipData!!.itemCount
                        results = Array(count) { i -> data.clipData!!.getItemAt(i).uri }
                    }
                }
                filePathCallback?.onReceiveValue(results)
                filePathCallback = null
            }
        }
    }

    // JS Bridge inner class
    private inner class AndroidBridge {
        /**
         * Bridge methods are called on a WebView background thread, so any method that touches
         * views or the activity moves onto the UI thread.
         */
        @JavascriptInterface
        fun goBack() {
            runOnUiThread {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        }

        @JavascriptInterface
        fun printReceipt(collectionId: Int) {
            // The page URL is read on the UI thread, the receipt is fetched on a worker thread,
            // and the popup opens back on the UI thread. Each response line gets "\n" again so the
            // text keeps its breaks for formatTextForLayout.
            runOnUiThread {
                // Determine store_id from current page URL
                val currentUrl = webView.url
                val storeId = extractStoreId(currentUrl) ?: "50" // fallback to default if not found
                
                // Fetch raw receipt text from the backend
                thread {
                    try {
                        val urlStr = "https://portal.example/thermal-print-drd.php?store_id=$storeId&thermal_print=1&collection_id=$collectionId"
                        val url = URL(urlStr)
                        val connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        connection.connectTimeout = 10000
                        connection.readTimeout = 10000

                        if (connection.responseCode == 200) {
                            val reader = BufferedReader(InputStreamReader(connection.inputStream))
                            val responseBuilder = StringBuilder()
                            var line: String?
                            reader.use {
                                while (reader.readLine().also { line = it } != null) {
                                    responseBuilder.append(line).append("\n")
                                }
                            }
                            
                            // Both pending fields are written before the popup opens, because the
                            // popup and the print button read them.
                            pendingReceiptText = responseBuilder.toString()
                            pendingCollectionId = collectionId
                            
                            runOnUiThread {
                                showReceiptPreviewPopup(storeId)
                            }
                        } else {
                            connection.disconnect()
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "Failed to fetch receipt text", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(this@MainActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        fun scanPrinters() {
            runOnUiThread {
                // Missing permissions trigger a request; the scan then continues from
                // onRequestPermissionsResult once they are granted.
                if (!checkBluetoothPermissions()) {
                    requestBluetoothPermissions()
                } else {
                    scanForPrinters()
                }
            }
        }

        @JavascriptInterface
        fun selectPrinter(address: String) {
            // Runs directly on the bridge thread. The address is stored before the background
            // connection finishes and is stored again by connectToPrinter on success.
            selectedPrinterAddress = address
            connectToPrinter(address)
        }

        @JavascriptInterface
        fun isPrinterConnected(): Boolean {
            // Returns the flag as last written by the connection thread.
            return isPrinterConnected
        }

        /**
         * Takes the text after the first "?", then returns the first parameter that starts exactly
         * with "store_id=". "a?x=1&store_id=42" gives "42", while "old_store_id=3" does not match.
         * A URL with no query string returns null.
         */
        private fun extractStoreId(url: String?): String? {
            if (url == null) return null
            val split = url.split("?")
            if (split.size > 1) {
                val params = split[1].split("&")
                for (param in params) {
                    if (param.startsWith("store_id=")) {
                        return param.substring(9)
                    }
                }
            }
            return null
        }
    }
}
