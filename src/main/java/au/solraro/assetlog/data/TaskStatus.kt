/*
 * Three fixed lifecycle states for a task: active, completed or archived.
 */
package au.solraro.assetlog.data

enum class TaskStatus { ACTIVE, COMPLETED, ARCHIVED }
