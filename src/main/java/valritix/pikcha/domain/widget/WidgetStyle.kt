package valritix.pikcha.domain.widget

/**
 * Внешний вид виджета.
 *
 * @property showCaption отображать подпись.
 * @property frameColor  цвет рамки (ARGB) или `null` — без рамки.
 * @property cornerRadiusDp радиус скругления углов кадра, dp (0 = прямоугольник).
 */
data class WidgetStyle(
    val showCaption: Boolean = true,
    val frameColor: Int? = DEFAULT_FRAME_COLOR,
    val cornerRadiusDp: Int = DEFAULT_CORNER_RADIUS,
) {
    /**
     * 0xFFFFFFFF does not fit in an Int, so toInt() gives -1, which keeps the same ARGB bits.
     * Frame width is one constant for every style.
     */
    companion object {
        /** Ширина рамки, dp. */
        const val FRAME_WIDTH_DP = 5

        /** Белый, непрозрачный. */
        const val DEFAULT_FRAME_COLOR = 0xFFFFFFFF.toInt()

        /** Максимальный радиус скругления, dp. */
        const val MAX_CORNER_RADIUS = 40

        /** Радиус скругления по умолчанию, dp. */
        const val DEFAULT_CORNER_RADIUS = 22
    }
}
