/*
 * Context helpers that share a group invite through the system share sheet and that write and read
 * plain text on the clipboard.
 */
package valritix.pikcha.ui.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group

/** Comparte la invitación con el selector del sistema. */
fun Context.shareInvite(group: Group, myName: String) {
    // The sender's name, the invite link and the invite code fill the format arguments in that
    // order.
    val text = getString(R.string.share_text, myName, group.invite.link, group.invite.code)

    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }

    startActivity(Intent.createChooser(intent, getString(R.string.share_title)))
}

fun Context.copyToClipboard(text: String) {
    // The !! throws if no clipboard service is returned, whereas readClipboard yields null in that
    // case.
    val clipboard = getSystemService(ClipboardManager::class.java)!!
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
}

/**
 * Returns null when there is no service, no clip or an empty clip, and otherwise returns the first
 * item as text.
 */
fun Context.readClipboard(): String? =
    getSystemService(ClipboardManager::class.java)
        ?.primaryClip
        ?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)
        ?.coerceToText(this)
        ?.toString()
