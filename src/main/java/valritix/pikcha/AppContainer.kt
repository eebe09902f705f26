package valritix.pikcha

import android.content.Context
import valritix.pikcha.data.api.ApiClient
import valritix.pikcha.data.api.auth.ProfileApi
import valritix.pikcha.data.api.groups.GroupsApi
import valritix.pikcha.data.group.ApiGroupRepository
import valritix.pikcha.data.group.FakeGroupRepository
import valritix.pikcha.data.group.LocalPictureHistory
import valritix.pikcha.data.group.MediaStorePictureSaver
import valritix.pikcha.data.group.PictureCache
import valritix.pikcha.data.profile.ApiProfileRepository
import valritix.pikcha.data.profile.SharedPrefsProfileRepository
import valritix.pikcha.data.widget.SharedPrefsWidgetBindingRepository
import valritix.pikcha.data.widget.SharedPrefsWidgetStyleRepository
import valritix.pikcha.domain.group.PictureUploader
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.group.repo.PictureHistoryRepository
import valritix.pikcha.domain.group.repo.PictureSaver
import valritix.pikcha.domain.profile.ProfileRepository
import valritix.pikcha.domain.widget.WidgetBindingRepository
import valritix.pikcha.domain.widget.WidgetStyleRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Composition root. Подставляет [ApiClient] и фейки.
 */
class AppContainer(context: Context) {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling appScope or its other
     * children.
     */
    val appScope = CoroutineScope(SupervisorJob())

    /** Адрес сервера: системное свойство pikcha.api.url; пустой — сервера нет. */
    private val apiUrl: String = System.getProperty("pikcha.api.url", "https://app.example")

    /**
     * Работаем ли мы с серверным API (URL задан) или с фейками.
     */
    val usesServer: Boolean = apiUrl.isNotBlank()

    /** null, если сервер не сконфигурирован — тогда используем фейковые репозитории. */
    private val api: ApiClient? = if (usesServer) ApiClient(context, apiUrl) else null

    /** Единственный источник данных профиля. */
    val profileRepository: ProfileRepository = api?.let {
        // Uses the same session and json as the shared ApiClient instance, so profile calls share
        // its setup.
        ApiProfileRepository(
            context = context,
            api = it.create(ProfileApi::class.java),
            session = it.session,
            json = it.json
        )
    } ?: SharedPrefsProfileRepository(context)

    /**
     * Локальная история картинок.
     */
    private val pictureHistory = LocalPictureHistory(context)
    /**
     * This is the same LocalPictureHistory instance that is passed to ApiGroupRepository. History
     * written by the repository is visible through this property.
     */
    val pictureHistoryRepository: PictureHistoryRepository = pictureHistory

    /**
     * Репозиторий вернёт сервер или локальный фейк — UI этого не видит.
     */
    val groupRepository: GroupRepository = api?.let {
        // Property initializers run in declaration order. profileRepository, pictureHistory and
        // appScope are read here, so they must stay declared above. The cache downloads through
        // plainHttpClient rather than the GroupsApi service. The fake repository is built on
        // profileRepository.
        ApiGroupRepository(
            context = context,
            api = it.create(GroupsApi::class.java),
            json = it.json,
            pictures = PictureCache(context, it.plainHttpClient),
            history = pictureHistory,
            scope = appScope
        )
    } ?: FakeGroupRepository(context, profileRepository, appScope)

    /** Загрузчик картинок. */
    val pictureUploader = PictureUploader(groupRepository, appScope)

    /** Сохранение картинок в MediaStore. */
    val pictureSaver: PictureSaver = MediaStorePictureSaver(context)

    /** Привязка виджета к группе/картинке. */
    val widgetBindingRepository: WidgetBindingRepository = SharedPrefsWidgetBindingRepository(context)

    /** Стиль виджетов. */
    val widgetStyleRepository: WidgetStyleRepository = SharedPrefsWidgetStyleRepository(context)
}
