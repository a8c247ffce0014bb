package au.solraro.assetlog.android

import android.util.Log

import androidx.compose.runtime.MutableState

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Valuation

import java.time.LocalDate

/**
 * Persists the edited valuation; [false] means it failed.
 */
internal suspend fun updateValuation(
    store: AssetlogStore,
    valuation: Valuation,
    low: Double,
    high: Double?,
    valuedOn: MutableState<LocalDate>,
    basis: MutableState<String>,
): Boolean = runCatching {
    // The store takes kotlinx-datetime dates, the picker gives java.time ones.
    val date = kotlinx.datetime.LocalDate(
        valuedOn.value.year,
        valuedOn.value.monthValue,
        valuedOn.value.dayOfMonth,
    )
    // Only the id comes from the original valuation; everything else is the edited values. Any
    // exception here is logged and makes the result false.
    store.valuations.update(
        valuation.id,
        low,
        high,
        basis.value,
        date,
    )
}
    .onFailure { Log.e("assetlog", "Could not update valuation", it) }
    .isSuccess
