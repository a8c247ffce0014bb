/*
 * Tests valuations, the portfolio total, exchange rates and the settings they depend on, using one
 * in-memory store per test class instance. The scan helper builds an AssetScan with only a price
 * range, a currency, a basis and one source set, which valuations.record turns into an AI
 * valuation. Conversions read rates saved through store.rates, and the total only counts figures
 * it can express in the settings currency.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.scan.AssetScan
import au.solraro.assetlog.scan.ExchangeRate
import au.solraro.assetlog.scan.ScanConfidence
import au.solraro.assetlog.scan.ScanSource
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate

/** Valuations, the portfolio total, exchange rates and the settings they follow. */
class ValuesTest {
    private val store = StoreRig.store()
    private val today = LocalDate(2026, 3, 1)
    private val photo = byteArrayOf(-1, -40, -1, 3)

    /**
     * Only low, high, currency, basis text, confidence and one source are set; every other scan
     * field is null.
     */
    private fun scan(low: Double?, high: Double?, currency: String?) = AssetScan(
        null, null, null, null, null, null, low, high, currency, "Auction results", ScanConfidence.MEDIUM, null,
        listOf(ScanSource("Sold listing", "https://example.com/sold")),
    )

    @Test
    fun valuationsByAiAndByHandGiveTheCurrentValueAndTheTotal() {
        val watch = store.assets.create(AssetInput("Watch"))
        val bike = store.assets.create(AssetInput("Bike"))
        val lamp = store.assets.create(AssetInput("Lamp"))
        val all = listOf(watch.id, bike.id, lamp.id)

        val ai = store.valuations.record(watch.id, scan(800.0, 1200.0, "USD"))!!
        assertEquals(listOf(ScanSource("Sold listing", "https://example.com/sold")), store.valuations.current(watch.id)?.sources)
        // With no rate on file the figure stays in dollars and the total leaves it out.
        assertEquals(ValueFigure(1000.0, "USD", true), store.valuations.currentFigure(watch.id))
        assertEquals(0, store.valuations.total(all).valuedCount)
        // wanted lists the currencies that are still missing a rate into the settings currency.
        assertEquals(listOf("USD"), store.rates.wanted())

        store.rates.save("USD", "AUD", ExchangeRate(1.5, "2026-03-01"))
        assertEquals(ExchangeRate(1.5, "2026-03-01"), store.rates.rate("USD", "AUD"))
        // Once the rate is saved, the same valuation reads as 1000 × 1.5 = 1500 AUD.
        assertEquals(ValueFigure(1500.0, "AUD", true), store.valuations.currentFigure(watch.id))
        assertEquals(ValueFigure(150.0, "AUD", true), store.rates.figure(100.0, "USD"))

        // The basis is stored trimmed.
        val manual = store.valuations.recordManual(bike.id, 300.0, " Receipt ", photo, LocalDate(2026, 2, 1))
        assertEquals("Receipt", manual.basis)
        assertContentEquals(photo, store.valuations.evidence(manual.id))
        // Low total 800 × 1.5 + 300 = 1500 and high total 1200 × 1.5 + 300 = 2100, with 2 of the 3
        // assets valued.
        assertEquals(ValueTotal(1500.0, 2100.0, 2, 3, "AUD", 1), store.valuations.total(all))
        assertEquals(listOf(watch.id), store.valuations.aiValuedIds(all))
        assertEquals(listOf(lamp.id), store.valuations.unvaluedIds(all))

        // A value set by hand outranks a newer AI guess.
        store.valuations.record(bike.id, scan(500.0, 600.0, null))
        assertEquals(manual.id, store.valuations.current(bike.id)?.id)

        // A null high gives a single price, so low and high are both 900.
        val amended = store.valuations.update(ai.id, 900.0, null, "Dealer", today)
        assertEquals(900.0 to 900.0, amended.priceLow to amended.priceHigh)
        // Removing the watch's only valuation leaves it with no current value.
        store.valuations.remove(ai.id)
        assertNull(store.valuations.current(watch.id))
    }

    @Test
    fun settingsKeepTheCurrencyTheDistanceUnitAndTheTotalSwitch() {
        // Fresh defaults are AUD, the total hidden, and kilometres for distance.
        assertEquals(LocalCurrency.AUD, store.settings.currency())
        assertFalse(store.settings.showsTotalValue())
        assertEquals(MeterUnit.KILOMETRES, store.servicing.distanceUnit())

        store.settings.setCurrency(LocalCurrency.USD)
        store.settings.setShowsTotalValue(true)
        store.servicing.setDistanceUnit(MeterUnit.MILES)
        assertEquals(LocalCurrency.USD, store.settings.currency())
        assertTrue(store.settings.showsTotalValue())
        val van = store.assets.create(AssetInput("Van", purchasePrice = 20000.0))
        // A new asset's purchase currency follows the settings currency at the time it is created.
        assertEquals("USD", van.purchaseCurrency)
        // The addable units are hours plus whichever distance unit is chosen, here miles.
        assertEquals(listOf(MeterUnit.HOURS, MeterUnit.MILES), store.servicing.addableMeterUnits(van.id))

        // Back to dollars of home: the van's price is now the foreign one.
        store.settings.setCurrency(LocalCurrency.AUD)
        assertEquals(listOf("USD"), store.rates.wanted())
    }

    @Test
    fun badValuesAndRatesAreRefused() {
        val watch = store.assets.create(AssetInput("Watch"))
        // A scan without any price records no valuation.
        assertNull(store.valuations.record(watch.id, scan(null, null, "USD")))
        // A negative amount and a date after today are refused.
        assertFailsWith<IllegalArgumentException> { store.valuations.recordManual(watch.id, -1.0, null, null) }
        assertFailsWith<IllegalArgumentException> { store.valuations.recordManual(watch.id, 1.0, null, null, today.plusDays(1)) }
        assertFailsWith<IllegalArgumentException> { store.valuations.recordManual(watch.id, 1.0, null, byteArrayOf(1, 2, 3)) }
        val v = store.valuations.recordManual(watch.id, 10.0, null, null)
        // A high below the low is refused, and the failed update leaves no UPDATE change in the
        // log.
        assertFailsWith<IllegalArgumentException> { store.valuations.update(v.id, 10.0, 5.0, null, today) }
        assertTrue(store.merge.outgoing("").changes.none { it.table == "asset_valuations" && it.op == ChangeOp.UPDATE })

        // A zero rate is refused, while a currency converted to itself always reads as 1 with no
        // date.
        assertFailsWith<IllegalArgumentException> { store.rates.save("USD", "AUD", ExchangeRate(0.0, null)) }
        assertEquals(ExchangeRate(1.0, null), store.rates.rate("AUD", "AUD"))
        // Writes a stored rate directly as amount|date. A negative stored amount reads back as no
        // rate, so conversion gives null.
        store.database.metaQueries.putMeta("rate_EUR_AUD", "-2|2026-01-01")
        assertNull(store.rates.rate("EUR", "AUD"))
        assertNull(store.rates.inSettingsCurrency(10.0, 20.0, "EUR"))
    }

    /**
     * Adds days by going through epoch days.
     */
    private fun LocalDate.plusDays(n: Int) = LocalDate.fromEpochDays(toEpochDays() + n)
}
