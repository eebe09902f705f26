/*
 * Pairs a label with the action to run when it is clicked.
 */
package valritix.pikcha.ui.components

data class MessageAction(
    val label: String,
    val onClick: () -> Unit,
)
