// Stand-in for the Steam client library (in.galtano.javasteam): the registry of log listeners that the
// project's Logger writes to. Written from its callers.
package `in`.galtano.javasteam.util.log

import java.util.concurrent.CopyOnWriteArrayList

object LogManager {
    @JvmField
    val LOG_LISTENERS = CopyOnWriteArrayList<LogListener>()
}
