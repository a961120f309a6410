/*
 * Renders the library's transfer dialog and the compact notices that point to it, covering a local
 * game import and a Google Drive transfer. LibraryTransfersDialog builds at most one card per
 * transfer with TransferCard, fills each with progress from TransferProgress, and formats byte
 * counts through transferSize. Each notice composable maps its transfer's phase or kind to text
 * and hands it to the shared TransferNotice row, whose button calls back to open the dialog. The
 * only local state is the id of a Drive transfer whose cancel request is in flight, held for the
 * life of the dialog.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.pelririo.nelkano.application.LocalImportPhase
import com.pelririo.nelkano.application.LocalImportTransfer
import com.pelririo.nelkano.sdk.DriveTransferStatus
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_close
import com.pelririo.nelkano.ui.resources.ui_collection
import com.pelririo.nelkano.ui.resources.ui_import
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.DrawableResource

@Composable
fun LibraryTransfersDialog(
    local: LocalImportTransfer?,
    drive: DriveTransferStatus?,
    onCancelImport: () -> Unit,
    onClose: () -> Unit,
    onDrive: () -> Unit,
    extensions: ExtensionUi,
) {
    // The scope belongs to the dialog's composition, so a cancel request still running when the
    // dialog leaves is cancelled with it; the finally block below still runs in that case.
    val scope = rememberCoroutineScope()
    // Holds the Drive transfer id while its cancel call is pending, which disables the button and
    // swaps its label; null means no cancel is in progress.
    val cancellingId = remember { mutableStateOf<String?>(null) }
    // Counts running transfers, from 0 to 2: a local import in IMPORTING plus a Drive transfer
    // whose phase is not terminal. For example, an importing local transfer with no Drive transfer
    // gives 1, and the "en curso" line appears.
    val active = listOf(local?.phase == LocalImportPhase.IMPORTING, drive?.running == true).count { it }

    PreviewAwareDialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        NelkanoModalFrame(
            title = {
                Column {
                    LocalizedText("Transferencias", fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.sp, lineHeight = 20.sp)
                    if (active > 0) {
                        LocalizedText("$active en curso", color = NelkanoColors.muted, fontSize = 11.sp, letterSpacing = 0.sp, lineHeight = 14.sp)
                    }
                }
            },
            onClose = onClose,
            bottomInset = NelkanoBottomNavHeight,
        ) {
            // The local card shows for any phase, not only while importing, so finished, failed
            // and cancelled imports stay visible until the transfer is null.
            if (local != null) {
                TransferCard(
                    title = local.name ?: "Importación local",
                    source = local.let { item ->
                        when {
                            // Subtitle choice: a completed import with at least one game reads as
                            // added; an import with no copy yet reads as preparing; an import with
                            // a copy running reads as importing. Failed and cancelled imports, and
                            // completed ones with zero or null games, get no subtitle. A null
                            // count is treated as 0.
                            item.phase == LocalImportPhase.COMPLETE && (item.importedGames ?: 0) > 0 -> "Añadido a Biblioteca"
                            item.phase == LocalImportPhase.IMPORTING && item.copying == null -> "Preparando juego…"
                            item.phase == LocalImportPhase.IMPORTING -> "Importando · Dispositivo"
                            else -> null
                        }
                    },
                    icon = Res.drawable.ui_collection,
                    action = if (local.phase == LocalImportPhase.IMPORTING) {
                        { TransferCancel("Cancelar importación", onCancelImport) }
                    } else {
                        null
                    },
                ) {
                    // While importing, the group counter appears only for more than one group,
                    // e.g. "2 de 3". A missing copy gives 0 bytes of unknown total, so the bar is
                    // indeterminate.
                    if (local.phase == LocalImportPhase.IMPORTING) {
                        val copying = local.copying
                        if (local.totalGroups > 1) {
                            LocalizedText("${local.groupIndex} de ${local.totalGroups}", color = NelkanoColors.muted)
                        }
                        TransferProgress(copying?.copiedBytes ?: 0L, copying?.totalBytes)
                    } else if (local.phase != LocalImportPhase.COMPLETE || (local.importedGames ?: 0) == 0) {
                        // Reached for the cases whose subtitle above is null, so the transfer's
                        // message takes its place in the body.
                        local.message?.let { LocalizedText(it, color = NelkanoColors.muted) }
                    }
                }
            }

            if (drive != null) {
                // Both single and "-all" kinds share a title per direction; any other kind falls
                // back to the generic name.
                TransferCard(
                    title = when (drive.kind) {
                        "download", "download-all" -> "Descarga de Google Drive"
                        "upload", "upload-all" -> "Subida a Google Drive"
                        else -> "Google Drive"
                    },
                    source = drive.message,
                    icon = Res.drawable.ui_import,
                    action = if (drive.cancellable) {
                        {
                            // Comparing against this transfer's id means that a newer transfer
                            // with another id shows its normal, enabled button.
                            val cancelling = cancellingId.value == drive.id
                            TransferCancel(
                                label = if (cancelling) "Cancelando…" else "Cancelar transferencia",
                                enabled = !cancelling,
                                onClick = {
                                    cancellingId.value = drive.id
                                    scope.launch {
                                        // Kinds other than upload and download make no call. The
                                        // finally still clears the pending id, so the button is
                                        // enabled again however the call ends, including when it
                                        // throws.
                                        try {
                                            when (drive.kind) {
                                                "upload", "upload-all" -> extensions.cancelDriveTransfer(drive.id)
                                                "download", "download-all" -> extensions.cancelDriveTransfer(drive.id)
                                                else -> Unit
                                            }
                                        } finally {
                                            cancellingId.value = null
                                        }
                                    }
                                },
                            )
                        }
                    } else {
                        null
                    },
                ) {
                    // Uses the same terminal phases as the running property. A total of zero or
                    // below is passed as null so the bar turns indeterminate rather than dividing
                    // by zero.
                    val running = drive.phase !in setOf("complete", "cancelled", "failed")
                    if (running) {
                        val total = drive.totalBytes
                        TransferProgress(drive.doneBytes, total?.takeIf { it > 0L })
                    }
                }
            }

            // The empty state shows only when neither transfer exists and offers the Drive action
            // instead of a card.
            if (local == null && drive == null) {
                BrowserEmptyState(
                    icon = Res.drawable.ui_import,
                    title = "No hay transferencias",
                    description = "",
                    modifier = Modifier.fillMaxWidth(),
                    actionLabel = "Google Drive",
                    action = onDrive,
                )
            }
        }
    }
}

/**
 * Card layout: a header row with an icon badge, a title column and an optional action, then the
 * caller's content below in the same spaced column. The title is held to one line; the source
 * line, when not null, may take two.
 */
