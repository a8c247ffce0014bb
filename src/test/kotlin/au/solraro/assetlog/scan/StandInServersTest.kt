package au.solraro.assetlog.scan

import au.solraro.assetlog.stubs.ExchangeRateServer
import au.solraro.assetlog.stubs.GeminiServer
import java.net.HttpURLConnection
import java.net.URL
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Test

class StandInServersTest {
    private fun call(url: String, body: String? = null, headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            headers.forEach(connection::setRequestProperty)
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            return status to stream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    @Test
    fun exchangeRatesComeFromTheStandIn() {
        val server = ExchangeRateServer()
        val port = server.start()
        CurrencyConversion.host = "http://127.0.0.1:$port"
        try {
            val (status, body) = call(CurrencyConversion.rateUrl("USD", "AUD"))
            assertEquals(200, status)
            assertEquals(ExchangeRate(1.60577, ExchangeRateServer.REFERENCE_DATE), CurrencyConversion.parseRate(body, "AUD"))
            val (unknown, reply) = call(CurrencyConversion.rateUrl("USD", "XYZ"))
            assertEquals(404, unknown)
            assertNull(CurrencyConversion.parseRate(reply, "XYZ"))
        } finally {
            CurrencyConversion.host = "https://api.frankfurter.app"
            server.stop()
        }
    }

    @Test
    fun scansComeFromTheStandInWithKeyOrFreeQuota() {
        val server = GeminiServer(apiKeys = setOf("good-key"), freeScansPerDevice = 1)
        val base = "http://127.0.0.1:${server.start()}"
        GeminiScan.endpoint = base + GeminiServer.INTERACTIONS_PATH
        GeminiScan.freeScanUrl = base + GeminiServer.FREE_SCAN_PATH
        try {
            val owner = asset(category = "Tool", make = "Makita", model = "DHP484", year = 2019)
            val request = GeminiScan.requestBody(emptyList(), owner, "AUD", "Australia")
            fun scan(url: String, headers: Map<String, String>) = call(url, request, headers).let { (status, body) -> GeminiScan.parse(status, body, owner) }
            val keyed = assertIs<ScanSucceeded>(scan(GeminiScan.endpoint, mapOf(GeminiScan.API_KEY_HEADER to "good-key"))).scan
            assertEquals(listOf("Makita DHP484", "Tool", "Makita", "DHP484", "AUD"), listOf(keyed.name, keyed.category, keyed.make, keyed.model, keyed.currency))
            assertEquals(2019, keyed.year)
            assertTrue(keyed.hasPrice && keyed.priceLow!! < keyed.priceHigh!!)
            assertEquals(emptyList(), keyed.mismatches)
            assertEquals(ScanFailure.INVALID_KEY, assertIs<ScanFailed>(scan(GeminiScan.endpoint, mapOf(GeminiScan.API_KEY_HEADER to "bad"))).reason)
            val device = mapOf(GeminiScan.DEVICE_HEADER to "device-1")
            assertIs<ScanSucceeded>(scan(GeminiScan.freeScanUrl, device))
            assertEquals(ScanFailure.FREE_LIMIT, assertIs<ScanFailed>(scan(GeminiScan.freeScanUrl, device)).reason)
            assertIs<ScanSucceeded>(scan(GeminiScan.freeScanUrl, mapOf(GeminiScan.DEVICE_HEADER to "device-2")))
        } finally {
            GeminiScan.endpoint = GeminiScan.ENDPOINT
            GeminiScan.freeScanUrl = GeminiScan.FREE_SCAN_URL
            server.stop()
        }
    }
}
