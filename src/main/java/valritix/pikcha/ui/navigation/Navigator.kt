package valritix.pikcha.ui.navigation

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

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

/**
 * Reading this without a provided Navigator throws IllegalStateException.
 */
val LocalNavigator: ProvidableCompositionLocal<Navigator> = staticCompositionLocalOf<Navigator> {
    error("Navigator is not provided")
}
