/*
 * Checks GeminiScan's request building, reply parsing and failure classification, and ScanRetry's
 * back-off, all without a network. requestBody turns photos, the owner's entered asset, a currency
 * and a country into a JSON request. parse turns an HTTP status and body into ScanSucceeded or
 * ScanFailed, comparing the reply with the owner's asset when one is given. The private reply
 * helper builds the response body that parse reads in each success case. Assets and expected scans
 * come from the asset and scan builders in ScanTestAssets.
 */
package au.solraro.assetlog.scan

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Test

class GeminiScanTest {
    /**
     * Builds a body shaped like a service reply: an optional status, then a steps array holding a
     * contentless thought step and a model_output step whose single text item carries url_citation
     * annotations. Passing status = null leaves the status key out entirely.
     */
    private fun reply(text: String, annotations: List<Pair<String, String?>> = emptyList(), status: String? = "completed") =
        buildJsonObject {
            status?.let { put("status", it) }
            put("steps", buildJsonArray {
                // parse must not stop at this thought step, which has no content.
                add(buildJsonObject { put("type", "thought") })
                add(buildJsonObject {
                    put("type", "model_output")
                    put("content", buildJsonArray {
                        add(buildJsonObject {
                            put("type", "text")
                            put("text", text)
                            put("annotations", buildJsonArray {
                                for ((url, title) in annotations) add(buildJsonObject {
                                    // A null title is written as JSON null.
                                    put("type", "url_citation"); put("url", url); put("title", title)
                                })
                            })
                        })
                    })
                })
            })
        }.toString()

    @Test
    fun requestCarriesPhotosEnteredDetailsAndInstruction() {
        val images = listOf(ScanImage("AAA", isSpecPlate = true), ScanImage("BBB", isSpecPlate = false))
        val body = GeminiScan.requestBody(images, asset("Tool", "Makita", "DHP484", year = 2019), "AUD", "Australia")
        val root = Json.parseToJsonElement(body).jsonObject
        assertEquals(GeminiScan.MODEL, root["model"]!!.jsonPrimitive.content)
        // content is the literal text, so this passes whether store is a JSON boolean or the
        // string "false".
        assertEquals("false", root["store"]!!.jsonPrimitive.content)
        assertTrue("set \"currency\" to \"AUD\"" in root["system_instruction"]!!.jsonPrimitive.content)
        assertTrue("used in Australia" in root["system_instruction"]!!.jsonPrimitive.content)
        val input = root["input"]!!.jsonArray.map { it.jsonObject }
        // Each photo is preceded by its caption text, so two photos give four items; the entered
        // details and the instruction make six.
        assertEquals(listOf("text", "image", "text", "image", "text", "text"), input.map { it.str("type") })
        assertEquals(listOf("Spec plate photo:", "AAA", "Asset photo:", "BBB"), listOf(input[0].str("text"), input[1].str("data"), input[2].str("text"), input[3].str("data")))
        // Only fields the owner filled appear, joined by semicolons; this asset's null serial
        // number and notes are left out.
        assertEquals("The owner has entered: category Tool; make Makita; model DHP484; year 2019. Treat these as correct unless a photo clearly shows otherwise.", input[4].str("text"))
        assertEquals("Identify this asset and estimate its current second-hand value.", input[5].str("text"))
    }

    @Test
    fun requestNeedsAPhotoOrMakeAndModel() {
        val typed = Json.parseToJsonElement(GeminiScan.requestBody(emptyList(), asset(make = "Honda", model = "HRU19"), "USD", "US")).jsonObject
        // The prefix and the ". Treat" tail are stripped from each text; the instruction has
        // neither, so it stays whole and shows the photo-less wording.
        assertEquals(listOf("make Honda; model HRU19", "Estimate this asset's current second-hand value."),
            typed["input"]!!.jsonArray.map { it.jsonObject.str("text").removePrefix("The owner has entered: ").substringBefore(". Treat") })
        // Without photos, a make with no model, or no asset at all, must throw
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { GeminiScan.requestBody(emptyList(), asset(make = "Honda"), "USD", "US") }
        assertFailsWith<IllegalArgumentException> { GeminiScan.requestBody(emptyList(), null, "USD", "US") }
        // Photos alone allow a scan even with nothing entered, while a model alone without photos
        // does not.
        assertTrue(GeminiScan.canScan(asset(), hasPhotos = true))
        assertFalse(GeminiScan.canScan(asset(model = "HRU19"), hasPhotos = false))
    }

