/*
 * Holds the app's display name, subtitle and web addresses as compile-time string constants shown
 * to users.
 */
package au.solraro.assetlog.core

/** User-visible app strings. */
object Brand {
    const val NAME = "LogKeeper"
    const val SUBTITLE = "Service Log & Asset Tags"
    const val WEBSITE_URL = "https://app.logkeeper.example"
    const val PRIVACY_URL = "https://app.logkeeper.example/privacy"
    const val SUPPORT_URL = "https://app.logkeeper.example/support"
}
