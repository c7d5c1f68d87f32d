/*
 * Tests of the launcher's server data functions against the loopback HTTP server and a local
 * socket. They cover the launcher version check, the self-update download, the merging of update
 * notes, the server status and population, and the background rotation. Each test sets httpRoutes
 * before calling a function. Several functions answer on timer threads, so their results are
 * polled with await, and where the expected result is no change, the wait is only allowed to time
 * out.
 */
package utils

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Paths
import models.LauncherState
import models.ServerStatus
import models.UpdateNote
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import support.TestServers
import support.TestServers.httpRoutes
import support.await
import support.logged

class ServerDataTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun startServers() = TestServers.startWithNewHome()
    }

    /**
     * Sets a known state, clears the log and serves the given version body before running the
     * check.
     */
    private fun checkLauncherVersion(body: String): LauncherState {
        setLauncherState(LauncherState.GameReadyToPlay)
        launcherLogs.value = listOf()
        httpRoutes["/api/public/launcher-versions/latest"] = 200 to body
        periodicTaskCheckLauncherNeedsUpdating()
        // the check leaves no trace when nothing is newer: give its timer thread time to answer
        runCatching { await(1_000) { getLauncherState() != LauncherState.GameReadyToPlay } }
        return getLauncherState()
    }

    @Test
    fun `only a latest launcher version above 9 offers the launcher update`() {
        // Version 9 is not newer, and a body that is not JSON leaves the state unchanged while its
        // text is logged.
        assertEquals(LauncherState.GameReadyToPlay, checkLauncherVersion("{\"version\": 9}"))
        assertEquals(LauncherState.GameReadyToPlay, checkLauncherVersion("not json"))
        assertTrue(logged("not json"))
        assertEquals(LauncherState.DownloadLauncherUpdate, checkLauncherVersion("{\"version\": 10}"))
    }

    @Test
    fun `the launcher update is downloaded with its update script, and a failed download is logged`() {
        // The working directory, which is where the new executable and the update script are
        // expected.
        val workDir = Paths.get("").toAbsolutePath().toFile()
        httpRoutes["/assets/launcher/secura_swgnge_launcher.exe"] = 200 to "new launcher"
        downloadLauncherUpdate()
        await { getLauncherState() == LauncherState.PerformLauncherUpdate }
        assertEquals("new launcher", File(workDir, "new_secura_swgnge_launcher.exe").readText())
        assertTrue(File(workDir, "update_swg_launcher.bat").readText().contains("WINDOWTITLE eq SWG Secura Launcher"))

        // With the route gone the server answers 404, and the state falls back to
        // DownloadLauncherUpdate.
        httpRoutes.remove("/assets/launcher/secura_swgnge_launcher.exe")
        downloadLauncherUpdate()
        await { getLauncherState() == LauncherState.DownloadLauncherUpdate }
        assertTrue(logged("download failed, no new launcher file found"))
    }

    @Test
    fun `update notes from the api join the built-in ones newest first, and a failing api leaves the built-in ones`() {
        httpRoutes["/api/public/update-notes"] =
            200 to File(TestServers.projectDir, "stubs/http/api/public/update-notes").readText()
        periodicTaskGetUpdateNotes()
        // the notes are rebuilt in place on the timer thread, so a read may meet them mid-change
        await { runCatching { updateNotes.value.first().title == "Stand-in Server Patch 2" }.getOrDefault(false) }

        // A copy, so the checks below do not read the list while it is being rebuilt.
        val notes = updateNotes.value.toList()
        assertEquals("Stand-in Server Patch 2", notes.first().title)
        assertEquals(getDateFromString("2025-03-14"), notes.first().date)
        assertEquals(listOf("Second note served by the stand-in API", "Nested client archive added"), notes.first().updates)
        assertTrue(notes.any { it.title == "Stand-in Server Patch 1" && it.date == getDateFromString("2024-06-01") })
        // Equal to its own sort by date descending, so the merged list is newest first.
        assertEquals(notes.sortedByDescending { it.date }, notes)

        httpRoutes["/api/public/update-notes"] = 500 to "server error"
        val builtIn = notes.filterNot { it.title.startsWith("Stand-in") }
        periodicTaskGetUpdateNotes()
        await { runCatching { updateNotes.value.toList() == builtIn }.getOrDefault(false) }

        // The note has only a title and a null subtitle, so the expected value shows the
        // fallbacks: an empty second field, the date 2025-01-01 and no updates.
        httpRoutes["/api/public/update-notes"] = 200 to "[{\"title\": \"Stand-in bare\", \"subtitle\": null}]"
        periodicTaskGetUpdateNotes()
        // the missing fields take their fallbacks; read whole inside the await, as the list is rebuilt in place
        val bare = UpdateNote("Stand-in bare", "", getDateFromString("2025-01-01"), emptyList())
        await { runCatching { bare in updateNotes.value.toList() }.getOrDefault(false) }

        // An empty body is handled like the failed request and leaves the built-in notes.
        httpRoutes["/api/public/update-notes"] = 200 to ""
        periodicTaskGetUpdateNotes()
        await { runCatching { updateNotes.value.toList() == builtIn }.getOrDefault(false) }
    }

    @Test
    fun `server status follows its socket and the population is the larger count`() {
        // Status is Online only while something listens on port 44452, and Offline once the socket
        // is closed.
        ServerSocket(44452, 1, InetAddress.getLoopbackAddress()).use {
            getGameServerStatus()
            assertEquals(ServerStatus.Online, gameServerStatus.value)
        }
        getGameServerStatus()
        assertEquals(ServerStatus.Offline, gameServerStatus.value)

        httpRoutes["/status.txt"] = 200 to "{\"totalPlayerCount\": 17}"
        httpRoutes["/api/public/online-players"] = 200 to "42"
        // Status 17 against online-players 42 gives 42, and status 50 against 42 gives 50, so the
        // larger count wins.
        getServerPopulation()
        assertEquals(42, serverPopulation.value)

        httpRoutes["/status.txt"] = 200 to "{\"totalPlayerCount\": 50}"
        getServerPopulation()
        assertEquals(50, serverPopulation.value)

        // an unreachable status server must not end the status timer that calls this
        httpRoutes["/status.txt"] = 0 to ""
        // With the status request dropped, the online-players count of 42 is used rather than the
        // earlier 50.
        getServerPopulation()
        assertEquals(42, serverPopulation.value)
    }

    @Test
    fun `the background changes to one of the bundled images`() {
        // Resetting to an empty string means the await can pass only after a real change.
        launcherBackgroundImage.value = ""
        periodicChangeLauncherBackground()
        await { launcherBackgroundImage.value in launcherBackgroundImages }
    }
}
