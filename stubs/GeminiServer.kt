// Stand-in for the two scan services that scan/GeminiScan.kt names: the Gemini Interactions endpoint
// (ENDPOINT, keyed by the x-goog-api-key header) and the app's free-scan endpoint (FREE_SCAN_URL,
// keyed by the X-Assetlog-Device header, with a per-device free quota). A local HTTP server on
// 127.0.0.1 for runs and tests. It searches no web and sees only the text a photo carries as QR codes
// (zxing, as the text-recognition stand-in reads it): it answers, in the reply format GeminiScan.parse
// reads, from what the request carries - the owner's entered details, the "Make: ..." style lines its
// photos show (which win, and are reported as mismatches where they differ), and the currency the
// instruction asks for - with a rough value from a typical new price per category, aged by the year,
// and a search link for the make and model as its source. Point the app at it with
// `GeminiScan.endpoint` and `GeminiScan.freeScanUrl`.
package au.solraro.assetlog.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.time.Year
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class GeminiServer(
    /** The API keys the Gemini endpoint accepts; any other key is refused as invalid. */
    private val apiKeys: Set<String>,
    /** Scans each device gets from the free-scan endpoint. */
    private val freeScansPerDevice: Int = 3,
) {
    private var server: HttpServer? = null
    private val used = ConcurrentHashMap<String, AtomicInteger>()
    private val replies = AtomicInteger()

    /** Starts listening on 127.0.0.1; 0 picks a free port. Returns the bound port. */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext(INTERACTIONS_PATH) { exchange -> serve(exchange) { gemini(it) } }
        http.createContext(FREE_SCAN_PATH) { exchange -> serve(exchange) { freeScan(it) } }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange, handle: (HttpExchange) -> Pair<Int, String>) {
        try {
            val (status, body) = if (exchange.requestMethod != "POST") {
                error(405, "Method not allowed", "METHOD_NOT_ALLOWED")
            } else {
                handle(exchange)
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun gemini(exchange: HttpExchange): Pair<Int, String> {
        val key = exchange.requestHeaders.getFirst(API_KEY_HEADER)
            ?: return error(403, "Method doesn't allow unregistered callers. Please use an API key.", "PERMISSION_DENIED")
        if (key !in apiKeys) {
            return error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT", reason = "API_KEY_INVALID")
        }
        return interaction(exchange)
    }

    private fun freeScan(exchange: HttpExchange): Pair<Int, String> {
        val device = exchange.requestHeaders.getFirst(DEVICE_HEADER)?.takeIf { it.isNotBlank() }
            ?: return error(400, "$DEVICE_HEADER header is required.", "INVALID_ARGUMENT")
        val count = used.computeIfAbsent(device) { AtomicInteger() }
        if (count.incrementAndGet() > freeScansPerDevice) {
            count.decrementAndGet()
            return error(429, "This device has used its $freeScansPerDevice free scans.", "FREE_LIMIT_REACHED")
        }
        return interaction(exchange).also { (status, _) -> if (status != 200) count.decrementAndGet() }
    }

    /** One completed interaction, built from the request's own details. */
    private fun interaction(exchange: HttpExchange): Pair<Int, String> {
        val request = runCatching { json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) as JsonObject }
            .getOrNull() ?: return error(400, "Invalid JSON payload received.", "INVALID_ARGUMENT")
        val model = request.text("model") ?: return error(400, "model is required.", "INVALID_ARGUMENT")
        val input = request["input"] as? JsonArray ?: return error(400, "input is required.", "INVALID_ARGUMENT")
        val texts = input.mapNotNull { (it as? JsonObject)?.takeIf { o -> o.text("type") == "text" }?.text("text") }
        val entered = texts.firstOrNull { it.startsWith(ENTERED) }?.let(::enteredDetails).orEmpty()
        val seen = input.mapNotNull { (it as? JsonObject)?.takeIf { o -> o.text("type") == "image" }?.text("data") }
            .flatMap(::photoLines).mapNotNull(::photoDetail).toMap()
        val currency = request.text("system_instruction")?.let { CURRENCY.find(it)?.groupValues?.get(1) } ?: "EUR"
        val answer = answerFor(entered, seen, currency)
        val identified = answer.text("make")?.let { make -> answer.text("model")?.let { "$make $it" } }
        val text = "```json\n$answer\n```"
        val reply = buildJsonObject {
            put("id", "interaction-${replies.incrementAndGet()}")
            put("model", model)
            put("status", "completed")
            putJsonArray("steps") {
                addJsonObject {
                    put("type", "model_output")
                    putJsonArray("content") {
                        addJsonObject {
                            put("type", "text")
                            put("text", text)
                            // The source is where such prices are found: a search for the make and model.
                            if (identified != null) putJsonArray("annotations") {
                                addJsonObject {
                                    put("type", "url_citation")
                                    put("url", "https://www.google.com/search?q=" + URLEncoder.encode("$identified used price", "UTF-8"))
                                    put("title", "$identified second-hand prices")
                                }
                            }
                        }
                    }
                }
            }
        }
        return 200 to reply.toString()
    }

    /** "category Tool; make Makita; model DHP484; year 2019" as a map of those fields. */
    private fun enteredDetails(text: String): Map<String, String> =
        text.removePrefix(ENTERED).substringBefore(". Treat these").split("; ").mapNotNull { part ->
            FIELDS.firstOrNull { part.startsWith("$it ") }?.let { it to part.removePrefix("$it ").trim() }
        }.toMap()

    /** The text lines a base64 JPEG shows as QR codes; none when it shows none or isn't a picture. */
    private fun photoLines(base64: String): List<String> {
        val picture = runCatching { ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(base64))) }.getOrNull()
            ?: return emptyList()
        val pixels = picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
        return try {
            QRCodeMultiReader().decodeMultiple(image, mapOf(DecodeHintType.TRY_HARDER to true)).map { it.text }
        } catch (_: NotFoundException) {
            emptyList()
        }
    }

    /** "Serial No: AB12" as ("serial number", "AB12"); null for a line that names no known field. */
    private fun photoDetail(line: String): Pair<String, String>? {
        val label = line.substringBefore(':', "").trim().lowercase()
        val value = line.substringAfter(':').trim().takeIf { it.isNotEmpty() } ?: return null
        val field = PHOTO_LABELS.entries.firstOrNull { (_, names) -> names.any { label.startsWith(it) } }?.key
        return field?.let { it to value }
    }

    private fun answerFor(entered: Map<String, String>, seen: Map<String, String>, currency: String): JsonObject {
        // What the photos show wins over what the owner entered.
        val shown = entered + seen
        val category = shown["category"]
        val make = shown["make"]
        val model = shown["model"]
        val year = shown["year"]?.toIntOrNull()
        val name = listOfNotNull(make, model).joinToString(" ").ifEmpty { category }
        // Priced only when identified by make and model, as the instruction asks.
        val identified = make != null && model != null
        val euroRate = ExchangeRateServer.REFERENCE_RATES[currency]
        val priceCurrency = if (euroRate != null) currency else "EUR"
        val age = year?.let { (Year.now().value - it).coerceAtLeast(0) } ?: ASSUMED_AGE
        val value = (NEW_PRICES[category?.lowercase()] ?: NEW_PRICES.getValue("other")) *
            (euroRate ?: 1.0) * (1 - YEARLY_LOSS).pow(age)
        return buildJsonObject {
            put("name", name)
            put("category", category)
            put("make", make)
            put("model", model)
            put("serial_number", shown["serial number"])
            put("year", year)
            if (identified) {
                put("price_low", (value * 0.8).roundToLong())
                put("price_high", (value * 1.2).roundToLong())
                put("currency", priceCurrency)
                put("price_basis", "Typical new price for this category, less ${(YEARLY_LOSS * 100).toInt()}% a year over $age years.")
            } else {
                put("price_low", JsonNull)
                put("price_high", JsonNull)
                put("currency", JsonNull)
                put("price_basis", JsonNull)
            }
            put("confidence", if (identified && year != null) "medium" else "low")
            put("summary", name?.let { listOfNotNull(year?.toString(), it).joinToString(" ") + "." })
            putJsonArray("mismatches") {
                for ((field, value) in seen) {
                    val owner = entered[field] ?: continue
                    if (!owner.equals(value, ignoreCase = true)) addJsonObject {
                        put("field", field.replace(' ', '_'))
                        put("entered", owner)
                        put("seen", value)
                    }
                }
            }
        }
    }

    private fun error(status: Int, message: String, code: String, reason: String? = null): Pair<Int, String> =
        status to buildJsonObject {
            putJsonObject("error") {
                put("code", status)
                put("message", message)
                put("status", code)
                if (reason != null) putJsonArray("details") { addJsonObject { put("reason", reason) } }
            }
        }.toString()

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    companion object {
        const val INTERACTIONS_PATH = "/v1beta/interactions"
        const val FREE_SCAN_PATH = "/v1/scan"
        private const val API_KEY_HEADER = "x-goog-api-key"
        private const val DEVICE_HEADER = "X-Assetlog-Device"
        private const val ENTERED = "The owner has entered: "
        private val FIELDS = listOf("category", "make", "model", "serial number", "year")
        private val CURRENCY = Regex(""""currency" to "([A-Z]{3})"""")
        private const val ASSUMED_AGE = 5

        /** The labels a photo's lines may carry, for each field of the owner's details. */
        private val PHOTO_LABELS = mapOf(
            "category" to listOf("category", "type"), "make" to listOf("make", "brand", "manufacturer"),
            "model" to listOf("model"), "serial number" to listOf("serial", "s/n"), "year" to listOf("year"),
        )
        private const val YEARLY_LOSS = 0.15

        /** Rough new prices in euros, by category. */
        private val NEW_PRICES = mapOf(
            "vehicle" to 30_000.0, "appliance" to 900.0, "tool" to 250.0, "electronics" to 700.0,
            "furniture" to 600.0, "garden" to 400.0, "other" to 500.0,
        )

        private val json = Json { ignoreUnknownKeys = true }
    }
}
