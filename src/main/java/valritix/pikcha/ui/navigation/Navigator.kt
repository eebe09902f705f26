package valritix.pikcha.ui.navigation

/**
 * UI-only navigation abstraction, so callers don't depend on `androidx.navigation` directly.
 * [NavControllerNavigator] is the adapter over the real `NavController`.
 */
interface Navigator {
    fun navigate(route: String)
    /**
     * Swaps the top destination for route, so back skips it.
     */
    fun replace(route: String)
    fun navigateClearingStack(route: String)
    fun back()
}
