/*
 * Widget screen state; it starts out loading, with no group, not on a widget, and with a default
 * WidgetStyle.
 */
package valritix.pikcha.ui.screen.widget

import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.widget.WidgetStyle

data class WidgetState(
    val isLoading: Boolean = true,
    val group: Group? = null,
    val isOnWidget: Boolean = false,
    val style: WidgetStyle = WidgetStyle(),
)
