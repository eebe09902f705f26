package valritix.pikcha.ui.screen.home

import android.Manifest
import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import valritix.pikcha.R
import valritix.pikcha.auth.AuthSession
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.group.model.Member
import valritix.pikcha.domain.group.model.MemberRole
import valritix.pikcha.domain.group.model.Picture
import valritix.pikcha.push.PikchaNotifications
import valritix.pikcha.ui.components.LoadMoreState
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.PikchaFab
import valritix.pikcha.ui.components.PullToRefreshLazyColumn
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.navigation.Route
import valritix.pikcha.ui.theme.PikchaSize
import valritix.pikcha.ui.theme.PikchaSpacing
import valritix.pikcha.ui.theme.PikchaTheme
import kotlinx.coroutines.flow.collectLatest

// Grupos de ejemplo para las previews.
private val previewGroups = listOf(
    Group(
        "g1",
        "",
        listOf(
            Member("m", "Миша", MemberRole.Owner, true, 0L),
            Member("a", "Аня", MemberRole.Member, false, 0L),
        ),
        Picture("", "Аня", System.currentTimeMillis() - 600_000L),
        Invite("K7QF-3XT9", "", 0L),
        GroupStatus.Active,
    ),
    Group(
        "g2",
        "",
        listOf(
            Member("a", "Аня", MemberRole.Owner, false, 0L),
            Member("m", "Миша", MemberRole.Member, true, 0L),
        ),
        null,
        Invite("M4RW-8HJD", "", 0L),
        GroupStatus.Pending,
    ),
)

/**
 * Stateful entry point: wires the view model, the one-time permission request and one-off actions,
 * then delegates to the stateless overload.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel,
) {
    val activity = LocalActivity.current
    // Keyed on the activity, so setActivity runs once per activity instance instead of on every
    // recomposition; the true is only a value to remember.
    remember(activity) { viewModel.setActivity(activity); true }
    val navigator = LocalNavigator.current
    val messages  = LocalMessages.current
    val res   = LocalResources.current
    val ctx   = LocalContext.current
    val state by viewModel.state.collectAsState()
    // A remembered method reference keeps the handler the same instance across recompositions, so
    // the stateless overload isn't handed a new lambda each time.
    val eventHandler = remember(viewModel) { viewModel::handleEvent }
    HomeScreen(modifier, state, eventHandler)

    // Solicitud de permiso POST_NOTIFICATIONS una sola vez.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* concedido o no — el resultado no se usa */ }
    LaunchedEffect(Unit) {
        if (PikchaNotifications.shouldAskPermission(ctx)) {
            // Marked before launching, so the prompt isn't requested again whatever the user
            // answers.
            PikchaNotifications.markPermissionAsked(ctx)
            permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    LaunchedEffect(Unit) {
        // collectLatest cancels handling of an action still in progress when the next one arrives.
        viewModel.action.collectLatest { action ->
            when (action) {
                is HomeAction.NavigateToGroup ->
                    navigator.navigate(Route.Group(action.id, action.group))
                is HomeAction.NavigateToNew ->
                    navigator.navigate(Route.NewGroup)
                HomeAction.NavigateToJoin ->
                    navigator.navigate(Route.JoinGroup)
                HomeAction.NavigateToOnline ->
                    navigator.navigate(Route.Online)
                HomeAction.SignOut -> {
                    // The session is cleared before the back stack is reset to Auth.
                    AuthSession.signOut()
                    navigator.resetTo(Route.Auth)
                }
                // Unlike SignOut, navigation to Auth runs only from the callback passed to
                // revokeConsent.
                HomeAction.RevokeConsentAndExit -> {
                    AuthSession.revokeConsent {
                        navigator.resetTo(Route.Auth)
                    }
                }
                is HomeAction.ShowToast ->
                    messages.show(action.text)
                is HomeAction.CopyCode -> {
                    val clip = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    // The code serves as both the clip label and its text.
                    clip.setPrimaryClip(android.content.ClipData.newPlainText(action.code, action.code))
                    messages.show(res.getString(R.string.toast_code_copied))
                }
            }
        }
    }
}

/**
 * Stateless overload driven only by state and events.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    state: HomeState,
    eventHandler: (HomeEvent) -> Unit,
) {
    val colors = PikchaTheme.colors
    val pullState = rememberPullToRefreshState()
    PullToRefreshBox(
        isRefreshing = state.isRefreshing,
        onRefresh = remember(eventHandler) { { eventHandler(HomeEvent.OnRefresh) } },
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
        state = pullState,
        indicator = {
            valritix.pikcha.ui.components.RefreshIndicator(pullState, state.isRefreshing)
        },
    ) {
        // Lista scrolleable; HomeTopBar va adentro como primer item
        // para colapsar junto con el contenido al scrollear.
        PullToRefreshLazyColumn(
            items = state.groups,
            onRefresh = { eventHandler(HomeEvent.OnRefresh) },
            onItemClick = { group ->
                eventHandler(HomeEvent.SelectGroup(group.id, group))
            },
            header = { HomeTopBar(onEvent = eventHandler) },
            emptyState = { HomeEmptyState(onCreate = { eventHandler(HomeEvent.CreateTapped) }) },
            onLastItemVisible = { last ->
                val total = state.groups.size
                if (total > 0 && last >= total - 3 && state.hasMore && !state.isLoadingMore) {
                    // Fires once the last visible index is within 3 of the end: with 20 groups,
                    // index 17 or later. It is skipped on an empty list, while a page is loading,
                    // or when nothing more remains.
                    eventHandler(HomeEvent.OnLoadMore)
                }
            },
            loadMoreState = when {
                // Order matters: loading wins over an error, and an empty list never shows
                // EndReached.
                state.isLoadingMore -> LoadMoreState.Loading
                state.loadMoreError -> LoadMoreState.Error { eventHandler(HomeEvent.OnRetryLoadMore) }
                !state.hasMore && state.groups.isNotEmpty() -> LoadMoreState.EndReached
                else -> LoadMoreState.Idle
            },
        )

        // Declared after the list, so it draws on top of it. Bottom padding clears the navigation
        // bar plus half the nav bar FAB size.
        PikchaFab(
            icon = Icons.Outlined.Add,
            onClick = { eventHandler(HomeEvent.CreateTapped) },
            modifier = androidx.compose.ui.Modifier
                .padding(
                    end = PikchaSpacing.xl,
                    bottom = PikchaSpacing.xl + PikchaSize.navBarHeight + PikchaSize.navBarFabSize / 2,
                )
                .align(Alignment.BottomEnd),
        )
    }
}
