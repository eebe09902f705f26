package valritix.pikcha.ui.common

import android.content.res.Resources

/**
 * Text is resolved against Resources only when it is shown, so it follows the configuration in
 * effect at that moment.
 */
fun interface UiText {
    fun resolve(resources: Resources): String
}
