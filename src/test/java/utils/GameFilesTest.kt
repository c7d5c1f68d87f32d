/*
 * Integration tests of the game file sync against the tree the loopback FTP server serves from
 * stubs/ftp/swg_secura_client. Each test starts with an empty game directory and a cleared log.
 * The launcher functions return before their work ends, so checkFiles and downloadAll wait until
 * the launcher state shows the outcome. The tests cover how the state is chosen from local files,
 * full and repeated downloads, a refused transfer, a targeted update, the cleanup, a custom FTP
 * endpoint, and a remote name that tries to leave the directory.
 */
package utils

import java.io.File
import java.net.ServerSocket
import models.LauncherState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import props.DATA_CUSTOM_LOCAL_FTP_IP
import props.DATA_CUSTOM_LOCAL_FTP_PORT
import props.DATA_FILE
import props.DATA_HAS_LAUNCHED_SETUP
import props.DATA_USERNAME
import props.getDataProperties
import props.updateDataProperties
import support.TestServers
import support.await
import support.logged

class GameFilesTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun startServers() = TestServers.startWithNewHome()
    }

    /**
     * A getter, so the path is resolved again on every use.
     */
    private val gameDir get() = File(getGameDirectory())
    private val remoteDir = File(TestServers.projectDir, "stubs/ftp/swg_secura_client")

    @BeforeEach
    fun emptyGameDirectory() {
        // Deleting and then recreating leaves the directory present but empty, so each test starts
        // from the same state.
        gameDir.deleteRecursively()
        gameDir.mkdirs()
        launcherLogs.value = listOf()
    }

    private fun checkFiles(): LauncherState {
        // The state is set first so the await has something to move away from; a state left over
        // from an earlier test would otherwise end the wait before the check had run.
        setLauncherState(LauncherState.CheckingGameFileStatus)
        checkForUpdates()
        await { getLauncherState() != LauncherState.CheckingGameFileStatus }
        return getLauncherState()
    }

    private fun downloadAll() {
        // A check runs first, then the download, and the helper waits until the state reaches
        // GameReadyToPlay.
        checkFiles()
        downloadGame()
        await { getLauncherState() == LauncherState.GameReadyToPlay }
    }

    @Test
    fun `file check offers download, update or play by what the game directory holds`() {
        assertEquals(LauncherState.DownloadGameFiles, checkFiles())

        downloadAll()
        // Deleting options.cfg still gives GameReadyToPlay, so the check does not count that file.
        File(gameDir, "options.cfg").delete()
        assertEquals(LauncherState.GameReadyToPlay, checkFiles())

        // Changing the file's content makes the check mark it outdated, and missingFiles records
        // it as a file name paired with its remote folder, in the folder's exact form
        // "//swg_secura_client/sku0".
        File(gameDir, "sku0/data_sku0_00.tre").writeText("stale")
        assertEquals(LauncherState.UpdateGameFiles, checkFiles())
        assertEquals(setOf("data_sku0_00.tre" to "//swg_secura_client/sku0"), missingFiles)
    }

    @Test
    fun `download game fetches the whole tree, nested folder too, and skips up-to-date files`() {
        downloadAll()

        // Every remote file is compared with the file at the same relative path, which includes
        // files in the nested folder; the file name is the failure message.
        remoteDir.walk().filter { it.isFile }.forEach {
            assertEquals(it.readText(), File(gameDir, it.relativeTo(remoteDir).path).readText(), it.name)
        }
        assertEquals(1f, fileDownloadProgress.value)
        assertEquals(1f, fullDownloadProgress.value)

        // A second full download finds identical files and logs them as up to date instead of
        // fetching them again.
        downloadAll()
        assertTrue(logged("file is up to date: \"data_sku0_00.tre\""))
    }

    @Test
    fun `a refused download keeps the local copy`() {
        downloadAll()
        val file = File(gameDir, "sku0/data_sku0_00.tre")
        val good = file.readText()
        // Dating the local copy to the epoch makes the next run try to fetch it again, and the
        // server refuses that transfer.
        file.setLastModified(0)
        TestServers.refusedDownloads += file.name
        try {
            downloadAll()
        } finally {
            // Cleared in finally so a failure here cannot leave the file blocked for later tests.
            TestServers.refusedDownloads.clear()
        }
        assertTrue(logged("failed to download file: \"data_sku0_00.tre\""))
        assertEquals(good, file.readText())
        // No leftover .part file shows that the failed partial download was removed and the good
        // copy kept.
        assertFalse(File(file.path + ".part").exists())
    }

    @Test
    fun `update game fetches only the missing file, resets setup and reapplies the saved settings`() {
        downloadAll()
        // Setting these first makes the update's reset of the setup flag and its rewrite of
        // user.cfg visible.
        updateDataProperties(gameDir.path, DATA_HAS_LAUNCHED_SETUP, "true")
        updateDataProperties(gameDir.path, DATA_USERNAME, "tester")
        File(gameDir, "SwgClient_r.exe").delete()
        assertEquals(LauncherState.UpdateGameFiles, checkFiles())

        launcherLogs.value = listOf()
        updateGame()
        await { getLauncherState() == LauncherState.GameReadyToPlay }

        assertTrue(File(gameDir, "SwgClient_r.exe").isFile)
        // Only one download line appears, so the update fetched the single deleted file and
        // nothing else.
        assertEquals(
            listOf("downloading missing file: \"SwgClient_r.exe\""),
            launcherLogs.value.map { it.first }.filter { it.startsWith("downloading") }
        )
        assertEquals("false", getDataProperties(gameDir.path, DATA_HAS_LAUNCHED_SETUP))
        assertTrue(File(gameDir, "user.cfg").readLines().contains("loginClientID=\"tester\""))
    }

    @Test
    fun `clean up deletes local files the server lacks and keeps protected ones`() {
        downloadAll()
        val unused = File(gameDir, "sku0/old_patch.tre").apply { writeText("old") }
        val kept = listOf("custom.cfg", "screenshot0001.jpg", DATA_FILE, "patch_00.tre").map { File(gameDir, it) }
        // Files that already exist keep their downloaded content; only the absent ones are
        // created.
        kept.forEach { if (!it.exists()) it.writeText("keep") }

        cleanupGame()
        // The cleanup runs in the background, and its success message is the signal that it has
        // finished.
        await { logged("file cleanup successfully completed") }

        assertFalse(unused.exists())
        kept.forEach { assertTrue(it.exists(), it.name) }
    }

    @Test
    fun `custom local ftp ip and port take the connection to their server`() {
        // The socket closes at once, so a connection to that port is expected to be refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        updateDataProperties(gameDir.path, DATA_CUSTOM_LOCAL_FTP_IP, "127.0.0.1")
        updateDataProperties(gameDir.path, DATA_CUSTOM_LOCAL_FTP_PORT, "$closedPort")
        try {
            checkFiles()
            assertTrue(logged("FTP connection failed"))
        } finally {
            // the client keeps the custom server until it is given another one
            updateDataProperties(gameDir.path, DATA_CUSTOM_LOCAL_FTP_PORT, "${TestServers.FTP_PORT}")
            // Opening once with the restored port moves the client back to the test server before
            // other tests use it.
            ftpClient.open()
            ftpClient.close()
        }
    }

    @Test
    fun `a remote name that would land outside the game directory is skipped`() {
        ftpClient.open()
        // The name climbs out of the game directory with "../", so the file check below looks in
        // the parent folder.
        ftpClient.downloadMissingFile("../escaped.tre" to "/swg_secura_client")
        ftpClient.close()

        assertTrue(logged("Skipping remote file with invalid path"))
        assertFalse(File(gameDir.parentFile, "escaped.tre").exists())
    }
}
