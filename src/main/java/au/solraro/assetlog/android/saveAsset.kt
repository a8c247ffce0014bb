package au.solraro.assetlog.android

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import au.solraro.assetlog.billing.AddCheck
import au.solraro.assetlog.billing.Entitlement
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetFilter
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Location
import au.solraro.assetlog.data.PhotoKind

/** Add or edit a record, carrying its photo + estimate on an add; then show it. */
internal suspend fun saveAsset(
    form: String, onError: () -> Unit, store: AssetlogStore, entitlement: Entitlement,
    blockedBy: MutableState<AddCheck?>, input: AssetInput,
    fromPhoto: MutableState<FilledFromPhoto?>, revision: MutableIntState,
    listLocation: MutableState<String?>, savedLocations: State<List<Location>>,
    formFor: MutableState<String?>, detailId: MutableState<String?>,
    atService: MutableState<Boolean>,
) {
    // An empty form id means a new entry, which needs room on the plan.
    if (form == "" && !roomForOneMore(store, entitlement, blockedBy)) return
    // Filled inside the write block so the stored record and its id can still be read once the
    // write has returned.
    var saved: Asset? = null
    val ok = write(revision) {
        // Both create and update hand back the stored record, and its id is what gets the photo
        // and then opens in the detail.
        saved = if (form == NEW_ASSET) store.assets.create(input) else store.assets.update(form, input)
        val photo = fromPhoto.value
        // A failed photo must not take the record down with it: the entry is kept
        // and the failure is logged.
        val id = saved?.id
        // Only a new entry takes the photo and estimate; on an edit, whatever fromPhoto holds is
        // not saved.
        if (form == NEW_ASSET && photo != null && id != null) runCatching {
            store.photos.setPhoto(id, PhotoKind.ASSET, photo.jpeg, photo.thumbnail)
            // Keeping the estimate rides on the same save, so it can only fail
            // together with it, not against it.
            photo.scan?.let { store.valuations.record(id, it) }
        }.onFailure { failure ->
            Log.e("assetlog", "Could not save the photo or estimate", failure)
        }
    }
    val savedId = saved?.id
    if (ok) {
        // Move the list to a place where the new entry shows.
        if (form == NEW_ASSET) saved?.let {
            listLocation.value = AssetFilter.revealing(
                it,
                null,
                listLocation.value,
                savedLocations.value,
            ).location
        }
        // The form closes and the detail opens only on success; on failure they stay as they were
        // and onError runs.
        formFor.value = null
        detailId.value = savedId
        atService.value = false
    } else onError()
}
