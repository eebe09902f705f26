/*
 * Draws the home screen: a pull-to-refresh list of the user's groups with a header, an offline
 * banner, an empty-state card, one card per group and a floating create button. The stateful
 * HomeScreen connects to HomeViewModel. It hands over the activity, collects HomeState, asks once
 * for notification permission and collects one-shot actions for handleHomeAction. The stateless
 * overload only reads HomeState and reports every tap as a HomeEvent, mostly carrying just a group
 * id. No composable here changes HomeState itself, so anything shown, such as the open menu or a
 * spinner, changes only when a new state arrives.
 */
package valritix.pikcha.ui.screen.home

import android.Manifest
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.group.model.Member
import valritix.pikcha.domain.group.model.MemberRole
import valritix.pikcha.domain.group.model.Picture
import valritix.pikcha.push.PikchaNotifications
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.common.pictureMeta
import valritix.pikcha.ui.components.Avatar
import valritix.pikcha.ui.components.AvatarColors
import valritix.pikcha.ui.components.AvatarStack
import valritix.pikcha.ui.components.GroupPicture
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.OfflineBanner
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PillButton
import valritix.pikcha.ui.components.PrimaryButton
import valritix.pikcha.ui.components.PulseDot
import valritix.pikcha.ui.components.dashedBorder
import valritix.pikcha.ui.components.initialOf
import valritix.pikcha.ui.components.pressable
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.theme.PikchaColors
import valritix.pikcha.ui.theme.PikchaShapes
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
 * Stateful entry point. It draws through the stateless overload below and adds the effects that
 * need the view model: the activity hand-off, the permission request and the action collection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel,
) {
    val activity = LocalActivity.current
    // remember runs its block only on first composition and again whenever the activity key
    // changes, so setActivity is not repeated on every recomposition. The returned true is
    // discarded; it exists only because remember must produce a value.
    remember(activity) { viewModel.setActivity(activity); true }
    // The navigator, messages, resources and context are captured here because handleHomeAction
    // runs inside a coroutine, where these composition locals cannot be read.
    val navigator = LocalNavigator.current
    val messages  = LocalMessages.current
    val res   = LocalResources.current
    val ctx   = LocalContext.current
    // Each new value emitted by viewModel.state recomposes this function through the delegated
    // property.
    val state by viewModel.state.collectAsState()
    // Keying on viewModel keeps the same function instance across recompositions. Children
    // therefore receive a stable eventHandler, and the remember(eventHandler) in the stateless
    // overload does not rebuild its refresh lambda on every state change.
    val eventHandler = remember(viewModel) { viewModel::handleEvent }
    // Drawing is delegated to the stateless overload, so previews can render the same UI from a
    // hand-made HomeState without a view model.
    HomeScreen(modifier, state, eventHandler)

    // Solicitud de permiso POST_NOTIFICATIONS una sola vez.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* concedido o no — el resultado no se usa */ }
    // A Unit key makes this run once each time the screen enters composition. The asked flag is
    // stored before the system dialog is launched, so it is recorded even if the result callback
    // never runs, and a later entry does not ask again whenever shouldAskPermission reports that
    // it was already asked.
    LaunchedEffect(Unit) {
        if (PikchaNotifications.shouldAskPermission(ctx)) {
            PikchaNotifications.markPermissionAsked(ctx)
            permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // The collection lives as long as the screen is in composition and is cancelled when it
    // leaves. With collectLatest, if handling one action suspends and a newer action arrives, the
    // older handling is cancelled.
    LaunchedEffect(Unit) {
        viewModel.action.collectLatest { action ->
            handleHomeAction(action, navigator, messages, res, ctx)
        }
    }
}

/**
 * Stateless overload. It renders purely from state and sends user input only through eventHandler;
 * the previews use it with a no-op handler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    state: HomeState,
    eventHandler: (HomeEvent) -> Unit,
) {
    val colors = PikchaTheme.colors
    // The same pullState goes to the box and to the custom indicator, so the indicator follows the
    // drag progress that the box records.
    val pullState = rememberPullToRefreshState()
    // The spinner is driven only by state.isRefreshing. After a pull, the indicator keeps spinning
    // or hides according to what the view model reports, not according to whether onRefresh
    // returned. The refresh lambda is remembered per eventHandler so its identity stays fixed
    // while the handler does.
    PullToRefreshBox(
        isRefreshing = state.isRefreshing,
        onRefresh = remember(eventHandler) { { eventHandler(HomeEvent.OnRefresh) } },
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
        state = pullState,
        indicator = {
            pullToRefreshIndicator(pullState, state)
        },
    ) {
        // Lista scrolleable; HomeHeader va adentro como primer item
        // para colapsar junto con el contenido al scrollear.
        homeContent(state, eventHandler, colors)
    }
}

/**
 * Replaces the default indicator position so it sits at the top centre, pushed down by the
 * status-bar inset. This keeps it clear of the status bar, since the list beneath has no top
 * padding.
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

@Composable
private fun BoxScope.homeContent(
    state: HomeState,
    eventHandler: (HomeEvent) -> Unit,
    colors: PikchaColors,
) {
    // The bottom padding of 120dp is larger than the space the create button takes (56dp tall plus
    // a 24dp bottom offset = 80dp). The last card can therefore scroll fully above the button,
    // with room to spare.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            end = 16.dp,
            bottom = 120.dp, // Space for the create button
        ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header is the first list item, so it scrolls away with the cards. Only the header
        // gets the status-bar inset, which lets later items scroll up under the status bar.
        item { HomeHeader(state, eventHandler, Modifier.statusBarsPadding()) }

        // The fixed key gives the banner a stable identity as it appears and disappears, so the
        // group items below keep their own keyed positions.
        if (state.isOffline) {
            item(key = "offline") { OfflineBanner(true) }
        }

        // The empty card needs both conditions. While the first load is still running, an empty
        // list shows only the header instead of flashing the empty message. The invite button
        // shows a spinner while state.isCreatingGroup is true.
        if (!state.isLoading && state.groups.isEmpty()) {
            item { EmptyGroups(state.isCreatingGroup, onInvite = { eventHandler(HomeEvent.OnInviteFriendClick) }) }
        }

        // Keying by group.id lets scroll position and per-item state follow a group when the list
        // is reordered or refreshed. LazyColumn requires these keys to be unique within the list.
        items(
            items = state.groups,
            key = { it.id },
        ) { group ->
            HomeGroupItem(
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
        // The Box holding this icon is placed after the LazyColumn in the same BoxScope, so it is
        // drawn over the list. This description is the only accessible label for the button.
        Icon(
            imageVector = PikchaIcons.plus,
            contentDescription = stringResource(R.string.home_create),
            modifier = Modifier.size(20.dp),
            tint = colors.onAccent,
        )
    }
}

// Header of the home screen: the app name, the profile avatar and the
// menu button with its dropdown items.
@Composable
private fun HomeHeader(
    state: HomeState,
    eventHandler: (HomeEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = PikchaTheme.colors
    // Both labels are resolved here because stringResource is composable and cannot be called
    // inside the non-composable semantics block further down.
    val accountDescription = stringResource(R.string.home_account)
    val menuDescription = stringResource(R.string.home_menu)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 22.dp, bottom = 2.dp, start = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = colors.primary,
            style = PikchaTheme.type.headline(size = 44.sp, lineHeight = 48.sp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // The shape is fully rounded on its left corners (23dp, half of the 46dp size) and
            // only 8dp on the right. The menu button mirrors it, so with the 2dp gap the two read
            // as one split pill. The 3dp start padding shifts the centred avatar 1.5dp to the
            // right.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .pressable(
                        shape = RoundedCornerShape(23.dp, 8.dp, 8.dp, 23.dp),
                        onClick = { eventHandler(HomeEvent.OnProfileClick) },
                    )
                    .background(colors.surfaceContainerHigh)
                    .padding(start = 3.dp)
                    .semantics { contentDescription = accountDescription },
                contentAlignment = Alignment.Center,
            ) {
                Avatar(
                    initial = initialOf(state.myName),
                    colors = AvatarColors(colors.accent, colors.onAccent),
                    size = 28.dp,
                )
            }
            // Wrapping the menu button and the DropdownMenu in one Box anchors the dropdown to the
            // button's position.
            Box(contentAlignment = Alignment.TopStart) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .pressable(
                            shape = RoundedCornerShape(8.dp, 23.dp, 23.dp, 8.dp),
                            onClick = { eventHandler(HomeEvent.OnMenuToggle) },
                        )
                        .background(colors.surfaceContainerHigh)
                        .padding(end = 3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = PikchaIcons.menu,
                        contentDescription = menuDescription,
                        modifier = Modifier.size(20.dp),
                        tint = colors.primary,
                    )
                }
                // Whether the menu is open comes only from state.isMenuOpen. Dismissing sends the
                // same OnMenuToggle event as the button, so the view model must flip the flag.
                // Item clicks here do not close the menu; it stays open unless the handling of
                // OnPrivacyClick or OnTermsClick clears isMenuOpen.
                DropdownMenu(
                    expanded = state.isMenuOpen,
                    onDismissRequest = { eventHandler(HomeEvent.OnMenuToggle) },
                    containerColor = colors.surface,
                    shape = PikchaShapes.l,
                ) {
                    // The leading icons have no content description, because the item text already
                    // names each entry for accessibility.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.home_privacy), style = PikchaTheme.type.body) },
                        onClick = { eventHandler(HomeEvent.OnPrivacyClick) },
                        leadingIcon = {
                            Icon(
                                imageVector = PikchaIcons.lock,
                                contentDescription = null,
                                tint = PikchaTheme.colors.onSurfaceMuted,
                                modifier = Modifier.size(18.dp),
                            )
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.home_terms), style = PikchaTheme.type.body) },
                        onClick = { eventHandler(HomeEvent.OnTermsClick) },
                        leadingIcon = {
                            Icon(
                                imageVector = PikchaIcons.clipboard,
                                contentDescription = null,
                                tint = PikchaTheme.colors.onSurfaceMuted,
                                modifier = Modifier.size(18.dp),
                            )
                        },
                    )
                }
            }
        }
    }
}

// Empty-state block: a dashed card with an icon, a title, a description
// and an invite button.
@Composable
private fun EmptyGroups(isCreating: Boolean, onInvite: () -> Unit) {
    val colors = PikchaTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dashedBorder(colors.outline, 28.dp)
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(colors.surfaceContainerHigh, PikchaShapes.l),
            contentAlignment = Alignment.Center,
        ) {
            Icon(PikchaIcons.image, null, Modifier.size(28.dp), tint = colors.primary)
        }
        Text(
            text = stringResource(R.string.home_empty_title),
            color = colors.primary,
            style = PikchaTheme.type.headline(20.sp),
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.home_empty_text),
            color = colors.onSurfaceMuted,
            textAlign = TextAlign.Center,
            style = PikchaTheme.type.body.copy(fontSize = 13.5.sp, lineHeight = 19.sp),
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        // The spinner on this button is tied to state.isCreatingGroup, passed in as isCreating,
        // even though tapping it sends OnInviteFriendClick.
        PrimaryButton(
            text = stringResource(R.string.home_empty_invite),
            onClick = onInvite,
            isLoading = isCreating,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * One group row. A Pending request and an accepted group need different cards but live in the same list,
 * so the card is chosen by the group status.
 */
@Composable
fun HomeGroupItem(
    group: Group,
    state: HomeState,
    eventHandler: (HomeEvent) -> Unit,
) {
    // Only Pending takes the first branch; every other GroupStatus falls through to the full
    // GroupCard. Each flag is derived by looking up group.id in an id set from HomeState, so a
    // card changes only when that set changes.
    if (group.status == GroupStatus.Pending) {
        PendingGroupCard(
            group = group,
            isCancelling = group.id in state.cancellingGroups,
            onCancel = { eventHandler(HomeEvent.OnCancelRequestClick(group.id)) },
        )
    } else {
        GroupCard(
            group = group,
            isOnWidget = group.id in state.groupsOnWidget,
            isUploading = group.id in state.uploadingGroups,
            eventHandler = eventHandler,
        )
    }
}

@Composable
private fun GroupCard(
    group: Group,
    isOnWidget: Boolean,
    isUploading: Boolean,
    eventHandler: (HomeEvent) -> Unit,
) {
    val colors = PikchaTheme.colors
    val title = groupTitle(group)
    // The resources are read here for the pictureMeta extension, which is called outside any
    // composable string lookup.
    val res = LocalResources.current
    val pic = group.picture
    // Builds the subtitle from up to three parts, drops the null ones and joins the rest with " ·
    // ". Reactions are reduced to their distinct emoji, written side by side. ifEmpty turns an
    // empty reaction list into null, so it leaves no dangling separator. Example: caption "sea"
    // with reactions ❤️, ❤️, 😂 gives "«sea» · <pictureMeta> · ❤️😂". With no caption and no
    // reactions, only the pictureMeta text remains. Without a picture, the fixed only-you string
    // is used.
    val meta = if (pic != null) listOfNotNull(
        pic.caption?.let { "«$it»" },
        res.pictureMeta(pic),
        pic.reactions.map { it.emoji }.distinct().joinToString("").ifEmpty { null },
    ).joinToString(" · ") else stringResource(R.string.home_only_you_meta)
    // The whole card is tappable; the inner pill button handles its own taps. Only the id is passed,
    // so the event never holds the Group itself.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .pressable({ eventHandler(HomeEvent.OnGroupClick(group.id)) }, shape = PikchaShapes.xl, pressedScale = 0.98f)
            .background(colors.surface)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Image with the "Change" pill top-right.
        Box {
            // url is null when the group has no picture.
            GroupPicture(
                url = group.picture?.url,
                contentDescription = stringResource(R.string.picture_description, title),
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.25f),
                isUploading = isUploading,
            )
            // The pill is aligned to the picture's top-right corner inside the shared Box and
            // sends its own event with the group id. While uploading, it shows a spinner together
            // with the picture's own uploading state.
            PillButton(
                text = stringResource(R.string.home_change),
                onClick = { eventHandler(HomeEvent.OnChangePictureClick(group.id)) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp),
                icon = PikchaIcons.refresh,
                containerColor = colors.overlay,
                contentColor = Color.White,
                height = 40.dp,
                contentPadding = PaddingValues(horizontal = 15.dp),
                textStyle = PikchaTheme.type.button.copy(fontSize = 13.sp),
                isLoading = isUploading,
            )
        }
        // Title + meta + avatars + chevron.
        Row(
            modifier = Modifier.padding(start = 10.dp, top = 12.dp, end = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text column all the width left after the avatar stack and the
            // chevron, so a long title or meta is cut with an ellipsis instead of pushing them off
            // the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = PikchaTheme.type.headline(18.sp, 22.sp),
                    color = colors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = meta,
                    style = PikchaTheme.type.label,
                    color = colors.onSurfaceMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The whole member list is passed in; how many avatars are drawn is decided by
            // AvatarStack.
            AvatarStack(group.members)
            // A small chevron on the right of every card marks it as tappable.
            Icon(
                PikchaIcons.chevron,
                contentDescription = null,
                tint = colors.onSurfaceMuted,
                modifier = Modifier.size(18.dp),
            )
        }
        // Offer the widget only for groups not yet on it.
        if (!isOnWidget) {
            // The banner is a child of the tappable card Column. Its install button sends
            // OnPlaceWidgetClick with the group id, and the banner disappears once the id appears
            // in groupsOnWidget.
            WidgetBanner(onInstall = { eventHandler(HomeEvent.OnPlaceWidgetClick(group.id)) })
        }
    }
}

// Card for a pending group: a locked preview naming the owner, the group title,
// a pending status line and a button to cancel.
@Composable
private fun PendingGroupCard(
    group: Group,
    isCancelling: Boolean,
    onCancel: () -> Unit,
) {
    val colors = PikchaTheme.colors
    // The owner can be null. In that case ownerName is an empty string, which is still formatted
    // into both pending strings below.
    val owner = group.owner
    val ownerName = owner?.name.orEmpty()

    // A dashed outline with no filled surface sets this card apart from an accepted group's card,
    // while its 8dp inner padding matches.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dashedBorder(colors.outline, 28.dp)
            .padding(8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The locked area uses the same 1.25 aspect ratio as GroupPicture, so pending and accepted
        // cards have the same image height in the list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.25f)
                .background(colors.surfaceContainer, PikchaShapes.l)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        ) {
            Icon(
                PikchaIcons.lock,
                contentDescription = null,
                tint = colors.onSurfaceMuted,
                modifier = Modifier.size(30.dp),
            )
            Text(
                text = stringResource(R.string.home_pending_locked, ownerName),
                color = colors.onSurfaceMuted,
                style = PikchaTheme.type.body.copy(fontSize = 13.sp, lineHeight = 18.sp),
                textAlign = TextAlign.Center,
            )
        }

        Row(
            modifier = Modifier
                .padding(start = 10.dp, top = 12.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = groupTitle(group),
                    color = colors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = PikchaTheme.type.headline(18.sp, 22.sp),
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // The pulsing dot marks the status line as a live wait for the owner named in
                    // the text.
                    PulseDot(size = 8.dp)
                    Text(
                        text = stringResource(R.string.home_pending_status, ownerName),
                        color = colors.onSurfaceMuted,
                        style = PikchaTheme.type.label,
                    )
                }
            }
            // The cancel pill has a transparent container, so it reads as a secondary action. Its
            // spinner comes from whether this group's id is in state.cancellingGroups.
            PillButton(
                text = stringResource(R.string.cancel),
                onClick = onCancel,
                height = 44.dp,
                containerColor = Color.Transparent,
                contentColor = colors.primary,
                contentPadding = PaddingValues(horizontal = 16.dp),
                textStyle = PikchaTheme.type.button.copy(fontSize = 13.5.sp),
                isLoading = isCancelling,
            )
        }
    }
}

