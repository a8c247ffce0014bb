/*
 * Distinguishes three photo kinds: ASSET, SPEC_PLATE and EXTRA.
 */
package au.solraro.assetlog.data

enum class PhotoKind { ASSET, SPEC_PLATE, EXTRA }
