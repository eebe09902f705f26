package valritix.pikcha.ui.screen.home

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import valritix.pikcha.R
import valritix.pikcha.ui.components.OfflineBanner
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.theme.PikchaTheme

/**
 * Kept as object fields, these lambdas are created once and shared, so passing them never
 * allocates a new lambda on recomposition.
 */
internal object ComposableSingletonsHomeScreenKt {
    /**
     * The LazyItemScope receiver lets this go straight into a lazy list item. The banner is always
     * shown.
     */
    val offlineBannerItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
        OfflineBanner(true)
    }

    val privacyText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.home_privacy), style = PikchaTheme.type.body)
    }

    val lockIcon: @Composable () -> Unit = @Composable {
        // A null description marks the icon as decorative, so screen readers skip it.
        Icon(PikchaIcons.Lock, null, modifier = Modifier.size(20.dp))
    }

    val termsText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.home_terms), style = PikchaTheme.type.body)
    }

    val clipboardIcon: @Composable () -> Unit = @Composable {
        Icon(PikchaIcons.Clipboard, null, modifier = Modifier.size(20.dp))
    }

    val previewWithGroups: @Composable (() -> Unit) = @Composable {
        val state = HomeState(false, myDisplayName = "Миша", rows = previewGroups, selectedIds = setOf("g1"))
        HomeScreen(state = state, onEvent = {})
    }

    val previewBasic: @Composable (() -> Unit) = @Composable {
        HomeScreen(state = HomeState(false, myDisplayName = "Миша"), onEvent = {})
    }

    /**
     * Fills every id set and the offline flag together, so one preview shows all row states.
     */
    val previewAllSets: @Composable (() -> Unit) = @Composable {
        val state = HomeState(
            false,
            myDisplayName = "Миша",
            rows = previewGroups,
            selectedIds = setOf("g1"),
            sentIds = setOf("g1"),
            failedIds = setOf("g2"),
            isOffline = true,
        )
        HomeScreen(state = state, onEvent = {})
    }
}
