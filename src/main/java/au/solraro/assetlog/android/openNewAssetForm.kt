package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState

import au.solraro.assetlog.billing.AddCheck
import au.solraro.assetlog.billing.Entitlement
import au.solraro.assetlog.data.AssetlogStore

/** Open a blank form, refused where the plan has no room for one more entry. */
internal suspend fun openNewAssetForm(
    store: AssetlogStore,
    entitlement: Entitlement,
    blockedBy: MutableState<AddCheck?>,
    formFor: MutableState<String?>,
) {
    // An empty id marks a new entry; when refused, formFor is left as it was.
    if (roomForOneMore(store, entitlement, blockedBy)) formFor.value = ""
}
