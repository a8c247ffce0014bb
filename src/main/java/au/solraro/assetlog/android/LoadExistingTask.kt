package au.solraro.assetlog.android

import android.util.Log

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.TaskDraft

/** Load a task for editing; null when it doesn't exist or can't be read. */
internal fun loadExistingTask(store: AssetlogStore, taskId: String): TaskDraft? =
    runCatching { store.servicing.draft(taskId) }
        .onFailure { Log.e("assetlog", "Could not load task", it) }
        .getOrNull()
