package `in`.galtano.javasteam.util.log

/**
 * Built-in basic logging abstraction class.
 *
 * Register own [LogListener] to use external logging abstraction tools.
 */
class Logger(private val clazz: Class<*>) {
    /**
     * Logs a message and throw to all registered [LogListener].
     * @param throwable the throw to log
     */
    fun debug(throwable: Throwable) {
        // Logs with a null message, so listeners get only the throwable.
        debug(null, throwable)
    }

    /**
     * Logs a message and throw to all registered [LogListener].
     * @param message the message to log
     * @param throwable the throw to log
     */
    fun debug(message: String?, throwable: Throwable? = null) {
        // Every registered listener is called in turn. If none are registered, the message is
        // dropped.
        LogManager.LOG_LISTENERS.forEach { listener -> listener.onLog(clazz, message, throwable) }
    }

    /**
     * Logs an error and throw to all registered [LogListener].
     * @param throwable the throw to log
     */
    fun error(throwable: Throwable) {
        error(null, throwable)
    }

    /**
     * Logs an error and throw to all registered [LogListener].
     * @param message the message to log
     * @param throwable the throw to log
     */
    fun error(message: String? = null, throwable: Throwable? = null) {
        // Errors go to onError, never onLog, so listeners can handle them separately.
        LogManager.LOG_LISTENERS.forEach { listener -> listener.onError(clazz, message, throwable) }
    }
}
