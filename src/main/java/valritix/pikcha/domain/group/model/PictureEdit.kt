package valritix.pikcha.domain.group.model

/**
 * Edit of a picture: rotation, zoom, offset and crop bounds.
 *
 * The crop bounds are frame-normalized: `cropTop..cropBottom` spans -0.5..0.5 over the height
 * and `cropLeft..cropRight` spans half the aspect ratio on either side of the center.
 */
data class PictureEdit(
    val rotation: Float = 0f,
    val zoom: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val cropLeft: Float,
    val cropTop: Float,
    val cropRight: Float,
    val cropBottom: Float,
) {
    /**
     * Bounds for zoom, crop and rotation; the constructor doesn't enforce them.
     */
    companion object {
        const val MIN_ZOOM = 0.2f
        const val MAX_ZOOM = 10f
        const val MIN_CROP = 0.1f
        const val MAX_ANGLE = 45f

        /**
         * Uncropped, unrotated, unzoomed edit: aspect 1.5 gives crop -0.75..0.75 across and
         * -0.5..0.5 down.
         */
        fun initial(aspect: Float) = PictureEdit(
            cropLeft = -aspect / 2f,
            cropTop = -0.5f,
            cropRight = aspect / 2f,
            cropBottom = 0.5f,
        )
    }
}
