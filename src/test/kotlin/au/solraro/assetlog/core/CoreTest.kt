/*
 * Covers the core value helpers: the Hlc clock and its stamps, ids, short codes, tag URLs,
 * location paths, map points and timestamps. Clocks take a lambda for the wall time, so stamps
 * come out exact rather than timing-dependent.
 */
package au.solraro.assetlog.core

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import org.junit.Test

class CoreTest {
    private val device = "0190a6f2-1c3b-7d4e-8f00-123456789abc"

    @Test
    fun clockStampsRoundTripThroughTextInOrder() {
        var wall = 1_700_000_000_000L
        // The wall time comes from a lambda over the local var, so the test moves time by changing
        // wall.
        val clock = HlcClock(device, { wall })
        val first = clock.tick()
        // Two ticks in one millisecond: the second keeps the wall time and raises the counter to
        // 1.
        val second = clock.tick()
        wall += 5
        // Once the wall moves on 5 ms, the counter starts again at 0.
        val third = clock.tick()
        assertEquals(Hlc(wall - 5, 1, device), second)
        assertEquals(Hlc(wall, 0, device), third)
        for (hlc in listOf(first, second, third)) assertEquals(hlc, Hlc.parse(hlc.toString()))
        // Sorting the text forms taken in shuffled order restores tick order, so the text sorts
        // like the stamps.
        assertEquals(listOf(first, second, third).map { it.toString() }, listOf(third, first, second).map { it.toString() }.sorted())
    }

    @Test
    fun clockCapsRemoteDriftAndMergesCounters() {
        val now = 1_000_000L
        val clock = HlcClock("local", { now })
        // One millisecond past the allowed drift, with counter 7.
        val far = Hlc(now + HlcClock.MAX_DRIFT_MS + 1, 7, "remote")
        assertTrue(clock.isTooFarAhead(far))
        // receive caps the wall at now plus MAX_DRIFT_MS and returns counter 1 there, under the
        // local device id.
        assertEquals(Hlc(now + HlcClock.MAX_DRIFT_MS, 1, "local"), clock.receive(far))
        // advancePast has no cap, and a tie on the wall takes the larger counter plus one.
        assertEquals(Hlc(far.wallMs, 8, "local"), clock.advancePast(far))
        // A remote stamp with the same wall and a lower counter still moves the local counter on,
        // from 8 to 9.
        assertEquals(Hlc(far.wallMs, 9, "local"), clock.advancePast(Hlc(far.wallMs, 2, "remote")))
        assertFalse(clock.isTooFarAhead(Hlc(now, 0, "remote")))
    }

    @Test
    fun idsAreTimeOrderedOrStableFromParts() {
        val a = Ids.newId()
        // The pause moves time on by at least a millisecond, so b sorts after a as text.
        Thread.sleep(2)
        val b = Ids.newId()
        // In the 36-character hyphenated form, index 14 starts the third group and index 19 the
        // fourth; the test pins those digits for both kinds of id.
        assertEquals('7', a[14])
        assertTrue(a < b)
        // fromParts is deterministic: the same parts give the same id, and a changed part gives a
        // different one.
        val stable = Ids.fromParts("asset", "42")
        assertEquals(stable, Ids.fromParts("asset", "42"))
        assertTrue(stable != Ids.fromParts("asset", "43"))
        assertEquals('8', stable[14])
        assertTrue(stable[19] in "89ab")
    }

    @Test
    fun shortCodesUseCrockfordAndNormaliseLookalikes() {
        // Forty bits make eight characters of five bits each; all zeros give the first symbol, all
        // ones the last.
        assertEquals("00000000", ShortCode.fromBits(0))
        assertEquals("ZZZZZZZZ", ShortCode.fromBits((1L shl 40) - 1))
        val code = ShortCode.random()
        assertEquals(code, ShortCode.normalize(ShortCode.display(code).lowercase()))
        // Lowercase is raised, i and l read as 1, o as 0, and spaces and dashes are dropped.
        assertEquals("1100ABCD", ShortCode.normalize("il o0-abcd"))
        // U is not in the Crockford alphabet, and a code needs eight characters.
        assertNull(ShortCode.normalize("ABCDEFGU"))
        assertNull(ShortCode.normalize("ABC"))
        assertEquals("ABCD-1234", ShortCode.display("ABCD1234"))
    }

