/*
 * Packages the edit-valuation dialog's save step as a no-argument callback that a button can hold.
 * Each call forwards the captured low, high, date, basis, error and busy states to
 * editValuationDialogSave.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Valuation

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

internal class EditValuationSaveAction(
    private val scope: CoroutineScope,
    private val low: MutableState<String>,
    private val high: MutableState<String>,
    private val error: MutableState<Int?>,
    private val busy: MutableState<Boolean>,
    private val onDone: (Boolean) -> Unit,
    private val store: AssetlogStore,
    private val valuation: Valuation,
    private val valuedOn: MutableState<LocalDate>,
    private val basis: MutableState<String>,
) : () -> Unit {
    /**
     * The state holders themselves are passed, not their values, so edits made after construction
     * still reach the save.
     */
    override fun invoke() =
        editValuationDialogSave(scope, low, high, error, busy, onDone, store, valuation, valuedOn, basis)
}