    @Test
    fun replyBecomesAScanWithSources() {
        // The JSON sits in a fenced block after chatter. The string "1,250" and the number 900
        // must come out as priceLow 900 and priceHigh 1250, "aud" as AUD, year "2015" as 2015, and
        // serial "unknown" as null.
        val text = "Here you go:\n```json\n" + """{"name":"Ride-on mower","category":"Garden","make":"Honda","model":"HRU19",
            "serial_number":"unknown","year":"2015","price_low":"1,250","price_high":900,"currency":"aud",
            "price_basis":"Recent sales.","confidence":"HIGH","summary":"A mower.","mismatches":[]}""" + "\n```"
        // Of three citations, the expected sources keep only the first title for the repeated
        // https URL and nothing for the http one.
        val outcome = GeminiScan.parse(200, reply(text, listOf("https://a.example" to "A", "https://a.example" to "B", "http://b.example" to "C")))
        val scan = assertIs<ScanSucceeded>(outcome).scan
        assertEquals(scan(make = "Honda", model = "HRU19", summary = "A mower.", priceLow = 900.0, priceHigh = 1250.0, currency = "AUD",
            category = "Garden", year = 2015).copy(name = "Ride-on mower", priceBasis = "Recent sales.", confidence = ScanConfidence.HIGH,
            sources = listOf(ScanSource("A", "https://a.example"))), scan)
    }

    @Test
    fun replyFieldsAreCleanedUp() {
        fun fields(json: String) = assertIs<ScanSucceeded>(GeminiScan.parse(200, reply(json), null)).scan
        // Expected: year 1700 and price_low -5 become null while price_high 300 stays, "dollars"
        // is no currency, an unknown confidence falls to LOW, and a padded " n/a " make becomes
        // null.
        val odd = fields("""{"year":1700,"price_low":-5,"price_high":300,"currency":"dollars","confidence":"sure","make":" n/a "}""")
        assertEquals(listOf(null, null, 300.0, null, ScanConfidence.LOW, null), listOf(odd.year, odd.priceLow, odd.priceHigh, odd.currency, odd.confidence, odd.make))
        assertFalse(fields("""{"name":"x"}""").hasPrice)
    }

    @Test
    fun mismatchesCompareWithWhatTheOwnerEntered() {
        val owner = asset(category = "Mower", make = "Honda", model = "HRU19", serialNumber = "ABC", year = 2010)
        // The owner entered category Mower, make Honda, model HRU19, serial ABC and year 2010.
        // Only the category mismatch the reply reports survives, with its own values. The make
        // entry and the unknown colour field are dropped. MODEL and YEAR are added by comparison,
        // while "HONDA Motor" against Honda and "abc" against ABC raise none.
        val json = """{"category":"Lawn mower","make":"HONDA Motor","model":"HRX217","serial_number":"abc","year":2012,
            "mismatches":[{"field":"category","entered":"Mower","seen":"Ride-on"},{"field":"make","seen":"Honda"},{"field":"colour","seen":"red"}]}"""
        val scan = assertIs<ScanSucceeded>(GeminiScan.parse(200, reply(json), owner)).scan
        assertEquals(listOf(
            ScanMismatch(ScanField.CATEGORY, "Mower", "Ride-on"),
            ScanMismatch(ScanField.MODEL, "HRU19", "HRX217"),
            ScanMismatch(ScanField.YEAR, "2010", "2012"),
        ), scan.mismatches)
        // With no owner asset, there are no mismatches, not even the ones the reply lists.
        assertEquals(emptyList(), assertIs<ScanSucceeded>(GeminiScan.parse(200, reply(json), null)).scan.mismatches)
    }

