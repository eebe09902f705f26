package valritix.pikcha.domain.group.model

/** Краткие данные приглашения: код и имя владельца. */
data class InvitePreview(
    val code: String,
    val ownerName: String,
)
