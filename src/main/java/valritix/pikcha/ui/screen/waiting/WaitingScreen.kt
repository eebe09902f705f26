/*
 * Renders a group's waiting screen: a loading placeholder until the group exists, then a header,
 * overlapping member avatars with an invite button, join requests with approve and reject, status
 * cards, two setup steps and a bottom bar for inviting, copying the code and finishing. The first
 * WaitingScreen overload binds a WaitingViewModel: it hands over the current activity, collects
 * state, shares the invite once and forwards one-shot actions to handleWaitingAction. The second
 * overload draws only from a WaitingState and turns every tap into a WaitingEvent sent to
 * eventHandler. Previews drive that second overload with fixed groups and a no-op handler.
 */
package valritix.pikcha.ui.screen.waiting

import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.group.model.JoinRequest
import valritix.pikcha.domain.group.model.Member
import valritix.pikcha.domain.group.model.MemberRole
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.common.shareInvite
import valritix.pikcha.ui.components.Avatar
import valritix.pikcha.ui.components.avatarColors
import valritix.pikcha.ui.components.initialOf
import valritix.pikcha.ui.components.JoinRequestCard
import valritix.pikcha.ui.components.LoadingScreen
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PikchaScaffold
import valritix.pikcha.ui.components.PillButton
import valritix.pikcha.ui.components.PrimaryButton
import valritix.pikcha.ui.components.GhostButton
import valritix.pikcha.ui.components.pressable
import valritix.pikcha.ui.components.splitStartShape
import valritix.pikcha.ui.components.splitEndShape
import valritix.pikcha.ui.components.StatusCard
import valritix.pikcha.ui.components.PulseDot
import valritix.pikcha.ui.components.dashedBorder
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

import kotlinx.coroutines.flow.collectLatest

/**
 * Экран ожидания друзей: код приглашения, аватары участников с кнопкой «+», заявки на
 * вступление с одобрением/отклонением и шаги настройки.
 */
@Composable
fun WaitingScreen(
    modifier: Modifier = Modifier,
    viewModel: WaitingViewModel,
    shareOnOpen: Boolean,
) {
    val activity = LocalActivity.current
    // Keyed on the activity, so setActivity runs once per activity instance rather than on every
    // recomposition, and runs again only if a different activity is supplied; the true result is
    // just the value remember stores.
    remember(activity) {
        viewModel.setActivity(activity)
        true
    }
    val navigator = LocalNavigator.current
    val messages = LocalMessages.current
    val context = LocalContext.current
    val resources = LocalResources.current
    // Reading value inside composition subscribes this function, so each new state triggers a
    // recomposition and a fresh call to the stateless overload.
    val state = viewModel.state.collectAsState().value

    WaitingScreen(modifier = modifier, state = state, eventHandler = viewModel::handleEvent)

    // Шарим приглашение, как только группа подгрузилась. Флаг `shareShown` переживает
    // поворот экрана, чтобы не пошарить повторно.
    var shareShown by rememberSaveable { mutableStateOf(false) }
    // The key is a boolean, so the effect restarts only when the group goes between absent and
    // present, not on every change to the group; shareShown is set before calling shareInvite so a
    // rerun cannot share twice.
    LaunchedEffect(state.group != null) {
        if (shareOnOpen && !shareShown && state.group != null) {
            shareShown = true
            context.shareInvite(state.group, state.myName)
        }
    }

    // Collects actions for as long as this screen is in composition. With collectLatest, a new
    // action cancels a handleWaitingAction call that is still suspended.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this collector starts once and is not restarted by recomposition;
        // navigator, context, messages and resources are the values captured when it launched.
        viewModel.action.collectLatest { handleWaitingAction(it, navigator, context, messages, resources) }
    }
}

/**
 * Stateless overload: it reads nothing but state and reports user intent only through
 * eventHandler, which is why previews can render it without a view model.
 */
