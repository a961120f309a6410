/*
 * Receives log and error events, each tagged with the emitting class; the message and throwable
 * may be null.
 */
package `in`.galtano.javasteam.util.log

interface LogListener {

    fun onLog(clazz: Class<*>, message: String?, throwable: Throwable?)

    fun onError(clazz: Class<*>, message: String?, throwable: Throwable?)
}
