package au.solraro.assetlog.photo

/** A point in normalized image coordinates: 0..1 of the width ([x]) and height ([y]). */
data class CropPoint(val x: Double, val y: Double)