@Composable
fun WaitingScreen(
    modifier: Modifier = Modifier,
    state: WaitingState,
    eventHandler: (WaitingEvent) -> Unit,
) {
    val group = state.group
    // With no group there is nothing to draw but a loader; the early return lets everything below
    // treat group as non-null.
    if (group == null) {
        LoadingScreen(modifier = modifier)
        return
    }
    val colors = PikchaTheme.colors
    val joinedNames = state.joinedNames
    // Resolved here because the semantics block below is not composable and cannot call
    // stringResource itself.
    val copyCodeDescription = stringResource(R.string.waiting_copy_code_description)

    PikchaScaffold(
        modifier = modifier,
        bottomBar = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Takes the accent colour only while nobody has joined; once joinedNames is
                // non-empty it drops to surfaceContainerHigh and the filled PrimaryButton below
                // becomes the emphasised action. weight(1f) lets it take all width the code pill
                // leaves over.
                PillButton(
                    text = stringResource(R.string.waiting_invite_more),
                    onClick = { eventHandler(WaitingEvent.OnInviteMore) },
                    icon = PikchaIcons.plus,
                    containerColor = if (joinedNames.isEmpty()) colors.accent else colors.surfaceContainerHigh,
                    contentColor = if (joinedNames.isEmpty()) colors.onAccent else colors.primary,
                    modifier = Modifier.weight(1f),
                    height = 52.dp,
                    shape = splitStartShape(52.dp),
                )
                // Shows the invite code as its label and is sized by its content; the semantics
                // block attaches the copy description resolved above.
                PillButton(
                    text = group.invite.code,
                    onClick = { eventHandler(WaitingEvent.OnCopyCode) },
                    containerColor = colors.surfaceContainerHigh,
                    contentColor = colors.primary,
                    modifier = Modifier.semantics {
                        contentDescription = copyCodeDescription
                    },
                    height = 52.dp,
                    shape = splitEndShape(52.dp),
                    textStyle = PikchaTheme.type.button.copy(fontSize = 13.sp, letterSpacing = 0.5.sp),
                    contentPadding = PaddingValues(horizontal = 18.dp),
                )
            }
            if (joinedNames.isNotEmpty()) {
                // Both branches send the same OnFinish event; only the label and button style
                // depend on whether anyone has joined.
                PrimaryButton(stringResource(R.string.waiting_open_group), { eventHandler(WaitingEvent.OnFinish) })
            } else {
                GhostButton(stringResource(R.string.waiting_go_to_app), { eventHandler(WaitingEvent.OnFinish) })
            }
        },
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // === Шапка ===
            Text(
                text = stringResource(R.string.waiting_overline).uppercase(),
                style = PikchaTheme.type.label.copy(fontWeight = FontWeight.Bold, letterSpacing = 1.sp),
                color = colors.onSurfaceMuted,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            )
            Text(
                text = groupTitle(group),
                style = PikchaTheme.type.headline(30.sp, 34.sp),
                color = colors.primary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )

            // The plus button pulses only while joinedNames is empty, the same condition that
            // colours the invite pill with the accent.
            MembersRow(
                group = group,
                pulse = joinedNames.isEmpty(),
                onInvite = { eventHandler(WaitingEvent.OnInviteMore) },
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 18.dp),
            )

            // === Список нижней части ===
            Column(modifier = Modifier.padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One card per pending request; the decision is looked up by request id and is
                // null for any id with no entry in requestDecisions.
                group.joinRequests.forEach { request ->
                    JoinRequestCard(
                        request = request,
                        code = group.invite.code,
                        onApprove = { eventHandler(WaitingEvent.OnApprove(request.id)) },
                        onReject = { eventHandler(WaitingEvent.OnReject(request.id)) },
                        decision = state.requestDecisions[request.id],
                    )
                }
                // The empty-state card needs both lists empty, so a single incoming request hides
                // it even though nobody has joined yet.
                if (joinedNames.isEmpty() && group.joinRequests.isEmpty()) {
                    StatusCard(
                        title = stringResource(R.string.waiting_nobody_title),
                        text = stringResource(R.string.waiting_nobody_text),
                    )
                }
                // «Пришёл друг» — появляется плавно, как только кто-то вошёл.
                AnimatedVisibility(
                    visible = joinedNames.isNotEmpty(),
                    enter = fadeIn() + slideInVertically(initialOffsetY = { it / 3 }),
                ) {
                    // Enters by fading in while sliding up from a third of its own height, so a
                    // card 90 px tall starts 30 px lower. The hint text switches on whether the
                    // group already has a picture.
                    StatusCard(
                        title = joinedTitle(joinedNames),
                        text = stringResource(
                            if (group.picture != null) R.string.waiting_joined_hint_photo else R.string.waiting_joined_hint_no_photo,
                        ),
                        containerColor = colors.accent,
                        contentColor = colors.onAccent,
                        textColor = colors.onAccent,
                        leading = {
                            Icon(
                                PikchaIcons.heart,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = colors.onAccent,
                            )
                        },
                    )
                }
            }

            // === Что настроить ===
            Text(
                text = stringResource(R.string.waiting_steps_title),
                style = PikchaTheme.type.headline(17.sp),
                color = colors.primary,
                modifier = Modifier.padding(start = 4.dp, top = 22.dp, end = 4.dp, bottom = 10.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Marked done once the group has a picture, but clicking still sends
                // OnPickPicture, so the photo can be changed after this step is finished.
                StepRow(
                    number = 1,
                    done = group.picture != null,
                    title = stringResource(
                        if (group.picture != null) R.string.waiting_step_photo_done else R.string.waiting_step_photo_todo,
                    ),
                    subtitle = stringResource(R.string.waiting_step_photo_sub),
                    onClick = { eventHandler(WaitingEvent.OnPickPicture) },
                )
                // Done state and title both follow state.isOnWidget; the click always sends
                // OnPlaceWidget.
                StepRow(
                    number = 2,
                    done = state.isOnWidget,
                    title = stringResource(
                        if (state.isOnWidget) R.string.waiting_step_widget_done else R.string.waiting_step_widget_todo,
                    ),
                    subtitle = stringResource(R.string.waiting_step_widget_sub),
                    onClick = { eventHandler(WaitingEvent.OnPlaceWidget) },
                )
            }
        }
    }
}

