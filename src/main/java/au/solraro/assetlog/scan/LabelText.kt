package au.solraro.assetlog.scan

/**
 * The identifier-shaped fields a label scan extracts: make, model, serial, manufacture year.
 * All nullable, since a label may name only some of them.
 */
data class LabelText(
    val make: String?,
    val model: String?,
    val serialNumber: String?,
    val year: Int?,
) {
    /** No identifier could be found — there is nothing to offer to fill. */
    val isEmpty: Boolean get() = make == null && model == null && serialNumber == null && year == null
}
