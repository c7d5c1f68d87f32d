/*
 * Compose UI tests run with runComposeUiTest, and each class gets a fresh user.home from
 * TestServers before its first test. They render either the whole window or one section, act
 * through clicks, and then check both the semantics tree and the files the launcher writes into
 * the game directory. The Play Game test traces the gate between the Settings and Play buttons
 * through the DATA_HAS_LAUNCHED_SETUP property and the generated .bat files.
 */
package ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import models.LauncherState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.veltelin.swglauncher.LauncherWindowContent
import props.DATA_HAS_LAUNCHED_SETUP
import props.getDataProperties
import support.TestServers
import support.logged
import utils.addLauncherLog
import utils.createGameDirectory
import utils.launcherLogs
import utils.setLauncherState

@OptIn(ExperimentalTestApi::class)
class LauncherWindowTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun newHome() = TestServers.startWithNewHome()
    }

    @Test
    fun `the window shows the three columns over the background`() = runComposeUiTest {
        setContent { LauncherWindowContent() }
        // assertExists checks the semantics tree only, not that each header is visible on screen.
        listOf(
            "Game Options", "Update Progress", "Launcher Logs", "Update Notes", "Custom Server Inputs",
            "Server & Launcher Details", "Login Credentials", "Discord"
        ).forEach { onNodeWithText(it).assertExists() }
    }

    @Test
    fun `play game is refused until settings has run once`() = runComposeUiTest {
        val gameDir = createGameDirectory()
        // Forcing GameReadyToPlay enables Play Game without downloading any files.
        setLauncherState(LauncherState.GameReadyToPlay)
        // Clearing the log means logged below sees only this test's messages.
        launcherLogs.value = listOf()
        setContent { GameOptionsSection() }

        onNodeWithText("Play Game").performClick()
        waitForIdle()
        assertTrue(logged("must launch \"settings\" at least once before playing game"))
        // The missing client .bat shows that the refusal happened before any launch was prepared.
        assertFalse(File(gameDir, "run_swgclient.bat").exists())

        onNodeWithText("Settings").performClick()
        waitForIdle()
        // Settings both records the flag and writes the setup .bat, and the flag is what unlocks
        // Play Game.
        assertEquals("true", getDataProperties(gameDir, DATA_HAS_LAUNCHED_SETUP))
        assertTrue(File(gameDir, "run_swgsetupclient.bat").readText().contains("start SwgClientSetup_r.exe"))

        onNodeWithText("Play Game").performClick()
        waitForIdle()
        assertTrue(File(gameDir, "run_swgclient.bat").readText().contains("start SwgClient_r.exe"))
        // the .bat path is one argument, though the home folder's name holds a space
        assertFalse(logged("Cannot run program \"${gameDir.substringBefore(' ')}\""))
    }

    @Test
    fun `the log scrolls to its newest line`() = runComposeUiTest {
        launcherLogs.value = listOf()
        setContent { LogDisplaySection() }
        repeat(80) {
            addLauncherLog("log line $it")
            waitForIdle()
        }
        onNodeWithText("log line 79").assertIsDisplayed()
        onNodeWithText("log line 0").assertDoesNotExist()
    }
}
