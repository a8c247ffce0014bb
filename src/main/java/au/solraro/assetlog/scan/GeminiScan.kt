/*
 * Builds the JSON body for a one-shot model request that identifies an asset from photos or typed
 * details and prices it second-hand, and turns the HTTP response into a ScanOutcome. The wording
 * of systemInstruction fixes the reply keys that toScan and mismatches later read, so those three
 * must stay in step. parse pulls the reply apart in stages: HTTP status, interaction status, model
 * text plus citation sources, the embedded JSON object, and finally the checks against the owner's
 * entered details. Every failure is returned as a ScanFailed value, not thrown.
 */
package au.solraro.assetlog.scan

import au.solraro.assetlog.data.Asset
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * One-shot lookup against the Gemini Interactions API: the model is told to identify the
 * asset, read any spec-plate text, and search the web for second-hand pricing. Pure request
 * building and response parsing - no network here.
 */
object GeminiScan {
    const val MODEL = "gemini-3.8-flash"
    const val ENDPOINT = "https://generativelanguage.googleapis.com/v1beta/interactions"
    const val FREE_SCAN_URL = "https://assetlog-scan.example/v1/scan"
    const val API_KEY_HEADER = "x-goog-api-key"
    const val DEVICE_HEADER = "X-Assetlog-Device"

    /** Where scans are sent: [ENDPOINT] and [FREE_SCAN_URL], unless a run points them at a local stand-in. */
    var endpoint: String = ENDPOINT
    var freeScanUrl: String = FREE_SCAN_URL

    /** Whether the build carries a proxy URL, so unpaid free scans are possible at all. */
    val freeScansAvailable: Boolean get() = FREE_SCAN_URL.isNotEmpty()

    /**
     * isLenient loosens the syntax parseToJsonElement accepts, which matters for the model's free
     * text. ignoreUnknownKeys has no effect on element parsing.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** A scan needs photos, or a make and model typed in to look up. */
    fun canScan(asset: Asset, hasPhotos: Boolean): Boolean = hasPhotos || hasNameDetails(asset)

    /**
     * A make alone, or a model alone, is not enough to look up.
     */
    private fun hasNameDetails(asset: Asset): Boolean =
        asset.make != null && asset.model != null

    /**
     * Throws IllegalArgumentException when there are no images and the asset is null or lacks make
     * or model. Each image goes in after a text label, so the model can tell spec plates from
     * general photos. After the images come the owner's details and then the closing instruction.
     * Every image is sent as JPEG.
     */
    fun requestBody(images: List<ScanImage>, asset: Asset?, currency: String, region: String): String {
        require(images.isNotEmpty() || asset?.let(::hasNameDetails) == true) {
            "A photo, or a make and model, is needed"
        }
        val known = asset?.let(::knownDetails)
        return buildJsonObject {
            put("model", MODEL)
            put("store", false)
            put("system_instruction", systemInstruction(currency, region))
            put("input", buildJsonArray {
                for (image in images) {
                    add(buildJsonObject {
                        put("type", "text")
                        put("text", if (image.isSpecPlate) "Spec plate photo:" else "Asset photo:")
                    })
                    add(buildJsonObject {
                        put("type", "image")
                        put("mime_type", "image/jpeg")
                        put("data", image.base64Jpeg)
                    })
                }
                // known is null when there is no asset or none of its five fields are set, and
                // then the owner line is left out.
                if (known != null) add(buildJsonObject {
                    put("type", "text")
                    put("text", "The owner has entered: $known. Treat these as correct unless a photo clearly shows otherwise.")
                })
                add(buildJsonObject {
                    put("type", "text")
                    // With no photos, the model is only asked to price the typed details, not to
                    // identify anything.
                    put("text", if (images.isEmpty()) "Estimate this asset's current second-hand value." else "Identify this asset and estimate its current second-hand value.")
                })
            })
            // Enables the web search that the system instruction tells the model to use for
            // pricing.
            put("tools", buildJsonArray { add(buildJsonObject { put("type", "google_search") }) })
            put("generation_config", buildJsonObject { put("thinking_level", "low") })
        }.toString()
    }

    /**
     * Only set fields are listed, joined by "; ". For example, an asset with just make X1 and year
     * 2019 gives "make X1; year 2019". If no field is set, the result is null, not an empty
     * string.
     */
    private fun knownDetails(asset: Asset): String? = listOfNotNull(
        asset.category?.let { "category $it" },
        asset.make?.let { "make $it" },
        asset.model?.let { "model $it" },
        asset.serialNumber?.let { "serial number $it" },
        asset.year?.let { "year $it" },
    ).joinToString("; ").ifEmpty { null }

