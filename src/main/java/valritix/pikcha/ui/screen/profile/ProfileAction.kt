package valritix.pikcha.ui.screen.profile

import valritix.pikcha.ui.common.UiText

/** Azioni one-shot rivolte alla schermata del profilo. */
sealed class ProfileAction {
    /**
     * Tornare indietro, opzionalmente mostrando un messaggio.
     */
    data class NavigateBack(val message: UiText? = null) : ProfileAction()

    /** Mostrare un messaggio senza uscire dalla schermata. */
    data class ShowMessage(val text: UiText) : ProfileAction()
}
