// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.types

class SteamID(private val value: Long) {
    fun convertToUInt64(): Long = value
    /**
     * Prints the bare 64-bit number, unlike JavaSteam, whose toString renders the Steam3 form.
     */
    override fun toString() = value.toString()
}
