package au.solraro.assetlog.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import au.solraro.assetlog.data.AssetlogStore

/** Delete a record outright, then close both its form and its detail. */
internal suspend fun deleteAsset(
    store: AssetlogStore,
    form: String,
    revision: MutableIntState,
    formFor: MutableState<String?>,
    detailId: MutableState<String?>,
) {
    val ok = write(revision) {
        store.assets.delete(form)
    }
    // Both are cleared only on success, so a failed delete leaves the form and detail as they
    // were.
    if (ok) {
        formFor.value = null
        detailId.value = null
    }
}
