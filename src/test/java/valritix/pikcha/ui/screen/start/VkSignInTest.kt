/*
 * Runs VK sign-in on the start and profile screens against TestBackend's server. The outcome for
 * each test is chosen through the vkid.user system property, set before the screen is shown, with
 * a different value in each test. From start, a successful sign-in clears the stack to home. From
 * profile, it links the account and keeps the saved name. The value cancel ends sign-in with no
 * message and no navigation.
 */
package valritix.pikcha.ui.screen.start

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import valritix.pikcha.R
import valritix.pikcha.TestBackend
import valritix.pikcha.ui.screen.ScreenHost
import valritix.pikcha.ui.screen.profile.ProfileScreen
import valritix.pikcha.ui.screen.profile.ProfileViewModel

/** Sign in with VK (the VK ID stand-in) against the replacement server, on the start and profile screens. */
@RunWith(AndroidJUnit4::class)
class VkSignInTest {
    @get:Rule
    val host = ScreenHost()

    @Test
    fun startScreenSignsInAndGoesHome() = with(host) {
        System.setProperty("vkid.user", "2001")
        show({ StartViewModel(container.profileRepository, container.groupRepository) }) { StartScreen(viewModel = it) }
        click(R.string.vk_sign_in)
        // Signing in from the start screen needs no typed name and clears the stack to home.
        awaitRoutes("clear:home")
    }

    @Test
    fun profileScreenSignsInAndShowsLinked() = with(host) {
        System.setProperty("vkid.user", "2002")
        runBlocking { container.profileRepository.saveName("Маша").getOrThrow() }
        val vm = show({ ProfileViewModel(container.profileRepository, container.groupRepository) }) { ProfileScreen(viewModel = it) }
        click(R.string.vk_sign_in)
        awaitMessage(R.string.profile_vk_signed_in)
        await { shows(text(R.string.profile_vk_linked_title)) }
        // The VK account does not replace the name saved before sign-in.
        assertEquals("Маша", vm.state.value.name)
        // Linking is checked in the stored profile, not just on screen.
        assertTrue(runBlocking { container.profileRepository.profile.first()!!.vkLinked })
    }

    @Test
    fun cancelShowsNothing() = with(host) {
        System.setProperty("vkid.user", "cancel")
        val vm = show({ ProfileViewModel(container.profileRepository, container.groupRepository) }) { ProfileScreen(viewModel = it) }
        click(R.string.vk_sign_in)
        // waitForIdle, followed by the signing-in flag dropping, ensures the attempt has finished
        // before the test checks that nothing was shown.
        compose.waitForIdle()
        await { !vm.state.value.isSigningInWithVk }
        // After a cancel there must be no message and no route.
        assertNull(messages.current)
        assertTrue(routes.isEmpty())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestBackend.useServer()
        }
    }
}
