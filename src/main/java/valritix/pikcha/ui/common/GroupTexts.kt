package valritix.pikcha.ui.common

import android.content.res.Resources
import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalResources
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.Picture

/** Por debajo de este margen se usa el texto de "visto ahora". */
private const val JUST_NOW_THRESHOLD_MS = 60_000L

/**
 * A group with more other members than this gets the generic title instead of a list of names.
 */
private const val MAX_NAMES = 3

/**
 * Nombre del grupo para mostrar, sin dejar huecos vacíos.
 *
 * En vez de mostrar vacío a los grupos sin nombre, se describe la
 * "conversación", con un límite de tres nombres; pasado eso, un
 * título genérico.
 */
fun Resources.groupTitle(group: Group): String {
    // A name made only of whitespace counts as missing; a real name is shown trimmed.
    if (group.name.isNotBlank()) return group.name.trim()
    return autoGroupTitle(group)
}

fun Resources.autoGroupTitle(group: Group): String {
    // With others Ana and Luis and my name Eva, both lists go into group_title_many. With four
    // others, the generic title is used instead. If my name is blank, only "Ana, Luis" is shown.
    val others = group.members.filterNot { it.isMe }.map { it.name }
    // No hay más miembros que uno mismo.
    if (others.isEmpty()) return getString(R.string.group_title_only_you)

    val me = group.me?.name.orEmpty()
    return when {
        others.size > MAX_NAMES -> getString(R.string.group_title_fallback)
        me.isBlank() -> others.joinToString(", ")
        else -> getString(
            R.string.group_title_many,
            others.joinToString(", "),
            me,
        )
    }
}

/** Texto secundario de una imagen: autor y tiempo relativo. */
fun Resources.pictureMeta(picture: Picture, now: Long = System.currentTimeMillis()): String =
    getString(
        R.string.picture_meta,
        picture.authorName,
        DateUtils.getRelativeTimeSpanString(
            picture.sentAt, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE,
        ),
    )

/** Cuánto hace que se vio al miembro. */
fun Resources.memberLastSeen(lastSeenAt: Long, now: Long = System.currentTimeMillis()): String =
    if (now - lastSeenAt < JUST_NOW_THRESHOLD_MS) {
        // Any gap under one minute gives the "now" text, and so does a lastSeenAt later than now,
        // since the difference is negative.
        getString(R.string.member_last_seen_now)
    } else {
        getString(
            R.string.member_last_seen,
            DateUtils.getRelativeTimeSpanString(
                lastSeenAt, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE,
            ),
        )
    }

@Composable
fun groupTitle(group: Group): String = LocalResources.current.groupTitle(group)
