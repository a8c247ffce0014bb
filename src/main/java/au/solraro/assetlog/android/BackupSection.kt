/*
 * Draws the backup part of a Compose screen: a heading, save and restore buttons, a status line,
 * and dialogs for passphrases and for confirming a restore. A save goes from the new-passphrase
 * dialog to a CreateDocument picker and then to performBackup on the IO dispatcher. A restore goes
 * from an OpenDocument picker to openBackup, then possibly to the open-passphrase dialog and
 * inspect, and then to the confirmation dialog, which calls runRestore with replace set one way or
 * the other. The status, pending restore and asked-for Uri are MutableState holders, so the
 * top-level helpers can update the screen from their coroutines.
 */
package au.solraro.assetlog.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Backup
import au.solraro.assetlog.data.BackupCheck
import au.solraro.assetlog.data.BackupInfo
import au.solraro.assetlog.data.BackupProblem
import au.solraro.assetlog.data.ServiceText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.time.LocalDate
import kotlinx.datetime.toKotlinLocalDate

/**
 * Put your whole assetlog on another machine, and get it back.
 *
 * Every step here asks the Storage Access Framework for a file, which
 * comes back as a `content://` Uri.
 */
@Composable
fun BackupSection(store: AssetlogStore, onChanged: () -> Unit) {
    val context = LocalContext.current
    // Jobs launched in this scope are cancelled when the section leaves composition, so a save,
    // check or restore still running then never writes its status.
    val scope = rememberCoroutineScope()

    // The holder object is kept as well as the delegate so it can be handed to openBackup and
    // inspect, which set it from their coroutines; null hides the status line.
    val statusState = remember { mutableStateOf<BackupStatus?>(null) }
    var status by statusState
    // A non-null value is a file that has passed its check and waits for the owner's choice; while
    // it is set, the confirmation dialog is shown.
    val pendingState = remember { mutableStateOf<PendingRestore?>(null) }
    var pending by pendingState

    // The passphrase is answered by its own dialog, so it is held here
    // between that dialog and the SAF launcher for the save that
    // follows, and cleared as soon as the launcher returns.
    var askingToSave by remember { mutableStateOf(false) }
    var savePassphrase by remember { mutableStateOf("") }
    // A non-null Uri shows the open-passphrase dialog for that file; its holder goes to openBackup
    // for the same reason as statusState.
    val askingToOpenState = remember { mutableStateOf<Uri?>(null) }
    var askingToOpen by askingToOpenState

    // Restore on the IO dispatcher, and tell the screen to re-read its
    // summary only when the restore succeeded.
    fun runRestore(restore: PendingRestore, replace: Boolean) {
        // Clearing pending first closes the confirmation dialog at once, so neither restore button
        // can be pressed a second time.
        pending = null
        // Working disables both buttons until the restore returns.
        status = BackupStatus.Working
        scope.launch {
            // The result of restoreBackup is assigned back on the composition's thread once
            // withContext returns, so the status line shows either the restored counts or the
            // failure.
            status = withContext(Dispatchers.IO) {
                restoreBackup(context, restore, store, replace)
            }
            // The screen only re-reads its summary after a successful restore; on a failure its
            // data is left as it was.
            if (status is BackupStatus.Restored) onChanged()
        }
    }

    // The picker proposes the name passed to launch, and the file is created with a generic binary
    // MIME type.
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val passphrase = savePassphrase
        // The passphrase is copied to a local first, then wiped before the null check, so a
        // cancelled picker also drops it.
        savePassphrase = ""
        // A null Uri means the picker was cancelled; the status is left as it was.
        if (uri == null) return@rememberLauncherForActivityResult
        status = BackupStatus.Working
        scope.launch {
            status = withContext(Dispatchers.IO) { performBackup(context, uri, store, passphrase) }
        }
    }

    val open = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        status = BackupStatus.Working
        // Everything openBackup needs to show a status, ask for a passphrase or fill pending is
        // passed in, since it runs outside this composable.
        scope.launch {
            // An encrypted file is read only once the passphrase dialog for this Uri has been
            // answered; any other file is checked at once.
            openBackup(uri, context, store, statusState, askingToOpenState, scope, pendingState)
        }
    }

    // The heading semantics lets screen readers jump to this section.
    Text(
        stringResource(R.string.backup_heading),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.semantics { heading() },
    )
    Text(
        stringResource(R.string.backup_body),
        style = MaterialTheme.typography.bodyMedium,
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both buttons compare against Working, so a second save or restore cannot start while one
        // is running.
        OutlinedButton(
            enabled = status != BackupStatus.Working,
            onClick = { askingToSave = true },
        ) { Text(stringResource(R.string.backup_save)) }
        OutlinedButton(
            enabled = status != BackupStatus.Working,
            // Any file type.
            onClick = { open.launch(arrayOf("*/*")) },
        ) { Text(stringResource(R.string.backup_restore)) }
    }

    // Binding the status to s lets each branch smart-cast it and read its info or message.
    when (val s = status) {
        BackupStatus.Working ->
            Text(
                stringResource(R.string.backup_working),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        is BackupStatus.Saved ->
            Text(
                stringResource(
                    R.string.backup_saved,
                    pluralStringResource(
                        R.plurals.label_asset_count,
                        s.info.assetCount,
                        s.info.assetCount,
                    ),
                ),
                color = MaterialTheme.colorScheme.primary,
            )
        is BackupStatus.Restored ->
            Text(
                stringResource(
                    R.string.backup_restored,
                    pluralStringResource(
                        R.plurals.label_asset_count,
                        s.info.assetCount,
                        s.info.assetCount,
                    ),
                    backupDay(s.info),
                ),
                color = MaterialTheme.colorScheme.primary,
            )
        is BackupStatus.Failed ->
            Text(
                stringResource(s.message),
                color = MaterialTheme.colorScheme.error,
            )
        // No line is shown at first, and after a successful check while the confirmation dialog is
        // open.
        null -> Unit
    }

    // Confirming closes the dialog, keeps the chosen passphrase for the save launcher's callback,
    // and opens the picker with the file name from store.backup.
    if (askingToSave) {
        PassphraseDialog(
            title = stringResource(R.string.backup_passphrase_new_title),
            body = stringResource(R.string.backup_passphrase_new_body, Backup.MIN_PASSPHRASE),
            confirmTwice = true,
            onDone = { chosen ->
                askingToSave = false
                savePassphrase = chosen
                save.launch(store.backup.fileName())
            },
            onCancel = { askingToSave = false },
        )
    }

    // Confirming closes the dialog and checks the file with the typed passphrase; cancelling only
    // closes it, leaving the status line at Working.
    askingToOpen?.let { uri ->
        PassphraseDialog(
            title = stringResource(R.string.backup_passphrase_open_title),
            body = stringResource(R.string.backup_passphrase_open_body),
            confirmTwice = false,
            onDone = { passphrase ->
                askingToOpen = null
                inspect(scope, statusState, context, store, pendingState, uri, passphrase)
            },
            onCancel = { askingToOpen = null },
        )
    }

    // Nothing is overwritten until the owner has seen what is in here
    // and chosen how it joins what they already have.
    pending?.let { restore ->
        val info = restore.info
        // Tapping outside the dialog drops the pending restore just as Cancel does; only the two
        // restore buttons change the store.
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text(stringResource(R.string.backup_confirm_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.backup_confirm_body,
                        backupDay(info),
                        pluralStringResource(
                            R.plurals.label_asset_count,
                            info.assetCount,
                            info.assetCount,
                        ),
                        pluralStringResource(
                            R.plurals.backup_photo_count,
                            info.photoCount,
                            info.photoCount,
                        ),
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    runRestore(restore, replace = false)
                }) { Text(stringResource(R.string.backup_keep_newer)) }
            },
            dismissButton = {
                Row {
                    // Cancelling drops the checked file without touching the store.
                    TextButton(onClick = { pending = null }) {
                        Text(stringResource(R.string.cancel))
                    }
                    // replace = true is passed here, while the confirm slot passes false, so the
                    // two buttons choose how the backup joins the existing data.
                    TextButton(onClick = {
                        runRestore(restore, replace = true)
                    }) { Text(stringResource(R.string.backup_confirm)) }
                }
            },
        )
    }
}

