package valritix.pikcha.domain.error

/**
 * Экзепшен, умеющий назвать себя машиночитаемым кодом.
 */
interface CodedError {
    /**
     * Null means no own code, so Throwable.errorCode falls back to the class's simple name.
     */
    val errorCode: String?
}

/**
 * Код ошибки: собственный код [CodedError], а если его нет — простое имя класса экзепшена.
 */
val Throwable.errorCode: String
    get() = (this as? CodedError)?.errorCode ?: this.javaClass.simpleName
