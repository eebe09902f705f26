/*
 * User actions for the join screen: a name edit carrying text, plus two argument-free actions.
 */
package valritix.pikcha.ui.screen.join

sealed class JoinEvent {
    data class OnNameChange(val name: String) : JoinEvent()
    data object OnJoin : JoinEvent()
    data object OnNotMe : JoinEvent()
}
