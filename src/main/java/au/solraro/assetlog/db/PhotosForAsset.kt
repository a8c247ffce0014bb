/*
 * Photo row giving its id, the owning asset id and a text kind.
 */
package au.solraro.assetlog.db

data class PhotosForAsset(
    val id: String,
    val asset_id: String,
    val kind: String,
)
