package au.solraro.assetlog.data

/** Spec groupings, in display order. */
object SpecGroups {
    /**
     * validated() uppercases typed groups, so "fluids" is stored as FLUIDS.
     */
    const val FLUIDS = "FLUIDS"
    const val FILTERS = "FILTERS"
    const val TORQUE = "TORQUE"
    const val ELECTRICAL = "ELECTRICAL"
    const val TYRES = "TYRES"
    const val OTHER = "OTHER"

    /** The default groups, in order. */
    val DEFAULT = listOf(FLUIDS, FILTERS, TORQUE, ELECTRICAL, TYRES, OTHER)
}
