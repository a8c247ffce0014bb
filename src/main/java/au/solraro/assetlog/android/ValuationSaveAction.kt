/*
 * Bundles the new-valuation dialog's save step into a no-argument callback. Each call hands the
 * amount, date, source, optional JPEG, error and busy states, and the asset id to
 * valuationDialogSave.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState

import au.solraro.assetlog.data.AssetlogStore

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

internal class ValuationSaveAction(
    private val scope: CoroutineScope,
    private val amount: MutableState<String>,
    private val error: MutableState<Int?>,
    private val busy: MutableState<Boolean>,
    private val onDone: (Boolean) -> Unit,
    private val store: AssetlogStore,
    private val assetId: String,
    private val valuedOn: MutableState<LocalDate>,
    private val source: MutableState<String>,
    private val jpeg: MutableState<ByteArray?>,
) : () -> Unit {
    override fun invoke() =
        valuationDialogSave(scope, amount, error, busy, onDone, store, assetId, valuedOn, source, jpeg)
}
