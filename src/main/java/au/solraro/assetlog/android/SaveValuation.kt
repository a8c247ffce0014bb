/*
 * Converts the picked date and saves a manual valuation with the source text and optional JPEG,
 * returning whether it succeeded.
 */
package au.solraro.assetlog.android

import android.util.Log
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import java.time.LocalDate

/** Records a valuation; `false` means the save failed (the error is logged). */
internal fun saveValuation(
    store: AssetlogStore,
    assetId: String,
    value: Double,
    valuedOn: MutableState<LocalDate>,
    source: MutableState<String>,
    jpeg: MutableState<ByteArray?>
): Boolean = runCatching {
    // monthValue counts 1 to 12, matching the month number this constructor expects, so no shift
    // is needed.
    val date = kotlinx.datetime.LocalDate(
        valuedOn.value.year, valuedOn.value.monthValue,
        valuedOn.value.dayOfMonth
    )
    // Any exception here or from the date conversion is caught, logged and turned into false.
    store.valuations.recordManual(
        assetId, value, source.value,
        jpeg.value, date
    )
}.onFailure { Log.e("assetlog", "Could not save valuation", it) }.isSuccess
