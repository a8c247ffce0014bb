package au.solraro.assetlog.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import au.solraro.assetlog.data.AssetOwner
import au.solraro.assetlog.data.AssetlogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The owners line of an asset: its label, then the owners' names, with each owner's
 * percentage when there is more than one owner. Flags when the shares don't add up.
 * Tapping it opens the owners dialog.
 */
@Composable
fun AssetOwnersSection(
    store: AssetlogStore,
    assetId: String,
    revision: Int,
    onChanged: () -> Unit,
) {
    // Saveable, so an open dialog stays open across configuration changes.
    var editing by rememberSaveable { mutableStateOf(false) }
    // The owners and whether their shares add up, loaded on the IO dispatcher.
    val data by produceState<Pair<List<AssetOwner>, Boolean>?>(null, assetId, revision) {
        // Keying on revision makes the owners reload after an edit even when assetId is unchanged.
        value = withContext(Dispatchers.IO) { loadOwners(store, assetId) }
    }
    // Nothing is drawn until the first load finishes; after that, earlier owners stay on screen
    // while a changed assetId or revision reloads.
    val (owners, addsUp) = data ?: return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = stringResource(R.string.owners_edit)) { editing = true },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.field_owners),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        if (owners.isEmpty()) {
            Text(
                stringResource(R.string.owners_none),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            // A single owner is named alone; several owners each get their percentage.
            val text = owners.joinToString(", ") {
                if (owners.size == 1) it.person.name else "${it.person.name} ${percentText(it.percent)}"
            }
            Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
        }
        // This warning is independent of the branch above, so it can appear under "none" as well
        // as under a list of names.
        if (!addsUp) {
            Text(
                stringResource(R.string.owners_dont_add_up),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    if (editing) {
        // The dialog starts from the owners last loaded here.
        OwnersDialog(
            store = store,
            assetId = assetId,
            current = owners,
            onDone = { editing = false; onChanged() },
            onCancel = { editing = false },
        )
    }
}

// Percentages are rounded to two decimals and trim trailing zeros (70 not 70.00) but keep
// decimals (33.33).
fun percentText(percent: Double): String =
    BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%"
