package valritix.pikcha.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.ui.components.PillButton
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

private fun groupCardLambda1_0(
    eventHandler: (HomeEvent) -> Unit,
    group: Group,
) {
    // Only the id is passed, so the event never holds the Group itself.
    eventHandler(HomeEvent.OnGroupClick(group.id))
}

private fun groupCardLambda2_0_0_0(
    eventHandler: (HomeEvent) -> Unit,
    group: Group,
) {
    eventHandler(HomeEvent.OnChangePictureClick(group.id))
}

private fun groupCardLambda2_2_0(
    eventHandler: (HomeEvent) -> Unit,
    group: Group,
) {
    eventHandler(HomeEvent.OnPlaceWidgetClick(group.id))
}

@Composable
private fun WidgetBanner(onInstall: () -> Unit) {
    val colors = PikchaTheme.colors
    // The top padding lies outside the accent fill and spaces the banner from content above; the
    // padding after background insets the content within the rounded fill.
    Row(
        modifier = Modifier
            .padding(top = 6.dp)
            .fillMaxWidth()
            .background(colors.accent, PikchaShapes.L)
            .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Weight 1 gives the text column all width the button leaves, so long strings wrap instead
        // of pushing the button out of the row.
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
        // Colors are the banner's swapped, so the button shows as a solid pill on the accent
        // background.
        PillButton(
            text = stringResource(R.string.home_widget_install),
            onClick = onInstall,
            background = colors.onAccent,
            contentColor = colors.accent,
            height = 44.dp,
            textStyle = PikchaTheme.type.button.copy(fontSize = 14.sp),
            contentPadding = PaddingValues(horizontal = 16.dp),
        )
    }
}
