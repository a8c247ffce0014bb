/*
 * Tests the currency steps applied to a scan estimate: building the rate request, reading a rate
 * from the JSON reply, deciding whether a scan needs converting, and rewriting its prices and
 * basis. Failures and replies that cannot be read give null or pass through unchanged.
 */
package au.solraro.assetlog.scan

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import org.junit.Test

class CurrencyConversionTest {
    @Test
    fun rateIsAskedForAndReadBack() {
        // Both codes go into the request's query.
        assertEquals("https://api.frankfurter.app/latest?from=USD&to=AUD", CurrencyConversion.rateUrl("USD", "AUD"))
        // The rate is read from the entry under the target code, and the date is read alongside
        // it.
        assertEquals(ExchangeRate(1.52, "2024-05-01"),
            CurrencyConversion.parseRate("""{"amount":1.0,"base":"USD","date":"2024-05-01","rates":{"AUD":1.52}}""", "AUD"))
    }

    @Test
    fun badCodesAndRepliesAreRefused() {
        // Lowercase codes and codes containing other characters are refused.
        assertFailsWith<IllegalArgumentException> { CurrencyConversion.rateUrl("usd", "AUD") }
        assertFailsWith<IllegalArgumentException> { CurrencyConversion.rateUrl("USD", "AU&D") }
        // A missing target, a zero rate, a non-number, a non-object and text that is not JSON each
        // parse to null.
        for (body in listOf("""{"rates":{"EUR":0.9}}""", """{"rates":{"AUD":0}}""", """{"rates":{"AUD":"x"}}""", "[1]", "oops")) {
            assertNull(CurrencyConversion.parseRate(body, "AUD"), body)
        }
    }

    @Test
    fun estimateIsConvertedAndNoted() {
        val usd = scan(priceLow = 822.5, priceHigh = 1000.0, currency = "USD")
        // Conversion is asked for only when the currencies differ and the scan has a price.
        assertEquals("USD", CurrencyConversion.currencyToConvert(ScanSucceeded(usd), "AUD"))
        assertNull(CurrencyConversion.currencyToConvert(ScanSucceeded(usd), "USD"))
        assertNull(CurrencyConversion.currencyToConvert(ScanSucceeded(usd.copy(priceLow = null, priceHigh = null)), "AUD"))
        val failed = ScanFailed(ScanFailure.SERVICE, "x")
        assertNull(CurrencyConversion.currencyToConvert(failed, "AUD"))
        // A failed scan passes through as the same object.
        assertSame(failed, CurrencyConversion.converted(failed, "AUD", ExchangeRate(2.0, null)))
        val converted = (CurrencyConversion.converted(ScanSucceeded(usd), "AUD", ExchangeRate(1.0, "2024-05-01")) as ScanSucceeded).scan
        // At rate 1, 822.5 comes out as the whole number 822, and the note shows the original
        // range as 822–1000.
        assertEquals(listOf(822.0, 1000.0), listOf(converted.priceLow, converted.priceHigh))
        assertEquals("AUD", converted.currency)
        assertEquals("From listings. Converted from USD 822–1000 at 1 USD = 1.0 AUD (ECB rate, 2024-05-01).", converted.priceBasis)
        // 1000 × 1.52 = 1520. Equal low and high show one figure in the note, and a rate with no
        // date adds none.
        val same = CurrencyConversion.convert(scan(priceLow = 1000.0, priceHigh = 1000.0, currency = "USD"), "AUD", ExchangeRate(1.52, null))
        assertEquals(1520.0, same.priceHigh)
        assertEquals("From listings. Converted from USD 1000 at 1 USD = 1.52 AUD (ECB rate).", same.priceBasis)
    }
}
