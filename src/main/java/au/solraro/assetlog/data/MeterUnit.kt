/*
 * Maps each stored unit code to its unit and meter type; fromCode throws when no unit has the
 * code.
 */
package au.solraro.assetlog.data

enum class MeterUnit(val code: String, val type: MeterType) {
    HOURS("h", MeterType.HOURS),
    KILOMETRES("km", MeterType.DISTANCE),
    MILES("mi", MeterType.DISTANCE);

    companion object {
        fun fromCode(code: String) = entries.first { it.code == code }
    }
}
