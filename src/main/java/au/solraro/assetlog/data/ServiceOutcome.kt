package au.solraro.assetlog.data

/**
 * Result of a service operation: its kind and an optional message.
 */
data class ServiceOutcome(val kind: OutcomeKind, val message: String?)
