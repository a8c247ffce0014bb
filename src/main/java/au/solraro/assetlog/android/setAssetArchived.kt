/*
 * Archives or restores the record whose id is in form, checking the plan's room only when
 * restoring.
 */
package au.solraro.assetlog.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import au.solraro.assetlog.billing.AddCheck
import au.solraro.assetlog.billing.Entitlement
import au.solraro.assetlog.data.AssetlogStore

/** Archive (or restore) the open entry. Restoring needs room for one more. */
internal suspend fun setAssetArchived(
    archived: Boolean,
    store: AssetlogStore,
    entitlement: Entitlement,
    blockedBy: MutableState<AddCheck?>,
    form: String,
    revision: MutableIntState,
    formFor: MutableState<String?>,
) {
    // Archiving skips this check. A refused restore returns before writing and leaves the form
    // open.
    if (!archived && !roomForOneMore(store, entitlement, blockedBy)) return
    val ok = write(revision) {
        store.assets.setArchived(form, archived)
    }
    // If the write fails, formFor keeps its value and the form stays open.
    if (ok) formFor.value = null
}
