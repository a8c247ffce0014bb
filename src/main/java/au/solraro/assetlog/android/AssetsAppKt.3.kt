package au.solraro.assetlog.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import au.solraro.assetlog.billing.Entitlement
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.scan.FormFields
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part 3 of 5 of the AssetsAppKt top-level declarations. It holds the
// lambdas that launch coroutines and the composable sections of the assets screen
// (scan button, meter rows, photos, owners, servicing summary and bottom navigation).
// Members used here but declared in other parts:
//   private fun assetsAppLambda5(pageDelegate: MutableState<AssetPage>, page: AssetPage)
//   fun assetsAppLambda11(formForDelegate: MutableState<String>, s: String?)
//   private fun assetsAppLambda22(tabDelegate: MutableState<Tab>): Tab
//   private fun assetsAppLambda23(tabDelegate: MutableState<Tab>, tab: Tab)
//   private fun assetsAppLambda26(revisionDelegate: MutableIntState): Int
//   private fun assetsAppLambda27(revisionDelegate: MutableIntState, i: Int)
//   private fun assetsAppLambda72(fromPhotoDelegate: MutableState<FilledFromPhoto>, photo: FilledFromPhoto)

private fun assetsAppLambda75(
    scope: CoroutineScope,
    store: AssetlogStore,
    entitlement: Entitlement,
    blockedBy: MutableState<String?>,
    form: String?,
    revision: MutableIntState,
    formFor: MutableState<String?>,
    archived: Boolean,
) {
    // Fire-and-forget: the coroutine runs in scope, so this returns before the store work
    // finishes, and any change to blockedBy, revision or formFor lands later.
    scope.launch { assetsAppLaunch19(archived, store, entitlement, blockedBy, form, revision, formFor) }
}

private fun assetsAppLambda76(
    scope: CoroutineScope,
    store: AssetlogStore,
    form: String,
    revision: MutableIntState,
    formFor: MutableState<String?>,
    detailId: MutableState<String?>,
) {
    // Same as above: the caller gets control back at once, and formFor and detailId change only
    // when assetsAppLaunch20 gets to them.
    scope.launch { assetsAppLaunch20(store, form, revision, formFor, detailId) }
}

/**
 * A failed read still passes its photo into fromPhoto. This path is separate from onFill, which
 * the caller supplies.
 */
@Composable
internal fun assetsAppLambda78(
    store: AssetlogStore,
    keys: GeminiKeyStore,
    fromPhoto: MutableState<FilledFromPhoto?>,
    current: FormFields,
    onFill: (FilledFromPhoto?) -> Unit,
): Unit = PhotoFillButton(
    store = store,
    keys = keys,
    current = current,
    onFill = onFill,
    onReadFailure = { photo -> fromPhoto.value = photo },
)

private fun assetsAppLambda80(asset: State<Asset?>): Asset? = asset.value

private fun assetsAppLambda86(detail: String?, formFor: MutableState<String?>) { formFor.value = detail }

/**
 * Scanning is disabled while dirty is true. Attaching bumps revision, which reloads every section
 * keyed on it, and cancelling clears formFor.
 */
@Composable
internal fun assetsAppLambda77(
    store: AssetlogStore,
    keys: GeminiKeyStore,
    form: String,
    formFor: MutableState<String?>,
    revision: MutableIntState,
    dirty: Boolean,
): Unit = AssetScanButton(
    store = store,
    keys = keys,
    form = form,
    refreshToken = assetsAppLambda26(revision),
    enabled = !dirty,
    onAttached = { revision.intValue += 1 },
    onCancel = { formFor.value = null },
)

/**
 * revision is one counter shared by every section here. Each reads it as its refresh token or
 * marker and increments it after a change, so an edit in one section makes all the others reload
 * too.
 */
@Composable
internal fun assetsAppLambda89(
    store: AssetlogStore,
    detail: String,
    revision: MutableIntState,
): Unit = AssetMeterRows(
    store = store,
    detail = detail,
    marker = assetsAppLambda26(revision),
    onPost = { revision.intValue += 1 },
)

@Composable
internal fun assetsAppLambda90(
    store: AssetlogStore,
    detail: String,
    revision: MutableIntState,
) {
    AssetPhotos(
        store = store,
        assetId = detail,
        refreshToken = assetsAppLambda26(revision),
        onChanged = { revision.intValue += 1 },
    )
    // AssetScanStatus gets no revision value, so that counter does not refresh it.
    AssetScanStatus(assetId = detail)
}

@Composable
internal fun assetsAppLambda92(
    store: AssetlogStore,
    detail: String,
    revision: MutableIntState,
): Unit = AssetOwnersSection(
    store = store,
    assetId = detail,
    refreshToken = assetsAppLambda26(revision),
    onChanged = { revision.intValue += 1 },
)

@Composable
internal fun assetsAppLambda91(
    store: AssetlogStore,
    detail: String,
    page: MutableState<AssetPage>,
    revision: MutableIntState,
): Unit = AssetServiceSummary(
    store = store,
    assetId = detail,
    refreshToken = assetsAppLambda26(revision),
    onChanged = { revision.intValue += 1 },
    onViewServicing = { assetsAppLambda5(page, AssetPage.SERVICING) },
)

/**
 * The icons have no content description because the label text beside each one names the tab.
 */
@Composable
internal fun assetsAppLambda93(tab: MutableState<Tab>): Unit = NavigationBar {
    NavigationBarItem(
        selected = assetsAppLambda22(tab) == Tab.DUE,
        onClick = { assetsAppLambda23(tab, Tab.DUE) },
        icon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
        label = { Text("Due") },
    )
    NavigationBarItem(
        selected = assetsAppLambda22(tab) == Tab.ASSETS,
        onClick = { assetsAppLambda23(tab, Tab.ASSETS) },
        icon = { Icon(Icons.Filled.List, contentDescription = null) },
        label = { Text("Assets") },
    )
}
