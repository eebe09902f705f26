/*
 * Builds the app's navigation graph once the start route is known, and gives every screen a shared
 * navigator and message state through composition locals. The start route comes from the first
 * value of the profile flow. Two effects turn external requests (a group id, an invite token) into
 * navigation once the graph exists, and then report them as consumed. A third effect turns every
 * background upload result into a message, whichever screen is showing. Each route reads its
 * arguments from the back stack entry and builds its view model from the container's repositories.
 */
package valritix.pikcha.ui.navigation

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import valritix.pikcha.AppContainer
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.MessageHost
import valritix.pikcha.ui.components.MessageState
import valritix.pikcha.ui.screen.code.CodeScreen
import valritix.pikcha.ui.screen.code.CodeViewModel
import valritix.pikcha.ui.screen.create.CreateScreen
import valritix.pikcha.ui.screen.create.CreateViewModel
import valritix.pikcha.ui.screen.group.GroupScreen
import valritix.pikcha.ui.screen.group.GroupViewModel
import valritix.pikcha.ui.screen.history.HistoryScreen
import valritix.pikcha.ui.screen.history.HistoryViewModel
import valritix.pikcha.ui.screen.home.HomeScreen
import valritix.pikcha.ui.screen.home.HomeViewModel
import valritix.pikcha.ui.screen.invite.InviteScreen
import valritix.pikcha.ui.screen.invite.InviteViewModel
import valritix.pikcha.ui.screen.join.JoinScreen
import valritix.pikcha.ui.screen.join.JoinTarget
import valritix.pikcha.ui.screen.join.JoinViewModel
import valritix.pikcha.ui.screen.picker.PickerScreen
import valritix.pikcha.ui.screen.picker.PickerViewModel
import valritix.pikcha.ui.screen.profile.ProfileScreen
import valritix.pikcha.ui.screen.profile.ProfileViewModel
import valritix.pikcha.ui.screen.start.StartScreen
import valritix.pikcha.ui.screen.start.StartViewModel
import valritix.pikcha.ui.screen.viewer.ViewerScreen
import valritix.pikcha.ui.screen.viewer.ViewerViewModel
import valritix.pikcha.ui.screen.waiting.WaitingScreen
import valritix.pikcha.ui.screen.waiting.WaitingViewModel
import valritix.pikcha.ui.screen.widget.WidgetScreen
import valritix.pikcha.ui.screen.widget.WidgetViewModel
import valritix.pikcha.ui.theme.PikchaTheme
import kotlinx.coroutines.flow.first

// Raíz de navegación: NavHost con todas las rutas de la app (ver [Routes]).

/**
 * El grupo pedido se abre solo si existe, está activo y ya hay perfil.
 *
 * - [groupToOpen]: id del grupo que abrir; se descarta si no cumple lo anterior.
 * - [onGroupOpened]: se llama una vez tratado [groupToOpen].
 * - [inviteLinkToOpen]: token de invitación que abrir en la pantalla de unirse.
 * - [onInviteLinkOpened]: se llama tras navegar a [inviteLinkToOpen].
 */
