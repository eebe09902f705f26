/*
 * Shared corner shapes for the app's components, from a pill to extra-large rounding.
 */
package valritix.pikcha.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object PikchaShapes {
    /**
     * The 50 is a percent of the shorter side, so both ends become full semicircles.
     */
    val pill = RoundedCornerShape(50)
    val m = RoundedCornerShape(16.dp)
    val l = RoundedCornerShape(20.dp)
    val xl = RoundedCornerShape(28.dp)
}
