package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.billing.AddCheck
import au.solraro.assetlog.billing.AddResult
import au.solraro.assetlog.billing.AssetPlans
import au.solraro.assetlog.billing.Entitlement
import au.solraro.assetlog.billing.EntitlementSource
import au.solraro.assetlog.billing.PlanPeriod
import kotlinx.coroutines.launch

/**
 * The plan held and its limit. With a [check], why the add was refused and the bands that would
 * make room; bands are bought through [billing] when the app has one, and are not on sale without.
 */
@Composable
fun PlanDialog(
    activeCount: Int,
    entitlement: Entitlement,
    check: AddCheck?,
    billing: PlayBilling?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val maxed = check?.result == AddResult.OVER_MAXIMUM
    // From settings, every band above the one held; after a refused add, those that fit.
    val bands = check?.choices ?: AssetPlans.bands.filter { it > entitlement.band }
    val offers by produceState<List<PlanOffer>?>(null, billing, bands) {
        value = billing?.offers(bands)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                stringResource(
                    when {
                        maxed -> R.string.plan_max_title
                        check != null -> R.string.plan_limit_title
                        else -> R.string.plan_title
                    },
                ),
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(
                        when (entitlement.source) {
                            EntitlementSource.FREE -> R.string.plan_free_status
                            EntitlementSource.STORE -> R.string.plan_store_status
                            EntitlementSource.BETA -> R.string.plan_beta_status
                        },
                    ) + " · " + stringResource(R.string.plan_band, entitlement.limit),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(pluralStringResource(R.plurals.label_asset_count, activeCount, activeCount))
                when {
                    maxed -> Text(stringResource(R.string.plan_max_body))
                    check != null -> Text(stringResource(R.string.plan_archive_hint))
                }
                when {
                    bands.isEmpty() -> Unit
                    billing == null -> {
                        bands.forEach { Text(stringResource(R.string.plan_band, it)) }
                        Text(stringResource(R.string.plan_not_on_sale), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    offers == null -> Text(stringResource(R.string.plan_loading))
                    offers.orEmpty().isEmpty() -> Text(stringResource(R.string.plan_unavailable))
                    else -> {
                        offers.orEmpty().forEach { offer ->
                            OutlinedButton({
                                scope.launch { findActivity(context)?.let { billing.buy(it, offer) } }
                            }) {
                                Text(
                                    stringResource(R.string.plan_band, offer.band) + " · " + stringResource(
                                        if (offer.period == PlanPeriod.MONTHLY) R.string.plan_per_month else R.string.plan_per_year,
                                        offer.price,
                                    ),
                                )
                            }
                        }
                        Text(stringResource(R.string.plan_store_note), style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (entitlement.source == EntitlementSource.STORE) {
                    TextButton({
                        uriHandler.openUri("https://play.google.com/store/account/subscriptions?package=${context.packageName}")
                    }) { Text(stringResource(R.string.plan_manage)) }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.plan_close)) } },
    )
}
