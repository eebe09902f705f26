/*
 * Creates the single AppContainer when the process starts and passes it to the widget updater.
 * When the container targets a server, it also initialises VK ID, the notification channel and
 * push handling, and schedules periodic group syncing. It also refreshes groups and marks the
 * profile as seen on each app-wide foreground and background switch. The appContainer extension
 * lets any Context reach that container through the application object.
 */
package valritix.pikcha

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.vk.id.VKID
import valritix.pikcha.push.PikchaNotifications
import valritix.pikcha.push.PikchaPushService
import valritix.pikcha.sync.GroupsRefreshWorker
import valritix.pikcha.ui.widget.PikchaWidgetUpdater
import kotlinx.coroutines.launch

open class PikchaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before any other code reads it: reading the lateinit container earlier
        // throws UninitializedPropertyAccessException.
        container = AppContainer(this)
        PikchaWidgetUpdater.start(this, container)

        // VK ID, пуш и фоновая синхронизация — только в серверном контуре.
        if (container.usesServer) {
            VKID.init(this)
            PikchaNotifications.createChannel(this)
            PikchaPushService.init(this, container)

            // Синхронизация: периодика на фоне и сразу при открытии приложения.
            GroupsRefreshWorker.schedulePeriodic(this)
            // This is a process-wide lifecycle, so these callbacks fire once per switch of the
            // whole app between foreground and background, not once per activity.
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    // Separate launches let the group refresh and the presence mark run
                    // concurrently instead of one after the other.
                    container.appScope.launch { container.groupRepository.refresh() }
                    container.appScope.launch { container.profileRepository.markSeen() }
                }

                override fun onStop(owner: LifecycleOwner) {
                    // Отметка присутствия при уходе в фон.
                    container.appScope.launch { container.profileRepository.markSeen() }
                }
            })
        }
    }
}

/**
 * The cast throws ClassCastException if the application object is not a PikchaApp or one of its
 * subclasses.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as PikchaApp).container
