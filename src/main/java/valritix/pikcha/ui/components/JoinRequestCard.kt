/*
 * Renders one join request as a bordered card: an avatar built from the requester's name, a title
 * and code line, and below them an Approve/Reject button pair splitting the card's width. The card
 * keeps no state of its own; taps leave through onApprove and onReject, and the caller passes the
 * pending choice back in as decision. While decision is null both buttons are enabled; once it is
 * set, both are disabled and only the matching one is flagged as loading until the caller clears
 * it.
 */
package valritix.pikcha.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.JoinRequest
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

@Composable
fun JoinRequestCard(
    request: JoinRequest,
    /** Request code shown on the card. */
    code: String,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    modifier: Modifier = Modifier,
    /** Local decision being submitted, if any (drives enabled / selected states). */
    decision: RequestDecision? = null,
) {
    val colors = PikchaTheme.colors
    // Background and border share one shape so the outline follows the fill, and padding comes
    // last so the content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surfaceContainerHigh, PikchaShapes.l)
            .border(2.dp, colors.accent, PikchaShapes.l)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // ---- avatar + name + code ----
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(
                initial = initialOf(request.name),
                colors = AvatarColors(container = colors.primary, content = colors.onPrimary),
            )
            // Weight 1f gives the text column all the width left after the avatar and the 12.dp
            // gap.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.request_title, request.name),
                    style = PikchaTheme.type.body.copy(fontWeight = FontWeight.Bold),
                    color = colors.primary,
                )
                Text(
                    text = stringResource(R.string.request_text, code),
                    style = PikchaTheme.type.body.copy(fontSize = 12.5.sp, lineHeight = 17.sp),
                    color = colors.onSurfaceMuted,
                )
            }
        }

        // ---- zipped Approve / Reject split ----
        Row(
            modifier = Modifier
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One height feeds both buttons and both shape calls, so the two halves line up.
            val buttonHeight = 46.dp
            // With decision = Approve, this button gets isLoading true and enabled false, while
            // Reject gets false for both, so neither button can be tapped again.
            PillButton(
                text = stringResource(R.string.request_approve),
                onClick = onApprove,
                modifier = Modifier.weight(1f),
                height = buttonHeight,
                shape = splitStartShape(buttonHeight),
                isLoading = decision == RequestDecision.Approve,
                enabled = decision == null,
            )
            // The surface container and primary content colors set this half apart from the
            // Approve half, which passes no colors and keeps PillButton's defaults.
            PillButton(
                text = stringResource(R.string.request_reject),
                onClick = onReject,
                modifier = Modifier.weight(1f),
                height = buttonHeight,
                containerColor = colors.surface,
                contentColor = colors.primary,
                shape = splitEndShape(buttonHeight),
                isLoading = decision == RequestDecision.Reject,
                enabled = decision == null,
            )
        }
    }
}

/** The owner's choice on a join request, while it is being submitted. */
enum class RequestDecision { Approve, Reject }
