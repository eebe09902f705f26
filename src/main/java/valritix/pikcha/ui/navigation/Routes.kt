package valritix.pikcha.ui.navigation

import android.net.Uri

/**
 * String navigation routes. Group-scoped destinations are parameterised by group id.
 */
object Routes {
    const val START = "start"
    const val HOME = "home"
    const val PROFILE = "profile"

    const val CREATE = "create"
    const val JOIN = "join/{code}"
    const val CODE = "code"
    const val JOIN_LINK = "link/{token}"
    /**
     * ARG_CODE names the {code} placeholder in JOIN; CODE is a separate route.
     */
    const val ARG_CODE = "code"

    const val ARG_GROUP_ID = "groupId"
    const val GROUP = "group/{groupId}"
    const val INVITE = "invite/{groupId}?isNew={isNew}"
    const val ARG_TOKEN = "token"
    const val ARG_SHARE = "share"
    const val ARG_CAMERA = "camera"
    const val ARG_IS_NEW = "isNew"

    const val WAITING = "waiting/{groupId}?share={share}"

    const val PICKER = "picker/{groupId}?camera={camera}"
    const val ARG_PICTURE_ID = "pictureId"
    const val HISTORY = "history/{groupId}"
    /** Viewer for a group, optionally opened on the picture given by `pictureId`. */
    const val VIEWER = "viewer/{groupId}?pictureId={pictureId}"
    const val WIDGET = "widget/{groupId}"

    /**
     * Builders must mirror the patterns above and always write the optional query arguments, e.g.
     * waiting("g1") gives "waiting/g1?share=false".
     */
    fun waiting(groupId: String, share: Boolean = false) = "waiting/$groupId?share=$share"
    fun picker(groupId: String, camera: Boolean = false) = "picker/$groupId?camera=$camera"
    fun history(groupId: String) = "history/$groupId"
    // The picture id is URL-encoded since it travels as a query parameter.
    fun viewer(groupId: String, pictureId: String) = "viewer/$groupId?pictureId=${Uri.encode(pictureId)}"
    fun widget(groupId: String) = "widget/$groupId"
    fun invite(groupId: String, isNew: Boolean) = "invite/$groupId?isNew=$isNew"
    fun group(groupId: String) = "group/$groupId"
    /**
     * Unlike viewer's picture id, code and token go into the path without encoding.
     */
    fun join(code: String) = "join/$code"
    fun joinLink(token: String) = "link/$token"
}
