package valritix.pikcha.domain.widget

import kotlinx.coroutines.flow.Flow

/**
 * Стили виджетов по группам.
 */
interface WidgetStyleRepository {

    /** Стили по группам. */
    val styles: Flow<Map<String, WidgetStyle>>

    /** Стиль виджетов группы. */
    fun style(groupId: String): Flow<WidgetStyle>

    /** Сохраняет стиль группы. */
    suspend fun save(groupId: String, style: WidgetStyle)
}