    @Test
    fun tagUrlsRoundTripAndRejectOtherHosts() {
        assertEquals("ABCD1234", TagUrl.parse(TagUrl.format("ABCD1234")))
        // Parsing trims, and accepts http, lowercase, the display dash, a trailing slash, a query
        // and a fragment.
        assertEquals("ABCD1234", TagUrl.parse(" http://t.logkeeper.example/abcd-1234/?ref=x#top "))
        // Another host, an extra path segment or a bare code all fail; codeIn finds a code in
        // loose text instead.
        assertNull(TagUrl.parse("https://example.com/ABCD1234"))
        assertNull(TagUrl.parse("https://t.logkeeper.example/x/ABCD1234"))
        assertNull(TagUrl.parse("ABCD1234"))
        assertEquals("ABCD1234", TagUrl.codeIn("abcd 1234"))
    }

    @Test
    fun locationPathsSplitJoinAndNest() {
        // Both › and > separate levels, and spaces around parts are trimmed.
        assertEquals(listOf("Shed", "Lab", "Bench"), LocationPath.split(" Shed › Lab > Bench "))
        // Empty parts from doubled or trailing separators are dropped, and with none left the
        // result is null.
        assertEquals("Shed › Lab", LocationPath.normalize("Shed>› Lab  ›"))
        assertNull(LocationPath.normalize(" › "))
        // isWithin ignores case and counts a place as within itself, but matches whole levels
        // only, so Shedding is not within Shed.
        assertTrue(LocationPath.isWithin("shed › lab", "Shed"))
        assertTrue(LocationPath.isWithin("Shed", "shed"))
        assertFalse(LocationPath.isWithin("Shedding", "Shed"))
        assertFalse(LocationPath.isWithin("", "Shed"))
        // A name holding a separator is not valid.
        assertFalse(LocationPath.isValidName("A > B"))
        assertTrue(LocationPath.isValidName("Garage"))
    }

    @Test
    fun geoPointsParseCommonForms() {
        val sydney = GeoPoint(-33.8688, 151.2093)
        // Signed decimals and hemisphere letters after the numbers, with or without a degree sign,
        // give the same point; S makes the latitude negative.
        assertEquals(sydney, GeoPoint.parse("-33.8688, 151.2093"))
        assertEquals(sydney, GeoPoint.parse("33.8688 S 151.2093 E"))
        assertEquals(sydney, GeoPoint.parse("33.8688°S, 151.2093°E"))
        // Formatting uses six decimal places.
        assertEquals("-33.868800, 151.209300", sydney.format())
        // A letter before the number is rejected, as is a latitude past 90.
        assertNull(GeoPoint.parse("S 33.8 151.2"))
        assertNull(GeoPoint.parse("95, 10"))
        assertNull(GeoPoint.parse("somewhere"))
    }

    @Test
    fun timestampsUseFixedMillisecondsInUtc() {
        val instant = Instant.parse("2024-02-29T23:05:09.120456Z")
        // Formatting truncates to milliseconds: 120456 microseconds become .120.
        assertEquals("2024-02-29T23:05:09.120Z", Timestamps.format(instant))
        // One millisecond before the epoch is the last millisecond of 1969, so negative times
        // floor rather than round toward zero.
        assertEquals("1969-12-31T23:59:59.999Z", Timestamps.format(Instant.fromEpochMilliseconds(-1)))
        assertEquals(Instant.fromEpochMilliseconds(1_700_000_000_123), Timestamps.parse(Timestamps.format(Instant.fromEpochMilliseconds(1_700_000_000_123))))
        assertEquals(LocalDate(2024, 3, 1), Timestamps.parseDate(Timestamps.formatDate(LocalDate(2024, 3, 1))))
    }
}
