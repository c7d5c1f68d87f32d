/*
 * Tests of the editors that change text files in the game directory: login and debug entries in
 * the sections of user.cfg, the 4K UI line in live.cfg, the data properties file, and byte-size
 * formatting. Most tests write a file, call one function and compare the whole list of lines, so
 * line order, blank lines and commented-out forms are all part of the expected format. A missing
 * file must only produce a log message and must never create that file.
 */
package utils

import ftp.toReadableBytes
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import props.DATA_FILE
import props.DATA_PASSWORD
import props.DATA_USERNAME
import props.getDataProperties
import props.updateDataProperties
import support.TestServers
import support.logged

class SettingsFilesTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun newHome() = TestServers.startWithNewHome()
    }

    /**
     * A getter, so the directory is resolved again on every use.
     */
    private val gameDir get() = File(createGameDirectory())
    private val userCfg get() = File(gameDir, "user.cfg")

    @Test
    fun `login credentials replace their lines, comment out empty ones and add a missing section`() {
        userCfg.writeText("[ClientGame]\nloginClientID=\"old\"")
        // Keys that are missing go right after the section header and an existing key is replaced
        // where it stands, which is why loginClientID ends up last; the empty password is written
        // commented out.
        applyUserLoginCredentials("tester", "", true)
        assertEquals(
            listOf("[ClientGame]", "#loginClientPassword=\"\"", "autoConnectToLoginServer=true", "loginClientID=\"tester\""),
            userCfg.readLines()
        )

        userCfg.writeText("[SharedFile]")
        // A missing [ClientGame] section is appended after a blank line, and the empty username
        // and the false auto-connect entry are both commented out.
        applyUserLoginCredentials("", "pw", false)
        assertEquals(
            listOf("[SharedFile]", "", "[ClientGame]", "loginClientPassword=\"pw\"", "#loginClientID=\"\"", "#autoConnectToLoginServer=false"),
            userCfg.readLines()
        )
    }

    @Test
    fun `debug settings go into their sections of user cfg`() {
        userCfg.writeText("[ClientGame]\n#debugStringIds=false")
        // The commented debugStringIds line is replaced in place, and [ClientUserInterface] gets
        // the other two flags as 0 or 1: showDebugExamine false gives debugExamine=0, and
        // showObjectIds true gives drawNetworkIds=1.
        applyDebugSettings(debugStrings = true, showObjectIds = true, showDebugExamine = false)
        assertEquals(
            listOf("[ClientGame]", "debugStringIds=true", "", "[ClientUserInterface]", "debugExamine=0", "drawNetworkIds=1"),
            userCfg.readLines()
        )
    }

    @Test
    fun `the 4K UI toggle comments and uncomments its live cfg line`() {
        val liveCfg = File(gameDir, "live.cfg")
        liveCfg.writeText("searchTree_00_1=galaxies_patch_4k_ui_00.tre\nsearchTree_00_2=patch_00.tre")
        // Only the 4K UI line is commented out or restored; the other searchTree line stays as it
        // was.
        toggle4kUI(false)
        assertEquals(listOf("#searchTree_00_1=galaxies_patch_4k_ui_00.tre", "searchTree_00_2=patch_00.tre"), liveCfg.readLines())
        toggle4kUI(true)
        assertEquals(listOf("searchTree_00_1=galaxies_patch_4k_ui_00.tre", "searchTree_00_2=patch_00.tre"), liveCfg.readLines())
    }

    @Test
    fun `missing cfg files are only logged`() {
        // Both files are removed, so each of the three calls hits its missing-file path.
        File(gameDir, "live.cfg").delete()
        userCfg.delete()
        toggle4kUI(true)
        applyUserLoginCredentials("tester", "pw", true)
        applyDebugSettings(debugStrings = true, showObjectIds = false, showDebugExamine = false)
        assertTrue(logged("Could not find or read live.cfg"))
        assertTrue(logged("user.cfg not found. Cannot apply login credentials."))
        assertTrue(logged("user.cfg not found. Cannot apply debug settings."))
        assertFalse(userCfg.exists())
    }

    @Test
    fun `data properties round-trip and the password never reaches the log`() {
        updateDataProperties(gameDir.path, DATA_USERNAME, "tester")
        updateDataProperties(gameDir.path, DATA_PASSWORD, "s3cret")
        assertEquals("tester", getDataProperties(gameDir.path, DATA_USERNAME))
        assertEquals("s3cret", getDataProperties(gameDir.path, DATA_PASSWORD))
        // An unset key reads as an empty string, not null.
        assertEquals("", getDataProperties(gameDir.path, "notSet"))
        assertFalse(launcherLogs.value.any { it.first.contains("s3cret") })
        // The check covers comment lines of the properties file as well as the log, so the
        // password appears in neither.
        assertFalse(File(gameDir, DATA_FILE).readLines().any { it.startsWith("#") && it.contains("s3cret") })
    }

    @Test
    fun `readable bytes take their unit from the file size`() {
        // The second argument picks the unit by powers of 1000: 2,500 gives KB, so 2,500 / 1000 =
        // 2.50, and a size of 5,000,000 gives MB, so 250,000 shows as 0.25 MB.
        assertEquals("500.00 B", 500L.toReadableBytes(500))
        assertEquals("2.50 KB", 2_500L.toReadableBytes(2_500))
        assertEquals("0.25 MB", 250_000L.toReadableBytes(5_000_000))
        assertEquals("2.50 GB", 2_500_000_000L.toReadableBytes(2_500_000_000))
    }
}
