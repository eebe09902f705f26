/*
 * Holds what one widget draws: its optional group, texts and picture URL, a style with defaults,
 * and the decoded photo.
 */
package valritix.pikcha.ui.widget

import android.graphics.Bitmap
import valritix.pikcha.domain.widget.WidgetStyle

internal data class WidgetData(
    val groupId: String? = null,
    val title: String? = null,
    val pictureUrl: String? = null,
    val caption: String? = null,
    val style: WidgetStyle = WidgetStyle(),
    /** Decoded cached photo. */
    val bitmap: Bitmap? = null,
)