    @Test
    fun failuresAreClassified() {
        fun failed(status: Int, body: String) = assertIs<ScanFailed>(GeminiScan.parse(status, body))
        // A 403 means a bad key even with an empty body.
        assertEquals(ScanFailure.INVALID_KEY, failed(403, "").reason)
        // On 400 the API_KEY_INVALID reason marks a bad key, and error.message becomes the
        // message.
        val badKey = failed(400, """{"error":{"message":"API key not valid.","details":[{"reason":"API_KEY_INVALID"}]}}""")
        assertEquals(ScanFailed(ScanFailure.INVALID_KEY, "API key not valid."), badKey)
        // A 400 body without that reason, here in another error shape, is a SERVICE failure.
        assertEquals(ScanFailure.SERVICE, failed(400, """{"errors":[{"message":"Bad input"}]}""").reason)
        // A non-JSON 429 body naming the free limit gives FREE_LIMIT with the generic "HTTP 429"
        // message.
        assertEquals(ScanFailed(ScanFailure.FREE_LIMIT, "HTTP 429"), failed(429, "FREE_LIMIT_REACHED"))
        // A retryDelay of "17.5s" becomes a whole 17 seconds.
        assertEquals(ScanFailed(ScanFailure.RATE_LIMITED, "Slow down", 17),
            failed(429, """{"error":{"message":"Slow down","details":[{"retryDelay": "17.5s"}]}}"""))
        // A non-JSON 503 body falls back to "HTTP <status>".
        assertEquals(ScanFailed(ScanFailure.SERVICE, "HTTP 503"), failed(503, "<html>"))
        assertEquals(ScanFailure.UNREADABLE, failed(200, "not json").reason)
        // A 200 whose status is not completed is a SERVICE failure naming that status; a 200 whose
        // text holds no JSON is UNREADABLE.
        assertEquals(ScanFailed(ScanFailure.SERVICE, "Scan in_progress"), failed(200, reply("{}", status = "in_progress")))
        assertEquals(ScanFailure.UNREADABLE, failed(200, reply("I could not identify it.")).reason)
        // A missing status is not taken as unfinished.
        assertIs<ScanSucceeded>(GeminiScan.parse(200, reply("{}", status = null)))
    }

    @Test
    fun retriesBackOffOnlyForTransientFailures() {
        val service = ScanFailed(ScanFailure.SERVICE, "x")
        // SERVICE backs off 10, 10, 30, 60 and 120 seconds for attempts 0 to 4, and gives up at
        // attempt 5.
        assertEquals(listOf(10, 10, 30, 60, 120, null), (0..5).map { ScanRetry.delaySeconds(service, it) })
        // At attempt 3 the own back-off of 60 outweighs the server's 45.
        assertEquals(60, ScanRetry.delaySeconds(ScanFailed(ScanFailure.RATE_LIMITED, "x", 45), 3))
        // The server's 200 is honoured over the 10 of attempt 1, but 301 makes it give up.
        assertEquals(200, ScanRetry.delaySeconds(ScanFailed(ScanFailure.RATE_LIMITED, "x", 200), 1))
        assertNull(ScanRetry.delaySeconds(ScanFailed(ScanFailure.RATE_LIMITED, "x", 301), 1))
        // These reasons are never retried.
        for (reason in listOf(ScanFailure.INVALID_KEY, ScanFailure.FREE_LIMIT, ScanFailure.UNREADABLE)) {
            assertNull(ScanRetry.delaySeconds(ScanFailed(reason, "x"), 1))
        }
    }

    /**
     * Fails the test through !! if the key is absent.
     */
    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content
}
