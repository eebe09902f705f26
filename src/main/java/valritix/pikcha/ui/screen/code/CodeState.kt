package valritix.pikcha.ui.screen.code

data class CodeState(
    val isLoading: Boolean = false,
    val code: String = ""
) {
    // True once the code holds at least CODE_LENGTH letters or digits

    val isComplete: Boolean
        get() = code.count { char -> char.isLetterOrDigit() } >= CODE_LENGTH

    companion object {
        /**
         * Only letters and digits count, so the dashed form "ABCD-1234" (9 chars) is complete.
         */
        const val CODE_LENGTH = 8
    }
}
