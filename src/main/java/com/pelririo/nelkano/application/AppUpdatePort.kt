/*
 * Platform side of updates: reports the installed build, finds the newest release, downloads it
 * and starts installing.
 */
package com.pelririo.nelkano.application

interface AppUpdatePort {
    val installed: AppInstallation
    val updateIdentity: AppInstallation get()=installed
    suspend fun latest(): AppRelease?
    suspend fun download(release: AppRelease, progress: (Long) -> Unit): String
    suspend fun install(release: AppRelease, artifact: String): Boolean
}