    /**
     * The keys and allowed values listed here are the ones toScan and mismatches parse, so
     * renaming one here means changing it there too.
     */
    private fun systemInstruction(currency: String, region: String): String = """
        You identify equipment, vehicles, tools and household appliances from photos for a maintenance log used in $region.
        Read text on any spec plate or label exactly as printed. Never guess a serial number: if it is not clearly readable, use null.
        Use Google Search to find what this exact make and model sells for second-hand in $region, from real listings or recent sales, and give a low-high range in $currency.
        Every price must be in $currency: convert any listing in another currency, and set "currency" to "$currency".
        If you can't identify it well enough to price it, leave the prices null rather than guessing.
        If a photo clearly shows a different category, make, model, serial number or year from what the owner entered, return what the photo shows, and list each difference in "mismatches".
        Reply with only one JSON object and no other text, with these keys:
        "name" (short everyday name, e.g. "Ride-on mower"), "category" (e.g. "Vehicle", "Appliance", "Tool"), "make", "model", "serial_number", "year" (integer),
        "price_low", "price_high" (numbers, no currency symbols), "currency" (ISO code), "price_basis" (one sentence on what the range is based on),
        "confidence" ("high", "medium" or "low"), "summary" (one sentence describing the asset),
        "mismatches" (array of {"field": one of "category", "make", "model", "serial_number", "year"; "entered"; "seen"}, empty if none). Use null for anything unknown.
    """.trimIndent()

    /** Interpret an HTTP response into a [ScanOutcome]; failures come back as values. */
    fun parse(httpStatus: Int, body: String, asset: Asset? = null): ScanOutcome {
        // A non-2xx reply keeps its classified kind, the service's error message, or "HTTP 503"
        // when there is none, and any retry delay found in the body.
        if (httpStatus !in 200..299) {
            return ScanFailed(failureFor(httpStatus, body), errorDetail(body) ?: "HTTP $httpStatus", retryDelay(body))
        }
        // A body that is not a JSON object, such as an array or HTML, counts as UNREADABLE.
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return ScanFailed(ScanFailure.UNREADABLE, "Response was not JSON")

        // A missing status is accepted. Any other value than "completed" fails as SERVICE.
        root.string("status")?.let { status ->
            if (status != "completed") return ScanFailed(ScanFailure.SERVICE, errorDetail(body) ?: "Scan $status")
        }

        // text joins every text block of every model_output step, one per line. sources keys on
        // URL, so a repeated citation keeps its first title and its first-seen position.
        val text = StringBuilder()
        val sources = linkedMapOf<String, ScanSource>()
        for (step in root.array("steps")) {
            val stepObject = step as? JsonObject ?: continue
            if (stepObject.string("type") != "model_output") continue
            for (block in stepObject.array("content")) {
                val blockObject = block as? JsonObject ?: continue
                if (blockObject.string("type") != "text") continue
                blockObject.string("text")?.let(text::appendLine)
                for (annotation in blockObject.array("annotations")) {
                    val a = annotation as? JsonObject ?: continue
                    val url = a.string("url") ?: continue
                    if (a.string("type") == "url_citation" && url.startsWith("https://")) {
                        sources.getOrPut(url) { ScanSource(a.string("title"), url) }
                    }
                }
            }
        }

        val fields = extractJsonObject(text.toString())
            ?: return ScanFailed(ScanFailure.UNREADABLE, "No result in response")
        // Mismatches are worked out only when the caller passes the asset that was scanned.
        val scan = toScan(fields, sources.values.toList()).let {
            if (asset == null) it else it.copy(mismatches = mismatches(fields, it, asset))
        }
        return ScanSucceeded(scan)
    }

    /**
     * Order matters here: a 429 carrying FREE_LIMIT_REACHED must be tested before the generic 429
     * case. A 400 counts as a bad key only when the body names API_KEY_INVALID.
     */
    internal fun failureFor(httpStatus: Int, body: String): ScanFailure = when {
        httpStatus == 401 || httpStatus == 403 -> ScanFailure.INVALID_KEY
        httpStatus == 400 && body.contains("API_KEY_INVALID") -> ScanFailure.INVALID_KEY
        httpStatus == 429 && body.contains("FREE_LIMIT_REACHED") -> ScanFailure.FREE_LIMIT
        httpStatus == 429 -> ScanFailure.RATE_LIMITED
        else -> ScanFailure.SERVICE
    }

