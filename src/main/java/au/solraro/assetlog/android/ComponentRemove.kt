package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Component
import au.solraro.assetlog.data.OutcomeKind

// Removes the component from the asset, then reports success to the dialog.
suspend fun componentRemove(onDone: (Boolean) -> Unit, store: AssetlogStore, component: Component) {
    // If the write fails, onDone below is skipped and no success is reported.
    val result = serviceWrite {
        store.servicing.removeComponent(component.id)
        DONE
    }
    if (result.kind == OutcomeKind.DONE) onDone(true)
}
