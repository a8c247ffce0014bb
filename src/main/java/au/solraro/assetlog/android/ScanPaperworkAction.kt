/*
 * Wraps the valuation dialog's scan-paperwork step as a no-argument callback. Each call forwards
 * the context, the takePhoto callback and the document-scan launcher to
 * valuationDialogScanPaperwork.
 */
package au.solraro.assetlog.android

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

internal class ScanPaperworkAction(
    private val context: Context,
    private val takePhoto: () -> Unit,
    private val documentScan: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) : () -> Unit {
    override fun invoke() = valuationDialogScanPaperwork(context, takePhoto, documentScan)
}
