/*
 * Builds the launcher's left column as a stack of rounded sections: a logo, a row of action
 * buttons, download progress bars and a scrolling log. The label, enabled flag and click action of
 * the main button are each chosen from the shared launcherState value, so getGameButtonState and
 * handleGameButtonClick must be kept in step when a state is added. The progress bars and log read
 * the current .value of objects held in utils, which other code fills in. Playing is only allowed
 * after a data property is set, and the Settings button writes that property before it opens the
 * settings.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource

import java.net.URI

import models.LauncherState
import models.LogType

import props.DATA_HAS_LAUNCHED_SETUP
import props.getDataProperties
import props.getProperties
import props.updateDataProperties

import utils.addLauncherLog
import utils.checkForUpdates
import utils.cleanupGame
import utils.createGameDirectory
import utils.downloadGame
import utils.downloadLauncherUpdate
import utils.fileDownloadMessage
import utils.fileDownloadProgress
import utils.fullDownloadMessage
import utils.fullDownloadProgress
import utils.gameSettings
import utils.launcherLogs
import utils.launcherState
import utils.openWebpage
import utils.performLauncherUpdate
import utils.playGame
import utils.updateGame

/**
 * The sections are emitted with no layout container of their own, so how they stack and space out
 * depends on the parent that calls this composable.
 */
@Composable
fun LeftLauncherPanel() {

    // launcher logo
    LogoSection()

    // game button and subsequent buttons for extra options
    GameOptionsSection()

    SectionSpacer()

    // game update progress section
    UpdateProgressSection()

    SectionSpacer()

    // launcher logs display area
    LogDisplaySection()
}

@Composable
fun LogoSection() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image is loaded by resource path and drawn at a fixed 75dp, so a larger source image
        // is scaled down to that size.
        Image(
            painter = painterResource(resourcePath = "swg_secura_logo_cropped_circle.png"),
            contentDescription = "SWG Secura Logo",
            modifier = Modifier.size(75.dp)
        )
    }
}

@Composable
fun GameOptionsSection() {

    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(sectionBackgroundColor)
            .padding(16.dp)
    ) {

        SectionHeader(title = "Game Options")

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
        ) {

            // This is recomputed on each composition from the current state. For example,
            // DownloadInProgress yields "Downloading" with enabled false, so the button shows
            // progress but cannot be pressed.
            val gameButtonState = getGameButtonState(launcherState.value)

            // onClick reads launcherState.value when the click happens, not the value used for the
            // label, so the action follows the state at that moment.
            StyledButton(
                text = gameButtonState.text,
                onClick = { handleGameButtonClick(launcherState.value) },
                enabled = gameButtonState.enabled
            )

            // The client check is offered only once the game is ready, not while files are still
            // being downloaded or checked.
            if (launcherState.value == LauncherState.GameReadyToPlay) {
                StyledButton(
                    text = "Check Client",
                    onClick = { checkForUpdates() },
                )
            }

            StyledButton(
                text = "Clean Up",
                onClick = { cleanupGame() },
            )

            StyledButton(
                text = "Settings",
                onClick = {
                    // record that setup has been launched, then open the game settings
                    if (updateDataProperties(
                            gameDir = createGameDirectory(),
                            property = DATA_HAS_LAUNCHED_SETUP,
                            value = "true"
                        )
                    ) {
                        gameSettings()
                    }
                },
            )

            // Each link button builds a URI from a properties value looked up by key when the
            // button is clicked.
            StyledButton(
                text = "Website",
                onClick = { openWebpage(URI(getProperties("webURL"))) },
            )

            StyledButton(
                text = "Resources",
                onClick = { openWebpage(URI(getProperties("resourcesURL"))) },
            )

            StyledButton(
                text = "Accounts",
                onClick = { openWebpage(URI(getProperties("accountURL"))) },
            )
        }
    }
}

@Composable
fun UpdateProgressSection() {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(sectionBackgroundColor)
            .padding(16.dp)
    ) {

        SectionHeader(title = "Update Progress")

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // remember keeps the wrapped object across recompositions. Reading .value on it below
            // gets whatever the shared utils object holds at that time.
            val currentFileDownloadProgress by remember { mutableStateOf(fileDownloadProgress) }
            val currentFileDownloadMessage by remember { mutableStateOf(fileDownloadMessage) }

            val currentFullDownloadProgress by remember { mutableStateOf(fullDownloadProgress) }
            val currentFullDownloadMessage by remember { mutableStateOf(fullDownloadMessage) }

            // show a spinner instead of a 0% progress bar
            if (launcherState.value == LauncherState.CheckingGameFileStatus) {
                CircularProgressIndicator(
                    modifier = Modifier.width(64.dp).padding(8.dp), color = primaryAccent,
                    backgroundColor = Color.White.copy(alpha = 0.3f)
                )
            } else {
                // individual file download progress
                LinearProgressIndicator(
                    progress = currentFileDownloadProgress.value, modifier = Modifier.fillMaxWidth().padding(8.dp),
                    color = primaryAccent, backgroundColor = Color.White.copy(alpha = 0.3f)
                )

                // sub text for current file being downloaded
                FileDownloadSubText(text = currentFileDownloadMessage.value)

                // overall file download progress
                LinearProgressIndicator(
                    progress = currentFullDownloadProgress.value, modifier = Modifier.fillMaxWidth().padding(8.dp),
                    color = primaryAccent, backgroundColor = Color.White.copy(alpha = 0.3f)
                )

                // sub text for overall progress i.e: (currentFile: 400, filesTotal: 2,537)
                FileDownloadSubText(text = currentFullDownloadMessage.value)
            }
        }
    }
}