@Composable
private fun WidgetBanner(onInstall: () -> Unit) {
    val colors = PikchaTheme.colors
    // The 6dp top padding is applied before the background, so it leaves a gap above the accent
    // fill. The padding after the background pads the content inside the fill.
    Row(
        modifier = Modifier
            .padding(top = 6.dp)
            .fillMaxWidth()
            .background(colors.accent, PikchaShapes.l)
            .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.home_widget_title),
                style = PikchaTheme.type.body.copy(fontWeight = FontWeight.Bold),
                color = colors.onAccent,
            )
            Text(
                text = stringResource(R.string.home_widget_text),
                style = PikchaTheme.type.body.copy(fontSize = 12.5.sp, lineHeight = 17.sp),
                color = colors.onAccent,
            )
        }
        // The colours are the reverse of the banner's, onAccent fill with accent text, so the
        // install button stands out against the accent background.
        PillButton(
            text = stringResource(R.string.home_widget_install),
            onClick = onInstall,
            containerColor = colors.onAccent,
            contentColor = colors.accent,
            height = 44.dp,
            textStyle = PikchaTheme.type.button.copy(fontSize = 14.sp),
            contentPadding = PaddingValues(horizontal = 16.dp),
        )
    }
}

// Previews of the home screen. Each one wraps its content in the app theme with its default
// settings.

@Preview
@Composable
private fun HomeGroupsPreview() {
    // Group g1 is listed on the widget, so its card shows no widget banner. Group g2 is Pending,
    // so it renders as the locked card with a Cancel button.
    PikchaTheme {
        val state = HomeState(false, myName = "Миша", groups = previewGroups, groupsOnWidget = setOf("g1"))
        HomeScreen(state = state, eventHandler = {})
    }
}

@Preview
@Composable
private fun HomeEmptyPreview() {
    // Only the name is set, so the other fields take HomeState's defaults.
    PikchaTheme {
        HomeScreen(state = HomeState(false, myName = "Миша"), eventHandler = {})
    }
}

@Preview
@Composable
private fun HomeOfflineUploadingPreview() {
    // Combines the offline banner at the top, the upload spinners on g1's picture and Change pill,
    // and the Cancel spinner on pending g2.
    PikchaTheme {
        val state = HomeState(
            false,
            myName = "Миша",
            groups = previewGroups,
            groupsOnWidget = setOf("g1"),
            uploadingGroups = setOf("g1"),
            cancellingGroups = setOf("g2"),
            isOffline = true,
        )
        HomeScreen(state = state, eventHandler = {})
    }
}
