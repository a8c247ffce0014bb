/*
 * Names three outcomes: done, needing confirmation, or failed.
 */
package au.solraro.assetlog.data

enum class OutcomeKind { DONE, NEEDS_CONFIRMATION, FAILED }
