package au.solraro.assetlog.photo

/** How closely one asset's photos resemble a camera photo; higher is closer. */
data class PhotoScore(val assetId: String, val score: Float)