@Composable
fun LogDisplaySection() {
    Column(
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(sectionBackgroundColor)
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
    ) {

        SectionHeader(title = "Launcher Logs")

        // list state used for scrolling behavior
        val listState = rememberLazyListState()

        //scroll to the latest item when logs change
        LaunchedEffect(launcherLogs.value.size) {
            // The guard is needed because lastIndex of an empty list is -1, which is not a valid
            // scroll target.
            if (launcherLogs.value.isNotEmpty()) {
                listState.animateScrollToItem(launcherLogs.value.lastIndex)
            }
        }

        // read once per composition, so logs added from other threads mid-layout don't change the item count
        val logs = launcherLogs.value
        LazyColumn(modifier = Modifier.fillMaxSize().padding(vertical = 8.dp), state = listState) {
            // The index is ignored; items are rendered in list order, so the newest log appears at
            // the bottom, where the effect above scrolls.
            itemsIndexed(logs) { _, log ->
                LogText(log = log)
            }
        }
    }
}

/**
 * The when has no else branch, so it compiles only while it covers every LauncherState case. A new
 * state needs a label and an enabled flag here, and an action in handleGameButtonClick.
 */
private fun getGameButtonState(launcherState: LauncherState): GameButtonState {
    return when (launcherState) {
        LauncherState.CheckingGameFileStatus -> GameButtonState("Checking Files", false)
        LauncherState.DownloadGameFiles -> GameButtonState("Download Game", true)
        LauncherState.UpdateGameFiles -> GameButtonState("Update Game", true)
        LauncherState.DownloadLauncherUpdate -> GameButtonState("Update Launcher", true)
        LauncherState.PerformLauncherUpdate -> GameButtonState("Perform Launcher Update", true)
        LauncherState.DownloadInProgress -> GameButtonState("Downloading", false)
        LauncherState.GameReadyToPlay -> GameButtonState("Play Game", true)
    }
}

private fun handleGameButtonClick(launcherState: LauncherState) {
    // States whose buttons are disabled still get a branch here. Each of them only logs a warning
    // and starts no work.
    when (launcherState) {
        LauncherState.CheckingGameFileStatus -> addLauncherLog("checking game files...", LogType.Warning)
        LauncherState.DownloadGameFiles -> downloadGame()
        LauncherState.UpdateGameFiles -> updateGame()
        LauncherState.DownloadLauncherUpdate -> downloadLauncherUpdate()
        LauncherState.DownloadInProgress -> addLauncherLog("game download in progress...", LogType.Warning)
        LauncherState.GameReadyToPlay -> {
            // The value is read from the data properties in the game directory on every click, so
            // a change written by the Settings button counts immediately.
            val hasLaunchedSetup = getDataProperties(createGameDirectory(), DATA_HAS_LAUNCHED_SETUP)

            // Only the exact string "true" allows play. An empty value, or any other text such as
            // "false", falls through to the error log instead.
            if (hasLaunchedSetup.isNotEmpty() && hasLaunchedSetup == "true") {
                playGame()
            } else {
                addLauncherLog("must launch \"settings\" at least once before playing game", LogType.Error)
            }
        }

        // PerformLauncherUpdate follows DownloadLauncherUpdate. The first state fetches the update
        // and this one applies it.
        LauncherState.PerformLauncherUpdate -> performLauncherUpdate()
    }
}

@Composable
fun FileDownloadSubText(text: String) {
    // This text is 10sp and aligned to the start, so long file names run left-aligned under the
    // bar that precedes it.
    Text(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp), text = text, color = textSecondary,
        fontSize = 10.sp, textAlign = TextAlign.Start
    )
}

@Composable
fun LogText(log: Pair<String, LogType>) {
    // Every LogType gets a colour here. For example, Warning uses the primary accent and Error
    // uses plain red, so warnings and errors stand out from Normal text.
    val textColor = when (log.second) {
        LogType.Normal -> textPrimary
        LogType.Warning -> primaryAccent
        LogType.Error -> Color.Red
        LogType.Accent -> secondaryAccent
    }

    // A monospace font at 12sp keeps columns in log lines aligned from one entry to the next.
    Text(
        text = log.first, color = textColor, fontSize = 12.sp, fontFamily = FontFamily.Monospace
    )
}
