// Stand-in for the collectors' portal at https://portal.example, which can't be had here: an HTTPS
// server on 127.0.0.1:443 that serves what the app asks of it, /download/version.json and
// /thermal-print-drd.php, from the data files beside it. The JVM reaches it through
// -Djdk.net.hosts.file=stubs/portal/hosts; its key is the trust store that build/resources.sh makes.
// Surefire starts it before the first test (pom.xml: listener), outside Robolectric's sandbox, whose
// Conscrypt provider would break the JDK's TLS server code if that were first set up inside it.
package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Portal : RunListener() {
    private val collectionsFile = File("stubs/portal/collections.csv")

    override fun testRunStarted(description: Description?) {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, password) }.keyManagers
        val context = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, null, null) }
        context.createSSLEngine()
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/download/version.json") { answer(it, versionFile().takeIf { f -> f.exists() }?.readText()) }
            createContext("/thermal-print-drd.php") { answer(it, receipt(query(it))) }
            start()
        }
    }

    /** Served at /download/version.json (setting portal.versionFile); while it is missing the portal answers 404. */
    private fun versionFile() = File(System.getProperty("portal.versionFile", "stubs/portal/version.json"))

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    /** The receipt of collection_id as plain text lines, or null where store_id holds no such collection. */
    private fun receipt(params: Map<String, String>): String? {
        val rows = collectionsFile.readLines().drop(1).map { it.split(",") }
        val row = rows.firstOrNull { it[0] == params["collection_id"] && it[1] == params["store_id"] } ?: return null
        return listOf(
            row[2],
            "-".repeat(32),
            "Collection #${row[0]}",
            "Date: ${row[3]}",
            "Collector: ${row[4]}",
            "Customer: ${row[5]}",
            "Amount: ${row[6]}",
            "-".repeat(32),
            row[7]
        ).joinToString("\n", postfix = "\n")
    }

    private fun answer(exchange: HttpExchange, body: String?) {
        val bytes = (body ?: "Not found").toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
