package au.solraro.assetlog.data

/** A photo attached to an asset. Its JPEG bytes are loaded separately, on demand. */
data class PhotoRef(val id: String, val assetId: String, val kind: PhotoKind)
