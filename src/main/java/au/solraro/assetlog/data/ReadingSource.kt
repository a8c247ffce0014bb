/*
 * Names four kinds of reading origin: manual, service, import and sensor.
 */
package au.solraro.assetlog.data

enum class ReadingSource { MANUAL, SERVICE, IMPORT, SENSOR }