/**
 * For ["A", "B", "C"] the many-names string gets "A, B" and "C". The zero case returns an empty
 * title instead of failing on names[0] or names.last(), which matters if the card is still
 * composed while animating out after the list empties.
 */
@Composable
private fun joinedTitle(names: List<String>): String = when (names.size) {
    0 -> ""
    1 -> stringResource(R.string.waiting_joined_one, names[0])
    else -> stringResource(
        R.string.waiting_joined_many,
        names.dropLast(1).joinToString(", "),
        names.last(),
    )
}

// === Элементы экрана ===

/**
 * Лента аватаров 64.dp с нахлёстом 14.dp и круглой кнопкой «+» для приглашения;
 * при [pulse] за кнопкой пульсирует точка.
 */
@Composable
private fun MembersRow(
    group: Group,
    pulse: Boolean,
    onInvite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = PikchaTheme.colors
    val inviteMoreDescription = stringResource(R.string.waiting_invite_more_description)
    // The 14.dp start padding cancels the first avatar's -14.dp shift. Offsets move drawing but
    // not layout, so avatar i is laid out at 14 + 64i and drawn at 50i: neighbours 50.dp apart
    // with 14.dp overlap, and later avatars draw over earlier ones. Centering uses the unshifted
    // laid-out width.
    Row(
        modifier = modifier.padding(start = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // index feeds both the drawing offset and avatarColors, so reordering members changes
        // colours as well as positions.
        group.members.forEachIndexed { index, member ->
            Avatar(
                initial = initialOf(member.name),
                colors = avatarColors(member.isMe, index),
                modifier = Modifier.offset(x = (-14 * (index + 1)).dp),
                size = 64.dp,
                borderColor = colors.background,
                borderWidth = 4.dp,
            )
        }
        // Laid out at 14 + 64n and shifted by -14n + 4, it is drawn at 50n + 18; the last avatar
        // ends at 50n + 14, leaving a 4.dp gap. With two members the last avatar spans 50 to 114
        // and the button starts at 118.
        Box(
            modifier = Modifier.offset(x = (-14 * group.members.size + 4).dp).size(58.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Пока ждём друга — пульсация позади пунктирного круга.
            if (pulse) PulseDot(size = 58.dp)
            // Declared after the optional PulseDot, so this circle draws on top of it; the dashed
            // border radius of 29.dp is half of the 58.dp size.
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .pressable(onClick = onInvite, shape = CircleShape)
                    .background(colors.background)
                    .dashedBorder(colors.onSurfaceMuted, radius = 29.dp, width = 2.5.dp)
                    .semantics { contentDescription = inviteMoreDescription },
                contentAlignment = Alignment.Center,
            ) {
                // The description lives on the parent's semantics, so the icon itself carries
                // none.
                Icon(PikchaIcons.plus, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.primary)
            }
        }
    }
}

/**
 * One tappable setup row: a numbered circle that becomes an accent check mark when done, a title
 * and subtitle, and a trailing chevron.
 */
@Composable
private fun StepRow(
    number: Int,
    done: Boolean,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    val colors = PikchaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(onClick = onClick, shape = PikchaShapes.l)
            .background(colors.surfaceContainerHigh)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle's background and content both switch on done, so one flag drives the colour
        // and the choice between check mark and number.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(if (done) colors.accent else colors.background, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (done) {
                Icon(PikchaIcons.check, contentDescription = null, modifier = Modifier.size(17.dp), tint = colors.onAccent)
            } else {
                Text(
                    text = number.toString(),
                    style = PikchaTheme.type.body.copy(fontWeight = FontWeight.ExtraBold),
                    color = colors.primary,
                )
            }
        }
        // Weighting the text column gives it all leftover width, which keeps the chevron pinned to
        // the row's end however long the title is.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = PikchaTheme.type.body.copy(fontSize = 14.5.sp, fontWeight = FontWeight.Bold), color = colors.primary)
            Text(subtitle, style = PikchaTheme.type.body.copy(fontSize = 12.5.sp, lineHeight = 17.sp), color = colors.onSurfaceMuted)
        }
        // Decorative only; the row's meaning comes from its texts.
        Icon(PikchaIcons.chevron, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.onSurfaceMuted)
    }
}

