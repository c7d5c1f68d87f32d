/*
 * Declares three GET endpoints relative to the base URL, each returning the response body as a
 * String.
 */
package ktor

import de.jensklingenberg.ktorfit.http.GET

interface SecuraApi {

    @GET("public/update-notes")
    suspend fun getUpdateNotes(): String

    @GET("public/launcher-versions/latest")
    suspend fun getLatestLauncherVersion(): String

    @GET("public/online-players")
    suspend fun getOnlinePlayerCount(): String
}
