/*
 * Walks from home through the create screen to the code screen on the test backend. It then tries
 * four codes in order: a short malformed one, this user's own group code, an unknown code, and a
 * friend's code pasted from the clipboard. Each wrong code must show its message before the next
 * attempt. Only the friend's code leads on to the join screen titled with the friend's name.
 */
package valritix.pikcha.ui.screen.code

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import valritix.pikcha.R
import valritix.pikcha.Friend
import valritix.pikcha.TestBackend
import valritix.pikcha.ui.screen.home.app
import valritix.pikcha.ui.screen.home.startApp
import valritix.pikcha.ui.screen.home.str
import valritix.pikcha.ui.screen.home.tap
import valritix.pikcha.ui.screen.home.waitForText

/** "I have a code" from the create screen, then the code screen against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class CodeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun typeOrPasteACodeAndLookItUp() {
        val mine = runBlocking { app.container.groupRepository.createGroup("Дом").getOrThrow() }
        // Friend's createGroup returns the server's JSON for the new group, and the invite code is
        // read from its invite object.
        val theirs = Friend("Аня").createGroup("Дача").getJSONObject("invite").getString("code")
        startApp()
        compose.tap(str(R.string.home_create))
        compose.tap(str(R.string.create_have_code))
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("ab cd12")
        // Typing "ab cd12" must appear as "ABCD-12": letters upper-cased, the space dropped and a
        // dash after the fourth character.
        compose.waitForText("ABCD-12")
        // The IME action submits the field, and with only six characters this brings up the
        // too-short message.
        field.performImeAction()
        compose.waitForText(str(R.string.code_too_short), substring = true)
        field.performTextReplacement(mine.invite.code)
        compose.tap(str(R.string.code_next))
        compose.waitForText(str(R.string.code_own), substring = true)
        field.performTextReplacement("zzzz zzzz")
        compose.tap(str(R.string.code_next))
        compose.waitForText(str(R.string.code_not_found), substring = true)
        // The clip holds the code in lower case, so seeing the original code in the field proves
        // that pasting normalises case.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", theirs.lowercase()))
        compose.tap(str(R.string.code_paste))
        compose.waitForText(theirs)
        compose.tap(str(R.string.code_next))
        compose.waitForText(str(R.string.join_title, "Аня"))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestBackend.useServer()
        }
    }
}
