package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.LocationInput

/**
 * Invoking this forwards the ten form state holders to saveLocationForm. It passes the
 * holders themselves, not their values, so the save sees the fields as they are at call time.
 */
internal class LocationFormSaveAction(
    private val onSave: (String, LocationInput, () -> Unit) -> Unit,
    private val gpsState: MutableState<String>,
    private val errorState: MutableState<Int?>,
    private val newNameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val addressState: MutableState<String>,
    private val parentState: MutableState<String?>,
    private val accessState: MutableState<String>,
    private val contactState: MutableState<String>,
    private val phoneState: MutableState<String>,
) : () -> Unit {
    override fun invoke() = saveLocationForm(
        onSave,
        gpsState,
        errorState,
        newNameState,
        descriptionState,
        addressState,
        parentState,
        accessState,
        contactState,
        phoneState,
    )
}
