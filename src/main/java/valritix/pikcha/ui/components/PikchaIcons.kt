/*
 * Builds every icon once, when the object is first used, as a 24dp ImageVector on a 24×24
 * viewport, so path coordinates map one to one onto dp at the default size. Each icon except heart
 * goes through stroke: every SVG path string is parsed and added as its own black path with round
 * caps and joins. Heart goes through filled, which adds a black fill and no stroke. The black is
 * only the vector's own colour; Icon's tint, as used in OfflineBanner, repaints it.
 */
package valritix.pikcha.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Iconos de 24dp dibujados en negro: lineales con trazo redondeado, salvo el corazón relleno. */
object PikchaIcons {
    /**
     * Worked path: M15 18 starts at (15,18). l-6-6 moves relatively to (9,12), and 6-6 continues
     * to (15,6), giving a left-pointing chevron.
     */
    val back: ImageVector = stroke("Back", 2.4f, "M15 18l-6-6 6-6")
    val chevron: ImageVector = stroke("Chevron", 2.4f, "M9 18l6-6-6-6")
    /**
     * One string can hold several subpaths. M12 5v14 draws (12,5)→(12,19) and M5 12h14 draws
     * (5,12)→(19,12). The wider 2.8 stroke makes the cross look heavier than the 2.4 icons.
     */
    val plus: ImageVector = stroke("Plus", 2.8f, "M12 5v14M5 12h14")
    val close: ImageVector = stroke("Close", 2.4f, "M6 6l12 12M18 6L6 18")
    val check: ImageVector = stroke("Check", 3.0f, "M5 13l4 4L19 7")
    val menu: ImageVector = stroke("Menu", 2.0f, "M4 6h16M4 12h16M4 18h16")
    /**
     * Each extra string becomes a separate path with the same width. Here one path is an arc of
     * radius 8 and the other is the arrowhead corner.
     */
    val refresh: ImageVector = stroke("Refresh", 2.4f, "M20 11a8 8 0 10-2.3 5.7", "M20 5v6h-6")
    val camera: ImageVector =
        stroke("Camera", 2.2f, "M4 8h3l2-3h6l2 3h3v11H4z", "M12 10a3.5 3.5 0 110 7 3.5 3.5 0 010-7z")
    val download: ImageVector = stroke("Download", 2.4f, "M12 4v11", "M7 10l5 5 5-5", "M5 20h14")
    val history: ImageVector = stroke("History", 2.2f, "M3 12a9 9 0 103-6.7", "M3 4v5h5", "M12 7v5l3 2")
    val rotateLeft: ImageVector =
        stroke("RotateLeft", 2.4f, "M4 11a8 8 0 112.3 5.7", "M4 5v6h6")
    val send: ImageVector = stroke("Send", 2.4f, "M4 12h15M13 6l6 6-6 6")
    val alert: ImageVector =
        stroke("Alert", 2.4f, "M12 3a9 9 0 110 18 9 9 0 010-18z", "M12 7.5v5.5", "M12 16.5v.01")
    /**
     * The second path is the diagonal (4,4)→(20,20), drawn over the cloud outline as a slash.
     */
    val offline: ImageVector =
        stroke("Offline", 2.2f, "M7 18h10.5a4 4 0 00.8-7.9A6 6 0 007.2 8.4 5 5 0 007 18z", "M4 4l16 16")
    val edit: ImageVector =
        stroke("Edit", 2.2f, "M15.2 4.6l4.2 4.2", "M17.3 2.5a1.8 1.8 0 012.5 0l1.7 1.7a1.8 1.8 0 010 2.5L8.4 19.8l-5.4 1.2 1.2-5.4z")
    val lock: ImageVector =
        stroke("Lock", 2.2f, "M7.5 11h9a2.5 2.5 0 012.5 2.5v5a2.5 2.5 0 01-2.5 2.5h-9A2.5 2.5 0 015 18.5v-5A2.5 2.5 0 017.5 11z", "M8 11V8a4 4 0 018 0v3")
    val image: ImageVector =
        stroke("Image", 2.2f, "M4 16l4.6-4.6a2 2 0 012.8 0L16 16", "M6 4h11a3 3 0 013 3v10a3 3 0 01-3 3H6a3 3 0 01-3-3V7a3 3 0 013-3z")
    val share: ImageVector =
        stroke("Share", 2.4f, "M15.4 5a2.6 2.6 0 105.2 0a2.6 2.6 0 10-5.2 0", "M3.4 12a2.6 2.6 0 105.2 0a2.6 2.6 0 10-5.2 0", "M15.4 19a2.6 2.6 0 105.2 0a2.6 2.6 0 10-5.2 0", "M8.4 10.8l7.2-4.2M8.4 13.2l7.2 4.2")
    val widgets: ImageVector =
        stroke("Widgets", 2.4f, "M5.5 3h3A2.5 2.5 0 0111 5.5v3A2.5 2.5 0 018.5 11h-3A2.5 2.5 0 013 8.5v-3A2.5 2.5 0 015.5 3z", "M15.5 3h3A2.5 2.5 0 0121 5.5v3a2.5 2.5 0 01-2.5 2.5h-3A2.5 2.5 0 0113 8.5v-3A2.5 2.5 0 0115.5 3z", "M5.5 13h3a2.5 2.5 0 012.5 2.5v3A2.5 2.5 0 018.5 21h-3A2.5 2.5 0 013 18.5v-3A2.5 2.5 0 015.5 13z", "M15.5 13h3a2.5 2.5 0 012.5 2.5v3a2.5 2.5 0 01-2.5 2.5h-3a2.5 2.5 0 01-2.5-2.5v-3a2.5 2.5 0 012.5-2.5z")
    val clipboard: ImageVector =
        stroke("Clipboard", 2.4f, "M9.5 3h5A1.5 1.5 0 0116 4.5v1A1.5 1.5 0 0114.5 7h-5A1.5 1.5 0 018 5.5v-1A1.5 1.5 0 019.5 3z", "M16 5h2a2 2 0 012 2v12a2 2 0 01-2 2H6a2 2 0 01-2-2V7a2 2 0 012-2h2")
    val sync: ImageVector =
        stroke("Sync", 2.6f, "M4 12a8 8 0 0113.7-5.6L20 8.5", "M20 3.5v5h-5", "M20 12a8 8 0 01-13.7 5.6L4 15.5", "M4 20.5v-5h5")
    /**
     * The only filled icon, so it has no stroke width.
     */
    val heart: ImageVector =
        filled("Heart", "M12 21s-8-4.6-8-10a4.8 4.8 0 018-3.2A4.8 4.8 0 0120 11c0 5.4-8 10-8 10z")

    /**
     * Builder arguments are the name, a default size of 24dp × 24dp, and a viewport of 24 × 24
     * units. Line width is in viewport units, so 2.4 is 2.4dp at 24dp and scales to 4.8dp if the
     * icon is drawn at 48dp. Passing no strings yields an empty vector.
     */
    private fun stroke(name: String, width: Float, vararg paths: String) =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
            paths.forEach { pathData ->
                addPath(
                    pathData = addPathNodes(pathData),
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = width,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

    /**
     * Only a fill is set, so no outline is drawn. The single path string is parsed by the same
     * addPathNodes as the stroked icons.
     */
    private fun filled(name: String, path: String) =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
            addPath(pathData = addPathNodes(path), fill = SolidColor(Color.Black))
        }.build()
}
