/*
 * Defines three kinds of change: insert, update and delete.
 */
package au.solraro.assetlog.data

enum class ChangeOp { INSERT, UPDATE, DELETE }
