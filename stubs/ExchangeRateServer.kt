// Stand-in for the exchange-rate web service that scan/CurrencyConversion.kt names (its HOST,
// GET /latest?from=XXX&to=YYY). A local HTTP server on 127.0.0.1 for runs and tests: it works out
// each asked rate from a fixed table of reference rates against the euro. The rates are
// illustrative, not market data. Point the app at it with `CurrencyConversion.host`.
package au.solraro.assetlog.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.roundToLong
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ExchangeRateServer {
    /** Units of each currency one euro buys. */
    private val rates = REFERENCE_RATES
    private var server: HttpServer? = null

    /** Starts listening on 127.0.0.1; 0 picks a free port. Returns the bound port. */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/latest") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return exchange.reply(405, message("Method not allowed"))
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val from = query["from"] ?: "EUR"
        val to = query["to"]?.split(',')?.filter { it.isNotEmpty() } ?: rates.keys.filter { it != from }
        val base = rates[from] ?: return exchange.reply(404, message("not found"))
        if (to.any { it !in rates }) return exchange.reply(404, message("not found"))
        val body = buildJsonObject {
            put("amount", 1.0)
            put("base", from)
            put("date", REFERENCE_DATE)
            put("rates", buildJsonObject { for (code in to) put(code, round(rates.getValue(code) / base)) })
        }
        exchange.reply(200, body.toString())
    }

    private fun message(text: String) = buildJsonObject { put("message", text) }.toString()

    private fun round(value: Double): Double = (value * 100_000).roundToLong() / 100_000.0

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    companion object {
        const val REFERENCE_DATE = "2025-01-02"

        /** Illustrative euro reference rates, for the stand-in only. */
        val REFERENCE_RATES = mapOf(
            "EUR" to 1.0, "USD" to 1.04, "AUD" to 1.67, "NZD" to 1.85, "GBP" to 0.83, "CAD" to 1.49,
            "JPY" to 163.0, "CHF" to 0.94, "CNY" to 7.6, "INR" to 89.0, "SGD" to 1.41, "HKD" to 8.07,
            "SEK" to 11.5, "NOK" to 11.8, "DKK" to 7.46, "ZAR" to 19.6,
        )
    }
}
