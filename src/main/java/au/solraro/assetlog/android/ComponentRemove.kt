package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Component

// Removes the component from the asset, then reports success to the dialog.
suspend fun componentRemove(onDone: (Boolean) -> Unit, store: AssetlogStore, component: Component) {
    // If serviceWrite throws, onDone below is skipped and no success is reported.
    serviceWrite {
        store.servicing.removeComponent(component.id)
        DONE
    }
    onDone(true)
}
