package valritix.pikcha.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import valritix.pikcha.R
import valritix.pikcha.ui.components.pressable
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.theme.PikchaColors

/**
 * Sits at the top centre of the enclosing Box, below the status bar. It keeps spinning while
 * state.isRefreshing is true, even after the pull is released.
 */
@Composable
private fun BoxScope.pullToRefreshIndicator(pullState: PullToRefreshState, state: HomeState) {
    PullToRefreshDefaults.Indicator(
        state = pullState,
        isRefreshing = state.isRefreshing,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .statusBarsPadding(),
    )
}

/**
 * Needs BoxScope so the create button can be aligned; the button is declared after the list, so it
 * draws on top of it.
 */
@Composable
private fun BoxScope.homeContent(
    state: HomeState,
    eventHandler: (HomeEvent) -> Unit,
    colors: PikchaColors,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            end = 16.dp,
            bottom = 120.dp, // Space for the create button
        ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The list has no top padding, so only the header is inset from the status bar and later
        // items scroll under it.
        item { HomeHeader(state, eventHandler, Modifier.statusBarsPadding()) }

        if (state.isOffline) {
            item(key = "offline") { OfflineBanner() }
        }

        // Skipped while loading, so an empty list during the first load does not show the empty
        // state.
        if (!state.isLoading && state.groups.isEmpty()) {
            item { EmptyGroups(state.isCreatingGroup, onInvite = { eventHandler(HomeEvent.OnInviteFriendClick) }) }
        }

        // Keying by id keeps each row's state with its group when the list reorders.
        items(
            items = state.groups,
            key = { it.id },
        ) { group ->
            GroupItem(
                group = group,
                state = state,
                eventHandler = eventHandler,
            )
        }
    }

    // Floating create button — bottom-right, above navigation
    Box(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .navigationBarsPadding()
            .padding(end = 20.dp, bottom = 24.dp)
            .size(56.dp)
            .pressable(
                shape = RoundedCornerShape(20.dp),
                onClick = { eventHandler(HomeEvent.OnCreateClick) },
            )
            .background(colors.accent),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = PikchaIcons.plus,
            contentDescription = stringResource(R.string.home_create),
            modifier = Modifier.size(20.dp),
            tint = colors.onAccent,
        )
    }
}
