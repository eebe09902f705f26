package valritix.pikcha.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The app's fonts: plain system families (no font files ship with the app). */
val textFont: FontFamily = FontFamily.SansSerif
val headlineFont: FontFamily = FontFamily.SansSerif

/**
 * Pikcha's text styles. Headlines share one style that is varied only by size,
 * through the [headline] helper.
 */
data class PikchaTypography(
    val headline: TextStyle = TextStyle(
        fontFamily = headlineFont,
        fontWeight = FontWeight(800),
    ),
    val body: TextStyle = TextStyle(
        fontFamily = textFont,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    val label: TextStyle = TextStyle(
        fontFamily = textFont,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    ),
    val button: TextStyle = TextStyle(
        fontFamily = textFont,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    ),
) {
    /**
     * Each call sets both size and line height; an omitted lineHeight stays unspecified rather
     * than scaling with size. Example: headline(24.sp, 30.sp) gives headlineFont at weight 800,
     * 24sp on 30sp lines.
     */
    fun headline(size: TextUnit, lineHeight: TextUnit = TextUnit.Unspecified): TextStyle =
        headline.copy(fontSize = size, lineHeight = lineHeight)
}
