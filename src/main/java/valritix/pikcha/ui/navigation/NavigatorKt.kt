@file:JvmName("NavigatorKt")

package valritix.pikcha.ui.navigation

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reading this without a provided Navigator throws IllegalStateException.
 */
val LocalNavigator: ProvidableCompositionLocal<Navigator> = staticCompositionLocalOf<Navigator> {
    error("Navigator is not provided")
}
