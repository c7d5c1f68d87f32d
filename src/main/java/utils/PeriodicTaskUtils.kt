/*
 * Starts background jobs that rotate the launcher background, check for a newer launcher build,
 * pull update notes and poll server status. Each function creates its own java.util.Timer, so
 * every call adds another timer thread, and nothing here cancels one. The network jobs wrap their
 * suspend calls in runBlocking, so a run holds its timer thread until the server answers, and runs
 * of one job never overlap. Fetch failures are logged through addLauncherLog and replaced with
 * neutral values.
 */
package utils

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.runBlocking
import ktor.securaApi
import models.LauncherState
import models.LogType
import models.UpdateNote
import org.veltelin.swglauncher.BuildConfig
import updates.setServerUpdateNotes

fun periodicChangeLauncherBackground(
    period: Long = 1000 * 60 * 3,
    delay: Long = 0
) {
    // Fixed-rate scheduling with delay 0 picks an image at once and then every period ms; the
    // default of 180000 ms is three minutes.
    Timer().scheduleAtFixedRate(object : TimerTask() {
        override fun run() {
            launcherBackgroundImage.value = launcherBackgroundImages.random()
        }
    }, delay, period)
}

// Used to check if the launcher needs updating
fun periodicTaskCheckLauncherNeedsUpdating(
    period: Long = 1000 * 60 * 15,
    delay: Long = 0
) {
    Timer().scheduleAtFixedRate(object : TimerTask() {
        override fun run() {
            runBlocking {
                // Stays 0 if the fetch or the parse fails, so the comparison below cannot trigger
                // an update for a non-negative build version.
                var latestLauncherVersion = 0
                var response = ""

                try {
                    // Fetch the latest launcher version from the server
                    response = securaApi.getLatestLauncherVersion()

                    // If parsing or reading the version fails after a body arrived, response is
                    // non-empty and the raw body is logged instead of the exception.
                    val latestLauncherVersionPayload = Gson().fromJson(response, JsonObject::class.java)
                    latestLauncherVersion = latestLauncherVersionPayload.getAsJsonPrimitive("version").asInt
                } catch (e: Exception) {
                    // If the request itself threw, response is still empty, so the error is logged.
                    addLauncherLog(response.ifEmpty { "failed to get latest launcher version: $e" }, LogType.Error)
                }

                // If current version less than latest version, trigger update
                if (latestLauncherVersion > BuildConfig.LAUNCHER_VERSION) {
                    // For example, server version 12 against build 11 switches to
                    // DownloadLauncherUpdate, while equal versions leave the state alone; this
                    // repeats every period while the server stays ahead.
                    setLauncherState(LauncherState.DownloadLauncherUpdate)
                }
            }
        }
    }, delay, period)
}

fun periodicTaskGetUpdateNotes(
    period: Long = 1000 * 60 * 15,
    delay: Long = 0
) {
    Timer().scheduleAtFixedRate(object : TimerTask() {
        override fun run() {
            runBlocking {
                var response = ""
                // On any failure the notes become an empty array, so this run hands an empty list
                // to setServerUpdateNotes.
                val serverUpdateNotesArray = try {
                    // Get update notes from the server
                    response = securaApi.getUpdateNotes()
                    // An empty body parses to null and counts as no notes.
                    Gson().fromJson(response, JsonArray::class.java) ?: JsonArray()
                } catch (e: Exception) {
                    addLauncherLog(response.ifEmpty { "failed to get update notes: $e" }, LogType.Error)
                    JsonArray()
                }

                val updateNotesList = arrayListOf<UpdateNote>()

                serverUpdateNotesArray.forEach { jsonObject ->
                    val notes = arrayListOf<String>()

                    // Each entry must be an object; a missing or null field takes its fallback.
                    val serverNotes = jsonObject.asJsonObject.get("notes")?.takeUnless { it.isJsonNull }?.asJsonArray ?: JsonArray()
                    serverNotes.forEach { serverNote
                        ->  notes.add(serverNote.asString)
                    }

                    val title = jsonObject.asJsonObject.get("title")?.takeUnless { it.isJsonNull }?.asString ?: ""
                    val subtitle = jsonObject.asJsonObject.get("subtitle")?.takeUnless { it.isJsonNull }?.asString ?: ""
                    // Only the part before the first T is kept, so a timestamp shaped
                    // YYYY-MM-DDThh:mm:ss becomes YYYY-MM-DD before it is passed to
                    // getDateFromString; a missing date uses the fixed fallback.
                    val createdDate = (jsonObject.asJsonObject.get("createdDate")?.takeUnless { it.isJsonNull }?.asString ?: "2025-01-01")
                        .split("T")[0]

                    updateNotesList
                        .add(
                            UpdateNote(
                                title = title,
                                subtitle = subtitle,
                                date = getDateFromString(createdDate),
                                updates = notes
                            )
                        )
                }

                setServerUpdateNotes(updateNotesList)
            }
        }
    }, delay, period)
}

fun periodicTaskGetServerStatus() {
    // The first run is immediate, then every 60000 ms; the three checks run in sequence on the
    // timer thread, so a slow one delays the others.
    Timer().scheduleAtFixedRate(object : TimerTask() {
        override fun run() {
            getGameServerStatus()
            getLoginServerStatus()
            getServerPopulation()
        }
    }, 0, 1000L * 60)
}
