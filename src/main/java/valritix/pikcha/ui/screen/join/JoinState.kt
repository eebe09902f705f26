/*
 * Join screen state: a default instance starts loading, not sending, not a link, with empty names.
 */
package valritix.pikcha.ui.screen.join

data class JoinState(
    val isLoading: Boolean = true,
    val isSending: Boolean = false,
    val isLink: Boolean = false,
    val ownerName: String = "",
    val name: String = "",
)
