/*
 * Checks editing the saved name on the profile screen with TestBackend's fakes. A blank entry
 * leaves the stored name as it was. A padded name is saved trimmed and shows the saved message.
 * Both saves navigate back, and name() reads the result straight from the profile repository.
 */
package valritix.pikcha.ui.screen.profile

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import valritix.pikcha.R
import valritix.pikcha.TestBackend
import valritix.pikcha.ui.screen.ScreenHost

@RunWith(AndroidJUnit4::class)
class ProfileScreenTest {
    @get:Rule
    val host = ScreenHost()

    private fun name() = runBlocking { host.container.profileRepository.profile.first()!!.name }

    @Test
    fun editAndSaveMyName() = with(host) {
        runBlocking { container.profileRepository.saveName("Маша").getOrThrow() }
        show({ ProfileViewModel(container.profileRepository, container.groupRepository) }) { ProfileScreen(viewModel = it) }
        await { shows("Маша") }

        // A blank field keeps the saved name.
        type("   ")
        click(R.string.save)
        // Even the blank save records a back route.
        awaitRoutes("back")
        assertEquals("Маша", name())

        // The name is typed with spaces on both sides, and the stored name must have them trimmed.
        type(" Миша ")
        click(R.string.save)
        // Routes accumulate, so the second save makes the list two backs long, and this save shows
        // the saved message.
        awaitRoutes("back", "back")
        awaitMessage(R.string.profile_saved)
        assertEquals("Миша", name())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun fakes() = TestBackend.useFakes()
    }
}
