package au.solraro.assetlog.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.Asset

/**
 * One asset: its photos ([headerCenter]), details, values with the way to its valuations, and
 * the sections the root hands in. Opened to log a service ([atService]), the servicing
 * section comes first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssetDetailScreen(
    asset: Asset?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    currentValue: String?,
    purchasePrice: String?,
    onValuation: () -> Unit,
    onOpenLocation: (String) -> Unit,
    headerCenter: @Composable () -> Unit,
    valueSection: @Composable () -> Unit,
    servicingSection: @Composable () -> Unit,
    extraSection: @Composable () -> Unit,
    atService: Boolean,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(asset?.name.orEmpty()) },
                navigationIcon = { BackButton(onBack) },
                actions = {
                    if (asset != null) {
                        IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.edit)) }
                    }
                },
            )
        },
    ) { padding ->
        // Blank until the asset has loaded.
        if (asset == null) return@Scaffold
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            headerCenter()
            if (atService) servicingSection()
            if (asset.isArchived) Hint(stringResource(R.string.archived_badge))

            SectionLabel(stringResource(R.string.section_details))
            DetailLine(R.string.field_category, asset.category)
            DetailLine(R.string.field_location, asset.locationLabel) { asset.locationLabel?.let(onOpenLocation) }
            DetailLine(R.string.field_make, asset.make)
            DetailLine(R.string.field_model, asset.model)
            DetailLine(R.string.field_serial, asset.serialNumber)
            DetailLine(R.string.field_year, asset.year?.toString())
            DetailLine(R.string.field_notes, asset.notes)

            SectionLabel(stringResource(R.string.section_value))
            DetailLine(R.string.value_current, currentValue ?: stringResource(R.string.value_none), onValuation)
            DetailLine(R.string.field_purchase_price, purchasePrice)
            TextButton(onClick = onValuation) { Text(stringResource(R.string.valuation_open)) }
            valueSection()

            if (!atService) servicingSection()
            extraSection()
        }
    }
}

/** A labelled value; nothing when the value is missing. */
@Composable
private fun DetailLine(label: Int, value: String?, onClick: (() -> Unit)? = null) {
    if (value.isNullOrBlank()) return
    val modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Column(modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(stringResource(label), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}