@Composable
private fun TransferCard(
    title: String,
    source: String?,
    icon: DrawableResource,
    action: (@Composable () -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = SkinShape(10.dp),
        color = NelkanoColors.surface,
        border = BorderStroke(1.dp, NelkanoColors.border),
    ) {
        Column(
            Modifier.padding(horizontal = 8.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(28.dp).background(NelkanoColors.primarySoft, SkinShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) { InterfaceIcon(icon, null, modifier = Modifier.size(15.dp), tint = NelkanoColors.primary) }
                // Weight gives the text column the width left over, so the action stays at the
                // row's end and long titles are ellipsized instead of pushing it off.
                Column(Modifier.weight(1f)) {
                    LocalizedText(
                        title,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.sp,
                        lineHeight = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    source?.let {
                        LocalizedText(
                            it,
                            color = NelkanoColors.muted,
                            fontSize = 11.sp,
                            letterSpacing = 0.sp,
                            lineHeight = 14.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // A null action leaves the row with only the icon and text.
                action?.invoke()
            }
            content()
        }
    }
}

/**
 * Small bordered cancel button. The same enabled flag goes to both gamepadFocus and clickable, and
 * the width cap of 94 dp makes long labels wrap on centred lines.
 */
@Composable
private fun TransferCancel(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    val shape = SkinShape(7.dp)
    Box(
        modifier = Modifier
            .widthIn(max = 94.dp)
            .heightIn(min = 27.dp)
            .clip(shape)
            .border(BorderStroke(1.dp, NelkanoColors.border), shape)
            .gamepadFocus(onClick, enabled)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        LocalizedText(label, color = NelkanoColors.muted, fontSize = 10.sp, letterSpacing = 0.sp, lineHeight = 12.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Shows a determinate bar with size and percent when the total is positive, and otherwise an
 * indeterminate bar. For example, done 750_000_000 of 1_500_000_000 gives fraction 0.5, the label
 * "750 MB de 1,5 GB" and "50 %".
 */
@Composable
private fun TransferProgress(done: Long, total: Long?) {
    if (total != null && total > 0L) {
        // Clamping keeps the bar width and the percent within 0..100 even if done is above total
        // or negative; the size label clamps done the same way.
        val fraction = (done.toDouble() / total).coerceIn(0.0, 1.0)
        val progress = fraction.toFloat()
        Box(
            Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(SkinShape(5.dp))
                .background(NelkanoColors.border)
                .semantics { progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f) },
        ) {
            // The inner box fills the fraction of the track's width, drawing the filled part over
            // the border-coloured track.
            Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(NelkanoColors.primary))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            LocalizedText("${transferSize(done.coerceIn(0L, total))} de ${transferSize(total)}", color = NelkanoColors.muted, style = MaterialTheme.typography.bodySmall)
            // toInt truncates, so 0.999 shows "99 %" and 100 % appears only when done reaches
            // total.
            LocalizedText(
                text = "${(fraction * 100).toInt()} %",
                color = NelkanoColors.text,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    } else {
        // With no usable total the bar animates indefinitely; the byte count is added only once
        // some bytes have arrived.
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (done > 0L) {
            LocalizedText(
                text = transferSize(done),
                color = NelkanoColors.muted,
            )
        }
    }
}

// Decimal units with at most one digit after the comma, which is dropped when zero.
private fun transferSize(bytes: Long): String {
    // Picks the largest unit the value reaches. Values under 1 000, negatives included, return
    // plain bytes, e.g. "999 B".
    val (divisor, unit) = when {
        bytes >= 1_000_000_000 -> 1_000_000_000L to "GB"
        bytes >= 1_000_000 -> 1_000_000L to "MB"
        bytes >= 1_000 -> 1_000L to "kB"
        else -> return "$bytes B"
    }
    val whole = bytes / divisor
    // The tenth digit is truncated, not rounded: 1_234_567 gives whole 1 and decimal 234_567 /
    // 100_000 = 2, so "1,2 MB", and 1_999_999 gives "1,9 MB".
    val decimal = bytes % divisor / (divisor / 10)
    return if (decimal == 0L) {
        "$whole $unit"
    } else {
        "$whole,$decimal $unit"
    }
}

/**
 * Maps a local import to a notice. The phase sets the title, and only a completed import gets the
 * check mark. A close button appears only for failed or cancelled imports; the others stay until
 * opened or changed.
 */
@Composable
fun LibraryTransferNotice(
    transfer: LocalImportTransfer,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TransferNotice(
        title = when (transfer.phase) {
            LocalImportPhase.IMPORTING -> "Importando"
            LocalImportPhase.COMPLETE -> "Importación completada"
            LocalImportPhase.FAILED -> "Hubo errores al importar"
            LocalImportPhase.CANCELLED -> "Importación cancelada"
        },
        description = if (transfer.phase == LocalImportPhase.COMPLETE) {
            // A completed import reports its game count, with singular wording for exactly 1; 0
            // and above 1 take the plural. A null count falls back to the message.
            when (val games = transfer.importedGames) {
                null -> transfer.message
                1 -> "1 juego añadido a Biblioteca."
                else -> "$games juegos añadidos a Biblioteca."
            }
        } else {
            // Phases other than complete show the message, or the import's name when there is no
            // message.
            transfer.message ?: transfer.name
        },
        onOpen = onOpen,
        modifier = modifier,
        finished = transfer.phase == LocalImportPhase.COMPLETE,
        onDismiss = onDismiss.takeIf {
            // takeIf yields null for the other phases, and TransferNotice draws its close button
            // only for a non-null callback.
            transfer.phase == LocalImportPhase.FAILED || transfer.phase == LocalImportPhase.CANCELLED
        },
    )
}

/**
 * Any phase string other than the three terminal ones counts as running, unknown values included.
 */
val DriveTransferStatus.running: Boolean
    get() = phase !in setOf("complete", "cancelled", "failed")

/**
 * Maps a Drive transfer to a notice. Upload kinds read as uploads, and every other kind, unknown
 * ones included, reads as a download. A null or blank message is replaced by "Google Drive". This
 * notice never shows the finished mark or a close button.
 */
@Composable
fun DriveTransferNotice(
    transfer: DriveTransferStatus,
    onOpen: () -> Unit,
) {
    TransferNotice(
        title = when (transfer.kind) {
            "download" -> "Descarga en segundo plano"
            "download-all" -> "Descarga en segundo plano"
            "upload" -> "Subida en segundo plano"
            "upload-all" -> "Subida en segundo plano"
            else -> "Descarga en segundo plano"
        },
        description = transfer.message?.takeIf { it.isNotBlank() } ?: "Google Drive",
        onOpen = onOpen,
    )
}

/**
 * One notice row: a check mark when finished or else the import icon, a weighted text column, a
 * "Ver progreso" button that calls onOpen, and an optional close button.
 */
@Composable
private fun TransferNotice(
    title: String,
    description: String?,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    finished: Boolean = false,
    onDismiss: (() -> Unit)? = null,
) {
    // The caller's modifier comes first, so the full width and outer padding set here are applied
    // after whatever it adds.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 2.dp),
        shape = SkinShape(9.dp),
        color = NelkanoColors.surfaceSoft,
        border = BorderStroke(1.dp, NelkanoColors.border),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (finished) {
                LocalizedText("\u2713", color = NelkanoColors.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            } else {
                InterfaceIcon(
                    Res.drawable.ui_import,
                    null,
                    modifier = Modifier.size(15.dp),
                    tint = NelkanoColors.primary,
                )
            }
            // Weight lets the title and description take the space the buttons leave, and the
            // description is cut to two lines.
            Column(modifier = Modifier.weight(1f)) {
                LocalizedText(
                    text = title,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp,
                    lineHeight = 16.sp,
                )
                description?.let {
                    LocalizedText(
                        text = it,
                        color = NelkanoColors.muted,
                        fontSize = 11.sp,
                        letterSpacing = 0.sp,
                        lineHeight = 14.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The open button is wired to both gamepad focus and touch clicks with the same onOpen
            // callback.
            Box(
                modifier = Modifier
                    .clip(SkinShape(7.dp))
                    .background(NelkanoColors.primarySoft)
                    .gamepadFocus(onOpen)
                    .clickable(role = Role.Button, onClick = onOpen)
                    .padding(horizontal = 7.dp, vertical = 4.dp),
            ) {
                LocalizedText(
                    text = "Ver progreso",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp,
                    lineHeight = 14.sp,
                )
            }
            // Only a non-null dismiss callback adds the close button.
            onDismiss?.let { close ->
                ChromeIconButton(
                    label = "Cerrar",
                    onClick = close,
                    icon = Res.drawable.ui_close,
                )
            }
        }
    }
}
