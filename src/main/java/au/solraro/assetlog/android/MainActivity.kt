package au.solraro.assetlog.android

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The start: opens the app's store off the main thread, then shows the app on it. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as AssetlogApp
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // The store opens lazily on first use, so that first use runs here, on IO.
                    val db by produceState<DbState>(DbState.Opening) {
                        value = withContext(Dispatchers.IO) {
                            runCatching<DbState> { DbState.Ready(app.store) }
                                .onFailure { Log.e("assetlog", "Could not open the database", it) }
                                .getOrElse { DbState.Failed }
                        }
                    }
                    when (val state = db) {
                        DbState.Opening -> Status(R.string.status_opening)
                        DbState.Failed -> Status(R.string.status_failed)
                        is DbState.Ready -> AssetsApp(state.store)
                    }
                }
            }
        }
    }
}

@Composable
private fun Status(text: Int) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(stringResource(text), style = MaterialTheme.typography.bodyLarge)
    }
}
