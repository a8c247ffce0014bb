/*
 * Pairs a list of choice strings with an optional new value that may be null.
 */
package au.solraro.assetlog.data

data class PickerOptions(val choices: List<String>, val newValue: String?)
