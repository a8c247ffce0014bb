package au.solraro.assetlog.android

import android.content.Context

/**
 * Whether this is a test build, which starts on the beta entitlement (see Entitlement.starting).
 * The app is built and run as a release build only, so it never is: the free plan's limit holds
 * until a band is bought.
 */
internal fun isTestBuild(context: Context): Boolean = false
