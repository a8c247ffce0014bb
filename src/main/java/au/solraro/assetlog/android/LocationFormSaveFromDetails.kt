package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.LocationInput

/**
 * This forwards the same ten state holders to saveLocationForm as LocationFormSaveAction
 * does. The holders are passed rather than snapshots, so each call uses the current field
 * contents.
 */
private class LocationFormSaveFromDetails(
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
