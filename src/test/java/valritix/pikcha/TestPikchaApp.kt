package valritix.pikcha

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import java.lang.reflect.Modifier

/**
 * PikchaApp as a device starts it: there the manifest's androidx.startup InitializationProvider (WorkManager,
 * ProcessLifecycleOwner) is created before Application.onCreate; Robolectric starts no content provider, so
 * this creates it first. Each test is a new process start, so the previous test's
 * initializers, WorkManager and started activities are forgotten.
 */
class TestPikchaApp : PikchaApp() {
    override fun onCreate() {
        for (type in listOf(AppInitializer::class.java, WorkManagerImpl::class.java)) {
            type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == type }
                .forEach { it.isAccessible = true; it.set(null, null) }
        }
        val owner = ProcessLifecycleOwner.get()
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        super.onCreate()
    }
}
