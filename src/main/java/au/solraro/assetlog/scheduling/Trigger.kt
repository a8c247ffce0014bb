package au.solraro.assetlog.scheduling

/**
 * What fires a scheduling rule.
 */
sealed interface Trigger {
    /**
     * Implementations supply this identifier; nothing here constrains its format or uniqueness.
     */
    val id: String
}
