package valritix.pikcha.domain.group.model

/** Заявка на вступление в группу: [id] — того, кто просится, [name] — его имя. */
data class JoinRequest(
    val id: String,
    val name: String,
)
