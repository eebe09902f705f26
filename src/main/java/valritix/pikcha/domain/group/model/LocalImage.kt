package valritix.pikcha.domain.group.model

/**
 * A locally picked picture. [edit] and [caption] are stored per item, so each one can be
 * adjusted or annotated separately.
 */
data class LocalImage(val uri: String, val edit: PictureEdit? = null, val caption: String? = null)
