/*
 * Eight handles, each marking with a true flag which of the four edges (left, top, right, bottom)
 * it stands for.
 */
package valritix.pikcha.ui.screen.picker

/**
 * No value sets both opposite flags (left with right, or top with bottom), and every value sets at
 * least one flag.
 */
enum class CropHandle(
    val left: Boolean,
    val top: Boolean,
    val right: Boolean,
    val bottom: Boolean,
) {
    Left(
        left = true,
        top = false,
        right = false,
        bottom = false,
    ),
    Top(
        left = false,
        top = true,
        right = false,
        bottom = false,
    ),
    Right(
        left = false,
        top = false,
        right = true,
        bottom = false,
    ),
    Bottom(
        left = false,
        top = false,
        right = false,
        bottom = true,
    ),
    /**
     * Corner values set two adjacent flags, while the four values above each set exactly one.
     */
    TopLeft(
        left = true,
        top = true,
        right = false,
        bottom = false,
    ),
    TopRight(
        left = false,
        top = true,
        right = true,
        bottom = false,
    ),
    BottomLeft(
        left = true,
        top = false,
        right = false,
        bottom = true,
    ),
    BottomRight(
        left = false,
        top = false,
        right = true,
        bottom = true,
    ),
}
