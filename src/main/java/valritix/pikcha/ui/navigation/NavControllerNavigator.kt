package valritix.pikcha.ui.navigation

import androidx.navigation.NavController

/**
 * [Navigator] adapter over the Compose Navigation [NavController].
 *
 * `navigate` sets `launchSingleTop = true` so navigating to the destination that is already
 * on top of the back stack doesn't push it a second time.
 */
class NavControllerNavigator(
    private val navController: NavController,
) : Navigator {
    override fun navigate(route: String) {
        navController.navigate(route) { launchSingleTop = true }
    }

    override fun replace(route: String) {
        val current = navController.currentDestination?.id
        navController.navigate(route) {
            // With no current destination nothing is popped, so the route is simply pushed.
            if (current != null) popUpTo(current) { inclusive = true }
        }
    }

    override fun navigateClearingStack(route: String) {
        navController.navigate(route) {
            // Popping up to the graph id inclusive empties the whole back stack, so the route
            // becomes its only entry.
            popUpTo(navController.graph.id) { inclusive = true }
        }
    }

    override fun back() {
        navController.popBackStack()
    }
}
