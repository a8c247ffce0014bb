package au.solraro.assetlog.billing

/** [AddResult] plus the limit it was checked against and the bands that would
 * make room.
 */
data class AddCheck(
    val result: AddResult,
    /** The caller's current asset limit. */
    val limit: Int,
    /** Up to three upgrade bands that fit, smallest first. Empty unless the
     * result is [AddResult.NEEDS_PLAN]. */
    val choices: List<Int>,
) {
    /** True when the result is [AddResult.ALLOWED]. */
    val allowed get() = result == AddResult.ALLOWED
}
