package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore

// How far opening the database has got.
internal sealed interface DbState {

    data object Opening : DbState

    /**
     * Opening the database failed.
     */
    data object Failed : DbState

    /**
     * Only this state carries a usable store.
     */
    data class Ready(val store: AssetlogStore) : DbState
}
