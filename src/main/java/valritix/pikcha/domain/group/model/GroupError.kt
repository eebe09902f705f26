package valritix.pikcha.domain.group.model

import valritix.pikcha.domain.error.CodedError

/**
 * Ошибки уровня группы.
 */
sealed class GroupError(
    val code: String,
    val httpCode: Int?,
    cause: Throwable? = null,
) : Exception(code, cause), CodedError {

    /** HTTP-код, код ошибки и класс причины, через точку. */
    override val errorCode: String
        get() = listOfNotNull(
            httpCode?.let { "HTTP $it" },
            code,
            cause?.javaClass?.simpleName,
        ).joinToString(" · ")

    /** Группы с таким id нет. */
    class GroupNotFound(
        code: String = "group_not_found",
        httpCode: Int? = null,
    ) : GroupError(code, httpCode)

    /** Приглашение не найдено. */
    class InviteNotFound(
        code: String = "invite_not_found",
        httpCode: Int? = null,
    ) : GroupError(code, httpCode)

    /** Пользователь пытается вступить в собственную группу. */
    class OwnInvite(
        code: String = "own_invite",
        httpCode: Int? = null,
    ) : GroupError(code, httpCode)

    /** Фото не прочиталось. */
    class PictureUnreadable(
        code: String = "picture_unreadable",
        httpCode: Int? = null,
        cause: Throwable? = null,
    ) : GroupError(code, httpCode, cause)
}