// === Previews ===

private fun previewGroup(withFriend: Boolean, withRequest: Boolean) = Group(
    id = "g",
    name = "",
    members = buildList {
        // The first member is always present, so every preview shows at least one avatar.
        add(Member("m", "Миша", MemberRole.Owner, true, 0L))
        // With a friend the row draws two overlapping avatars and moves the plus button one step
        // further right.
        if (withFriend) add(Member("v", "Ваня", MemberRole.Member, false, 0L))
    },
    picture = null,
    invite = Invite("T6NB-2PZE", "https://invite.example/j/x", 0L),
    status = GroupStatus.Active,
    joinRequests = if (withRequest) listOf(JoinRequest("a", "Аня")) else emptyList(),
)

/**
 * Group with neither a second member nor a join request.
 */
@Preview(showBackground = true)
@Composable
private fun WaitingNobodyPreview() = PikchaTheme {
    val state = WaitingState(
        isLoading = false,
        group = previewGroup(false, false),
    )
    // remember keeps one no-op lambda instance across recompositions of the preview.
    val onEvent: (WaitingEvent) -> Unit = remember { { _ -> } }
    WaitingScreen(state = state, eventHandler = onEvent)
}

/**
 * A taller canvas leaves room for the join request card above the setup steps.
 */
@Preview(showBackground = true, heightDp = 900)
@Composable
private fun WaitingRequestPreview() = PikchaTheme {
    val state = WaitingState(
        isLoading = false,
        group = previewGroup(false, true),
    )
    val onEvent: (WaitingEvent) -> Unit = remember { { _ -> } }
    WaitingScreen(state = state, eventHandler = onEvent)
}

/**
 * Group with a second member and no join request, to show the wider avatar row.
 */
@Preview(showBackground = true)
@Composable
private fun WaitingJoinedPreview() = PikchaTheme {
    val state = WaitingState(
        isLoading = false,
        group = previewGroup(true, false),
    )
    val onEvent: (WaitingEvent) -> Unit = remember { { _ -> } }
    WaitingScreen(state = state, eventHandler = onEvent)
}
