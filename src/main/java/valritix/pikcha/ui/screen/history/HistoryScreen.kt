/*
 * Renders a group's picture history. The stateful overload collects HistoryState from
 * HistoryViewModel and passes it, with handleEvent as the event sink, to a stateless overload that
 * draws a top bar and either an empty message or a three-column grid. Taps become HistoryEvent
 * values sent back to the view model, and one-shot HistoryAction values from viewModel.action are
 * turned into navigator calls. Until the state holds a group, only a loading screen is shown.
 */
package valritix.pikcha.ui.screen.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.group.model.Picture
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.components.GroupPicture
import valritix.pikcha.ui.components.LoadingScreen
import valritix.pikcha.ui.components.TopBar
import valritix.pikcha.ui.components.pressable
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest

/** Экран истории группы — сетка всех полученных фото. */
@Composable
fun HistoryScreen(
    modifier: Modifier = Modifier,
    viewModel: HistoryViewModel,
) {
    val navigator = LocalNavigator.current
    // Each new state emitted by the view model recomposes the stateless overload below.
    val state by viewModel.state.collectAsState()
    HistoryScreen(
        modifier = modifier,
        state = state,
        eventHandler = viewModel::handleEvent,
    )

    // Keyed on Unit, so the collector starts once when the screen enters composition, survives
    // state-driven recompositions and is cancelled when the screen leaves; collectLatest drops
    // unfinished handling of an action when a newer one arrives.
    LaunchedEffect(Unit) {
        viewModel.action.collectLatest { action ->
            when (action) {
                is HistoryAction.NavigateTo -> navigator.navigate(action.route)
                HistoryAction.NavigateBack -> navigator.back()
            }
        }
    }
}

/**
 * Draws purely from the given state and reports events through the callback, which lets previews
 * call it without a view model.
 */
@Composable
fun HistoryScreen(
    modifier: Modifier = Modifier,
    state: HistoryState,
    eventHandler: (HistoryEvent) -> Unit,
) {
    // A null group short-circuits to the loading screen, so any pictures already in the state are
    // not shown until the group arrives.
    val group = state.group ?: return LoadingScreen(modifier = modifier)
    val colors = PikchaTheme.colors

    Column(
        modifier = modifier.fillMaxSize().background(colors.background).statusBarsPadding(),
    ) {
        TopBar(
            onBack = { eventHandler(HistoryEvent.OnBack) },
            title = stringResource(R.string.history_title),
            subtitle = groupTitle(group),
        )

        // Reached only with a non-null group, so an empty list means a loaded group with no
        // pictures rather than a pending load.
        if (state.pictures.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.history_empty),
                    style = PikchaTheme.type.body,
                    color = colors.onSurfaceMuted,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // Each of the three fixed columns gets a third of the width left after 32dp of side
            // padding and two 8dp gaps.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys come from picture ids, so items keep their identity when the list changes;
                // ids must be unique within the list, because lazy grids reject duplicate keys.
                items(state.pictures, key = { it.id }) { picture ->
                    HistoryItem(
                        picture = picture,
                        onClick = { eventHandler(HistoryEvent.OnPictureClick(picture.id)) },
                    )
                }
            }
        }
    }
}

@Composable
private fun HistoryItem(picture: Picture, onClick: () -> Unit) {
    val colors = PikchaTheme.colors
    // The whole tile, image and both text lines, is one pressable target.
    Column(
        modifier = Modifier.pressable(onClick = onClick),
    ) {
        // The aspect ratio of 1 makes each thumbnail a square as tall as its cell is wide; a null
        // caption becomes an empty content description.
        GroupPicture(
            url = picture.url,
            contentDescription = picture.caption.orEmpty(),
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            shape = PikchaShapes.m,
        )
        Text(
            text = picture.authorName,
            style = PikchaTheme.type.label.copy(fontSize = 12.sp),
            color = colors.primary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 2.dp, top = 5.dp),
        )
        // sentAt is read as epoch milliseconds and formatted in the device locale as day, short
        // month and 24-hour time, for example 3 Mar, 14:05 in English.
        Text(
            text = SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(picture.sentAt)),
            style = PikchaTheme.type.label.copy(fontSize = 11.sp),
            color = colors.onSurfaceMuted,
            maxLines = 1,
            modifier = Modifier.padding(start = 2.dp),
        )
    }
}

/**
 * Shared by both previews so they differ only in their picture lists.
 */
private val previewGroup = Group(
    "g",
    "Дача",
    emptyList(),
    null,
    Invite("", "", 0),
    GroupStatus.Active,
)

@Composable
@Preview
private fun HistoryEmptyPreview() = PikchaTheme {
    // Passes a group but no pictures, so the screen gets past the loading branch.
    HistoryScreen(
        state = HistoryState(
            isLoading = false,
            group = previewGroup,
        ),
        eventHandler = {},
    )
}

@Composable
@Preview
private fun HistoryPreview() = PikchaTheme {
    // Builds seven pictures with ids p1 to p7 and sentAt values 3,600,000 ms apart; because the
    // offset grows with i, p1 is the newest and p7 is 25,200,000 ms before the base value.
    HistoryScreen(
        state = HistoryState(
            group = previewGroup,
            pictures = (1..7).map { i ->
                Picture(
                    id = "p$i",
                    url = "",
                    authorName = "Аня",
                    sentAt = 1_760_000_000_000 - i * 3_600_000L,
                )
            },
        ),
        eventHandler = {},
    )
}
