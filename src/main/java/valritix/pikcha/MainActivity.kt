package valritix.pikcha

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import valritix.pikcha.ui.navigation.PikchaNavHost
import valritix.pikcha.ui.theme.PikchaTheme

class MainActivity : ComponentActivity() {

    /** Группа, которую нужно сразу открыть (из виджета или deep link). null — ничего. */
    private var groupToOpen by mutableStateOf<String?>(null)

    /** Токен ссылки-приглашения, которую нужно открыть. null — ничего. */
    private var inviteLinkToOpen by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Интент читаем только при первом создании, не при восстановлении состояния.
        if (savedInstanceState == null) {
            // Both are Compose state, so setting them later from onNewIntent recomposes
            // PikchaNavHost with the new target.
            groupToOpen = getGroupId(intent)
            inviteLinkToOpen = getInviteLinkToken(intent)
        }
        setContent {
            PikchaTheme {
                // The callbacks reset the values to null once handled, so a recomposition does not
                // navigate again.
                PikchaNavHost(
                    container = appContainer,
                    groupToOpen = groupToOpen,
                    onGroupOpened = { groupToOpen = null },
                    inviteLinkToOpen = inviteLinkToOpen,
                    onInviteLinkOpened = { inviteLinkToOpen = null },
                )
            }
        }
    }

    /**
     * Новый интент для уже запущенной активити.
     * Сохраняем интент, иначе getIntent() вернул бы старый.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only non-null values overwrite. An intent without a group or token leaves an earlier
        // pending one in place.
        getGroupId(intent)?.let { groupToOpen = it }
        getInviteLinkToken(intent)?.let { inviteLinkToOpen = it }
    }

    companion object {
        private const val EXTRA_GROUP_ID = "groupId"

        /**
         * id группы из интента; сначала extra (из виджета), потом из deep link pikcha://group/<id>.
         */
        private fun getGroupId(intent: Intent): String? {
            intent.getStringExtra(EXTRA_GROUP_ID)?.let { return it }

            return intent.data
                ?.takeIf {
                    intent.action == Intent.ACTION_VIEW &&
                            it.scheme == "pikcha" && it.host == "group"
                }
                ?.pathSegments?.singleOrNull()
        }

        /**
         * Токен из https-ссылки-приглашения вида /j/<token>
         */
        private fun getInviteLinkToken(intent: Intent): String? {
            val data = intent.data ?: return null
            // Only ACTION_VIEW with https counts.
            if (intent.action != Intent.ACTION_VIEW || data.scheme != "https") return null
            val segments = data.pathSegments ?: return null
            // Example: /j/abc gives "abc". /j and /j/abc/x give null.
            return segments.takeIf { it.size == 2 && it[0] == "j" }?.get(1)
        }

        /**
         * Интент, которым виджет открывает конкретную группу: адрес pikcha://group/<id> плюс
         * extra.
         */
        fun groupIntent(context: Context, groupId: String): Intent =
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_GROUP_ID, groupId)
                .setData(Uri.parse("pikcha://group/$groupId"))
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
    }
}