/**
 * Ask for a passphrase, asking twice when making one, so a typo is
 * caught here rather than at the next restore.
 */
@Composable
private fun PassphraseDialog(
    title: String,
    body: String,
    confirmTwice: Boolean,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Both fields are remembered inside the dialog, and the dialog leaves composition when it
    // closes, so each opening starts with empty fields.
    var first by remember { mutableStateOf("") }
    var second by remember { mutableStateOf("") }

    // Requiring second to have text keeps the error hidden until something is typed into the
    // confirmation field.
    val mismatch = confirmTwice && second.isNotEmpty() && second != first
    // Only a new passphrase has a minimum length; when opening, any non-empty passphrase may be
    // tried.
    val tooShort = confirmTwice && first.length < Backup.MIN_PASSPHRASE
    // With confirmTwice false, "a" can be submitted; with it true, first "abcdefghij" and second
    // "abcdefghix" give mismatch true and canSubmit false until second matches.
    val canSubmit = first.isNotEmpty() && !tooShort && (!confirmTwice || second == first)

    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(body)
                // The text is masked, and autocorrect is off, so the keyboard neither shows nor
                // changes what is typed.
                OutlinedTextField(
                    value = first,
                    onValueChange = { first = it },
                    label = { Text(stringResource(R.string.backup_passphrase_field)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The second field appears only when a passphrase is being made.
                if (confirmTwice) {
                    OutlinedTextField(
                        value = second,
                        onValueChange = { second = it },
                        label = { Text(stringResource(R.string.backup_passphrase_again)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password,
                        ),
                        isError = mismatch,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (mismatch) {
                        Text(
                            stringResource(R.string.backup_passphrase_mismatch),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = canSubmit, onClick = { onDone(first) }) {
                // This label is the same in both modes, including when a file is being opened.
                Text(stringResource(R.string.backup_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}

/**
 * Check a file with its passphrase and, on success, hold what is in it in [pending] for the
 * confirmation dialog, so what the owner confirms is what was checked.
 */
internal fun inspect(
    scope: CoroutineScope,
    status: MutableState<BackupStatus?>,
    context: Context,
    store: AssetlogStore,
    pending: MutableState<PendingRestore?>,
    uri: Uri,
    passphrase: String?,
) {
    // Setting Working before launching disables the buttons while the file is checked.
    status.value = BackupStatus.Working
    scope.launch {
        // The check is null when the file could not be read, and it then falls through to the
        // general restore failure.
        val check: BackupCheck? = withContext(Dispatchers.IO) { checkBackup(context, uri, store, passphrase) }
        // info is null both when the check is null and when the check reports a problem.
        val info = check?.info
        if (info != null) {
            // The status line is cleared so only the confirmation dialog speaks for the checked
            // file.
            status.value = null
            // The Uri and passphrase are kept with the checked info, so the restore reads the same
            // file with the same passphrase.
            pending.value = PendingRestore(uri, info, passphrase)
        } else {
            // With a null check, problem is null and message() falls back to the general restore
            // failure.
            status.value = BackupStatus.Failed(check?.problem.message())
        }
    }
}

/** A day as the app writes dates, e.g. "3 Mar 2026". */
internal fun dayText(date: LocalDate): String = ServiceText.date(date.toKotlinLocalDate())

/**
 * createdOn is held as text; if it is not an ISO date such as "2026-03-03", which would show as "3
 * Mar 2026", or formatting throws, the raw text is shown instead.
 */
private fun backupDay(info: BackupInfo): String =
    runCatching { dayText(LocalDate.parse(info.createdOn)) }
        .getOrElse { info.createdOn }

/**
 * The problem as a string resource; with no known problem, a general
 * restore failure.
 */
@StringRes
internal fun BackupProblem?.message(): Int = when (this) {
    BackupProblem.NOT_A_BACKUP -> R.string.backup_not_a_backup
    BackupProblem.NEWER_APP -> R.string.backup_newer_app
    BackupProblem.WRONG_PASSPHRASE -> R.string.backup_wrong_passphrase
    BackupProblem.DAMAGED -> R.string.backup_damaged
    // Because this when is an expression over the enum and null, a new BackupProblem value will
    // not compile until it is given a message here.
    null -> R.string.backup_restore_failed
}

/**
 * Reads the stream a piece at a time: each call reads up to the given
 * number of bytes, and returns null once the stream has ended.
 */
internal fun InputStream.chunks(): (Int) -> ByteArray? = { n ->
    val buffer = ByteArray(n)
    val got = read(buffer)
    if (got < 0) null else buffer.copyOf(got)
}
