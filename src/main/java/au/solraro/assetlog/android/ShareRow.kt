package au.solraro.assetlog.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import au.solraro.assetlog.data.OwnerShare
import au.solraro.assetlog.data.Person

/** A person and the percentage entered for them. */
internal class ShareRow(val person: Person, percent: String) {
  /**
   * Compose state, so edits recompose readers; the raw typed text is kept, not a number.
   */
  var percent by mutableStateOf(percent)

  /** The entered share; a decimal comma counts as a point. Only called once the text parses. */
  fun share(): OwnerShare = OwnerShare(person.id, percent.trim().replace(',', '.').toDouble())
}