    /**
     * Matches "retryDelay": "12.5s" and captures 12, so fractional seconds are dropped.
     */
    private val RETRY_DELAY = Regex(""""retryDelay"\s*:\s*"(\d+)(?:\.\d+)?s"""")

    /**
     * Gives null when no delay is present, or when the digits overflow Int.
     */
    internal fun retryDelay(body: String): Int? =
        RETRY_DELAY.find(body)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Tries error.message first, then the message of the first entry in errors. Gives null if the
     * body isn't JSON or neither is present.
     */
    private fun errorDetail(body: String): String? = runCatching {
        val root = json.parseToJsonElement(body).jsonObject
        (root["error"] as? JsonObject)?.string("message")
            ?: (root.array("errors").firstOrNull() as? JsonObject)?.string("message")
    }.getOrNull()

    /** Pull the JSON object out of the model text, tolerating markdown fences around it. */
    private fun extractJsonObject(text: String): JsonObject? {
        // The span runs from the first '{' to the last '}', so prose or fences around one object
        // are dropped. If the text holds two separate objects, the span covers both, fails to
        // parse, and yields null.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return runCatching { json.parseToJsonElement(text.substring(start, end + 1)).jsonObject }.getOrNull()
    }

    private fun toScan(o: JsonObject, sources: List<ScanSource>): AssetScan {
        // Negative prices are discarded. A reversed pair is reordered: low 900 and high 500 become
        // 500 to 900. A lone bound is kept as it is.
        val rawLow = o.number("price_low")?.takeIf { it >= 0 }
        val rawHigh = o.number("price_high")?.takeIf { it >= 0 }
        val low = if (rawLow != null && rawHigh != null) minOf(rawLow, rawHigh) else rawLow
        val high = if (rawLow != null && rawHigh != null) maxOf(rawLow, rawHigh) else rawHigh
        // currency is upper-cased and kept only if it is exactly three letters: "aud" becomes AUD,
        // while "A$" becomes null. A missing or unrecognised confidence falls to LOW.
        return AssetScan(
            name = o.text("name"),
            category = o.text("category"),
            make = o.text("make"),
            model = o.text("model"),
            serialNumber = o.text("serial_number"),
            year = o.year("year"),
            priceLow = low,
            priceHigh = high,
            currency = o.text("currency")?.uppercase(Locale.ROOT)?.takeIf { it.length == 3 && it.all(Char::isLetter) },
            priceBasis = o.text("price_basis"),
            confidence = when (o.text("confidence")?.lowercase(Locale.ROOT)) {
                "high" -> ScanConfidence.HIGH
                "medium" -> ScanConfidence.MEDIUM
                else -> ScanConfidence.LOW
            },
            summary = o.text("summary"),
            sources = sources,
        )
    }

    /**
     * Mismatches the model reports come first, in its order, followed by any extra differences
     * this code finds itself.
     */
    private fun mismatches(fields: JsonObject, scan: AssetScan, asset: Asset): List<ScanMismatch> {
        val entered = mapOf(
            ScanField.CATEGORY to asset.category,
            ScanField.MAKE to asset.make,
            ScanField.MODEL to asset.model,
            ScanField.SERIAL_NUMBER to asset.serialNumber,
            ScanField.YEAR to asset.year?.toString(),
        )
        val seen = mapOf(
            ScanField.CATEGORY to scan.category,
            ScanField.MAKE to scan.make,
            ScanField.MODEL to scan.model,
            ScanField.SERIAL_NUMBER to scan.serialNumber,
            ScanField.YEAR to scan.year?.toString(),
        )
        val result = linkedMapOf<ScanField, ScanMismatch>()
        for (item in fields.array("mismatches")) {
            val o = item as? JsonObject ?: continue
            // An entry is skipped if its field matches no ScanField key or the owner left that
            // field empty. A missing "seen" falls back to the parsed scan value.
            val field = ScanField.entries.find { it.key == o.text("field") } ?: continue
            val current = entered[field] ?: continue
            val actual = o.text("seen") ?: seen[field] ?: continue
            // A reported mismatch that sameValue treats as equal is dropped.
            if (!sameValue(current, actual)) result[field] = ScanMismatch(field, current, actual)
        }
        // Category is left out of this second pass, so a category difference appears only when the
        // model reports it.
        for (field in listOf(ScanField.MAKE, ScanField.MODEL, ScanField.SERIAL_NUMBER, ScanField.YEAR)) {
            val current = entered[field] ?: continue
            val actual = seen[field] ?: continue
            // A field already reported keeps the model's entry and is not overwritten.
            if (field in result || sameValue(current, actual)) continue
            result[field] = ScanMismatch(field, current, actual)
        }
        return result.values.toList()
    }

    /**
     * Compares only letters and digits, ignoring case, and counts containment as a match: "RM-450"
     * against "rm450x" gives "rm450" inside "rm450x", so they match. A value with no letters or
     * digits never matches anything.
     */
    private fun sameValue(a: String, b: String): Boolean {
        val x = a.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
        val y = b.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
        return x.isNotEmpty() && y.isNotEmpty() && (x.contains(y) || y.contains(x))
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.array(key: String): JsonArray = this[key] as? JsonArray ?: JsonArray(emptyList())

    /**
     * Blank strings and "null", "unknown" or "n/a" in any case are treated as absent.
     */
    private fun JsonObject.text(key: String): String? = string(key)?.trim()
        ?.takeIf { it.isNotEmpty() && it.lowercase(Locale.ROOT) !in setOf("null", "unknown", "n/a") }

    /**
     * Accepts JSON numbers, or strings with thousands commas: "1,250" gives 1250.0. "$1,250" still
     * fails and gives null.
     */
    private fun JsonObject.number(key: String): Double? {
        val p = this[key] as? JsonPrimitive ?: return null
        p.doubleOrNull?.let { return it }
        return p.contentOrNull?.replace(",", "")?.trim()?.toDoubleOrNull()
    }

    /**
     * Takes an integer or an integer string within 1850..2200. "2019.0" or 1700 gives null.
     */
    private fun JsonObject.year(key: String): Int? {
        val p = this[key] as? JsonPrimitive ?: return null
        val value = p.intOrNull ?: p.contentOrNull?.trim()?.toIntOrNull() ?: return null
        return value.takeIf { it in 1850..2200 }
    }
}