@Composable
fun PikchaNavHost(
    container: AppContainer,
    groupToOpen: String? = null,
    onGroupOpened: () -> Unit = {},
    inviteLinkToOpen: String? = null,
    onInviteLinkOpened: () -> Unit = {},
) {
    val navController = rememberNavController()
    // Keyed on the controller, so the navigator is rebuilt only if a different controller is
    // remembered; screens reach it through LocalNavigator below.
    val navigator = remember(navController) { NavControllerNavigator(navController) }
    // A single instance for the life of this composition, shared by the upload collector,
    // MessageHost and any screen that reads LocalMessages.
    val messages = remember { MessageState() }

    // Destino de partida según haya perfil local; mientras se resuelve solo se pinta
    // el fondo del tema.
    val startRoute = produceState<String?>(null) {
        // Only the first emitted profile is read, and produceState has no keys, so a profile
        // created or deleted later does not change the start destination.
        value = if (container.profileRepository.profile.first() == null) "start" else "home"
    }.value

    // Hoisted into locals so the route lambdas and effects below capture the same repository
    // instances.
    val groupRepository = container.groupRepository
    val profileRepository = container.profileRepository
    val bindingRepository = container.widgetBindingRepository
    val widgetStyleRepository = container.widgetStyleRepository
    val pictureUploader = container.pictureUploader
    val pictureHistoryRepository = container.pictureHistoryRepository
    // Recursos para componer los textos de los avisos de subida.
    val res = LocalResources.current

    // Subidas en segundo plano: cada resultado se convierte en un aviso visible sea cual
    // sea la pantalla activa.
    LaunchedEffect(pictureUploader) {
        // The effect is keyed on the uploader, so collection restarts only if that instance
        // changes, and it is cancelled when this composable leaves the composition.
        pictureUploader.results.collect(
            PikchaNavHostUploadCollector(groupRepository, messages, res, pictureUploader),
        )
    }

    // Abre el grupo pedido si existe y está activo; en todo caso se da por consumido.
    LaunchedEffect(groupToOpen, startRoute) {
        // The NavHost is only composed once startRoute is set, so the effect waits for that;
        // keying on startRoute makes it run again when the route resolves from null.
        if (groupToOpen == null || startRoute == null) return@LaunchedEffect
        val groups = groupRepository.groups.first()
        // Only one snapshot of the groups list is checked. The request is dropped while there is no
        // profile yet, or when the id is unknown or not Active.
        if (profileRepository.profile.first() != null && groups.any { it.id == groupToOpen && it.status == GroupStatus.Active }) {
            // Pops back to "home" and keeps it, so pressing back from the group returns to home;
            // launchSingleTop avoids stacking a second copy of the same group route on top.
            navController.navigate(Routes.group(groupToOpen)) {
                popUpTo("home")
                launchSingleTop = true
            }
        }
        // Called whether or not navigation happened, so the caller can clear the request; if the
        // same id stayed in place, the effect would not run again for it.
        onGroupOpened()
    }

    // Abre el enlace de invitación pedido y lo da por consumido.
    LaunchedEffect(inviteLinkToOpen, startRoute) {
        if (inviteLinkToOpen == null || startRoute == null) return@LaunchedEffect
        // Unlike the group request, no profile check and no popUpTo: the join screen is pushed on
        // top of whatever stack exists; launchSingleTop skips a duplicate if the same link route
        // is already on top.
        navController.navigate(Routes.joinLink(inviteLinkToOpen)) {
            launchSingleTop = true
        }
        // Reported as consumed right after navigate, so the caller can reset inviteLinkToOpen and
        // a later identical token can trigger the effect again.
        onInviteLinkOpened()
    }

    // Both locals wrap the NavHost and MessageHost, so every route and the message overlay see the
    // same navigator and message state.
    CompositionLocalProvider(LocalNavigator provides navigator, LocalMessages provides messages) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(PikchaTheme.colors.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // Until startRoute resolves, only the themed Box background is drawn. New screens fade
            // in over 240 ms while sliding up from a fifth of a fortieth of their height: for
            // example, 2400 px tall starts 60 px lower. Back navigation only fades.
            if (startRoute != null) NavHost(
                navController = navController,
                startDestination = startRoute,
                enterTransition = { fadeIn(tween(240)) + slideInVertically(tween(240)) { it / 40 } },
                exitTransition = { fadeOut(tween(160)) },
                popEnterTransition = { fadeIn(tween(240)) },
                popExitTransition = { fadeOut(tween(160)) },
            ) {
                // --- Onboarding ---------------------------------------------------------
                composable("start") {
                    // The viewModel initializer runs only when this back stack entry has no view
                    // model yet, so the instance survives recomposition and lives as long as the
                    // entry.
                    val vm = viewModel { StartViewModel(profileRepository, groupRepository) }
                    StartScreen(viewModel = vm)
                }
                composable("code") {
                    val vm = viewModel { CodeViewModel(groupRepository) }
                    CodeScreen(viewModel = vm)
                }
                // The code comes from the path segment, and this route and "link/{token}" below
                // share JoinViewModel and JoinScreen, differing only in the JoinTarget variant.
                composable(
                    route = "join/{code}",
                    arguments = listOf(navArgument("code") { type = NavType.StringType }),
                ) { entry ->
                    val code = entry.stringArgument("code")
                    val vm = viewModel {
                        // Because the initializer runs once per entry, the code read at creation
                        // stays fixed for that view model even if the entry is recomposed.
                        JoinViewModel(JoinTarget.Code(code), groupRepository, profileRepository)
                    }
                    JoinScreen(viewModel = vm)
                }
                composable(
                    route = "link/{token}",
                    arguments = listOf(navArgument("token") { type = NavType.StringType }),
                ) { entry ->
                    val token = entry.stringArgument("token")
                    val vm = viewModel {
                        // Link variant of the join flow; the token is already decoded by
                        // Navigation when read from the entry.
                        JoinViewModel(JoinTarget.Link(token), groupRepository, profileRepository)
                    }
                    JoinScreen(viewModel = vm)
                }
                // share is an optional query argument; a route without it, such as "waiting/abc",
                // yields false from its default.
                composable(
                    route = "waiting/{groupId}?share={share}",
                    arguments = listOf(
                        navArgument("groupId") { type = NavType.StringType },
                        navArgument("share") { type = NavType.BoolType; defaultValue = false },
                    ),
                ) { entry ->
                    val groupId = entry.stringArgument("groupId")
                    val vm = viewModel {
                        WaitingViewModel(groupId, groupRepository, profileRepository, bindingRepository)
                    }
                    // Comparing with true maps a null arguments bundle to false, so the share
                    // sheet is not opened on missing data.
                    WaitingScreen(viewModel = vm, shareOnOpen = entry.arguments?.getBoolean("share") == true)
                }

                // --- Home --------------------------------------------------------------
                composable("home") {
                    val vm = viewModel {
                        HomeViewModel(groupRepository, profileRepository, bindingRepository, pictureUploader)
                    }
                    HomeScreen(viewModel = vm)
                }

                // --- Selector de fotos -------------------------------------------------
                composable(
                    route = "picker/{groupId}?camera={camera}",
                    arguments = listOf(
                        requiredGroupIdArgument(),
                        navArgument("camera") { type = NavType.BoolType; defaultValue = false },
                    ),
                ) { entry ->
                    val groupId = entry.stringArgument("groupId")
                    // An optional query flag defaulting to false; "picker/abc?camera=true" is the
                    // only way it becomes true.
                    val openCamera = entry.arguments?.getBoolean("camera") == true
                    val vm = viewModel {
                        // createSavedStateHandle() inside the initializer builds the handle from
                        // this entry's creation extras, so it is scoped to the entry and restored
                        // with it after process recreation; only this route gets one.
                        PickerViewModel(groupId, openCamera, createSavedStateHandle(), groupRepository, pictureUploader)
                    }
                    PickerScreen(viewModel = vm)
                }

                // --- Widget -------------------------------------------------------------
                composable(
                    route = "widget/{groupId}",
                    arguments = listOf(requiredGroupIdArgument()),
                ) { entry ->
                    val groupId = entry.stringArgument("groupId")
                    val vm = viewModel {
                        // The widget route is the only one that receives widgetStyleRepository.
                        WidgetViewModel(groupId, groupRepository, bindingRepository, widgetStyleRepository)
                    }
                    WidgetScreen(viewModel = vm)
                }

                // --- Crear grupo --------------------------------------------------------
                composable("create") {
                    val vm = viewModel { CreateViewModel(groupRepository, profileRepository) }
                    CreateScreen(viewModel = vm)
                }
                // --- Invitar ------------------------------------------------------------
                composable(
                    route = "invite/{groupId}?isNew={isNew}",
                    arguments = listOf(
                        requiredGroupIdArgument(),
                        navArgument("isNew") { type = NavType.BoolType; defaultValue = false },
                    ),
                ) { entry ->
                    val groupId = entry.stringArgument("groupId")
                    val isNew = entry.arguments?.getBoolean("isNew") == true
                    // isNew defaults to false when the route omits "?isNew=", the same way the
                    // camera and share flags do.
                    val vm = viewModel { InviteViewModel(groupId, isNew, groupRepository, profileRepository) }
                    InviteScreen(viewModel = vm)
                }

                // --- Detalle de grupo e historial --------------------------------------
                composable(
                    route = "group/{groupId}",
                    arguments = listOf(requiredGroupIdArgument()),
                ) { entry ->
                    val groupId = entry.stringArgument("groupId")
                    val vm = viewModel {
                        // The group detail gets history, widget binding and uploader access, while
                        // the history route below only gets the group and history repositories.
                        GroupViewModel(groupId, groupRepository, pictureHistoryRepository, bindingRepository, pictureUploader)
                    }
                    GroupScreen(viewModel = vm)
                }
                composable(
                    route = "history/{groupId}",
                    arguments = listOf(requiredGroupIdArgument()),
                ) { entry ->
                    val groupId = entry.stringArgument("groupId")
                    val vm = viewModel {
                        HistoryViewModel(groupId, groupRepository, pictureHistoryRepository)
                    }
                    HistoryScreen(viewModel = vm)
                }

                // --- Visor --------------------------------------------------------------
                composable(
                    route = "viewer/{groupId}?pictureId={pictureId}",
                    arguments = listOf(
                        requiredGroupIdArgument(),
                        navArgument("pictureId") { type = NavType.StringType },
                    ),
                ) { entry ->
                    val groupId = entry.stringArgument("groupId")
                    // Navigation already decodes the pictureId that Routes.viewer encoded.
                    val pictureId = entry.stringArgument("pictureId")
                    val vm = viewModel {
                        // container.pictureSaver is read from the container here, not hoisted like
                        // the other dependencies, and only the viewer uses it.
                        ViewerViewModel(groupId, pictureId, groupRepository, pictureHistoryRepository, container.pictureSaver)
                    }
                    ViewerScreen(viewModel = vm)
                }

                // --- Perfil -------------------------------------------------------------
                composable("profile") {
                    // Profile editing receives groupRepository as well as profileRepository.
                    val vm = viewModel { ProfileViewModel(profileRepository, groupRepository) }
                    ProfileScreen(viewModel = vm)
                }
            }

            // Avisos sobre la pantalla, anclados abajo.
            MessageHost(
                state = messages,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    // El teclado sube el host.
                    .imePadding()
                    .padding(bottom = 140.dp),
            )
        }
    }
}

/** Identificador de grupo obligatorio en la ruta. */
private fun requiredGroupIdArgument(): NamedNavArgument =
    navArgument("groupId") { type = NavType.StringType }

/**
 * Fails with IllegalArgumentException when the bundle or key is missing, so a route built without
 * a required argument stops at creation and never passes null into a view model.
 */
private fun NavBackStackEntry.stringArgument(name: String): String =
    requireNotNull(arguments?.getString(name))
