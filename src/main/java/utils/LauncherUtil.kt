/*
 * Drives the game files through their lifecycle and holds the Compose state that the UI observes.
 * A background thread lists the remote FTP files, and getLocalFiles walks the game directory.
 * checkGameStatus compares the two lists by name, date and size to choose the next LauncherState
 * and to fill missingFiles, which updateGame later downloads. The download, update, cleanup and
 * launcher-update tasks each run on their own thread, open and close the one shared ftpClient, and
 * report through the progress, message and log states. Launching writes small batch files, and
 * after an update the saved launcher settings are written back into live.cfg and user.cfg.
 */
package utils

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.google.gson.Gson
import com.google.gson.JsonObject

import ftp.FtpClient

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess

import java.awt.Desktop
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.util.Date

import kotlinx.coroutines.runBlocking

import ktor.securaApi

import models.LauncherState
import models.LogType
import models.ServerStatus
import models.UpdateNote

import props.DATA_4K_UI_ENABLED
import props.DATA_AUTO_LOGIN
import props.DATA_DEBUG_STRINGS_ENABLED
import props.DATA_FILE
import props.DATA_HAS_LAUNCHED_SETUP
import props.DATA_PASSWORD
import props.DATA_SHOW_DEBUG_EXAMINE_ENABLED
import props.DATA_SHOW_OBJECT_IDS_ENABLED
import props.DATA_USERNAME
import props.getDataProperties
import props.getProperties
import props.updateDataProperties

/**
 * The state starts at CheckingGameFileStatus and stays there until the background check in
 * getRemoteFiles reaches checkGameStatus, which moves it on.
 */
var launcherState = mutableStateOf(LauncherState.CheckingGameFileStatus)
/**
 * Holds (message, type) pairs in the order they were added. Only addLauncherLog replaces this
 * list, and it always assigns a new list instance.
 */
val launcherLogs = mutableStateOf<List<Pair<String, LogType>>>(mutableListOf())
/**
 * The per-file progress is set to 0f when a task starts and 1f when it finishes. Values in between
 * come from outside this code.
 */
var fileDownloadProgress = mutableStateOf(0f)
var fileDownloadMessage = mutableStateOf("")
/**
 * The overall progress follows the same rule: 0f at the start of a task, 1f at its end.
 */
var fullDownloadProgress = mutableStateOf(0f)
var fullDownloadMessage = mutableStateOf("")
val updateNotes = mutableStateOf<MutableList<UpdateNote>>(mutableListOf())
/**
 * Holds (name, second field of the matching remote entry) pairs. This is a plain set, not Compose
 * state, so the UI is not notified when it changes. checkGameStatus clears and refills it, and
 * updateGame reads it on another thread.
 */
var missingFiles = mutableSetOf<Pair<String, String>>()
/**
 * Starts as Offline and changes only when getGameServerStatus runs.
 */
var gameServerStatus = mutableStateOf(ServerStatus.Offline)
var loginServerStatus = mutableStateOf(ServerStatus.Offline)
/**
 * Stays 0 until getServerPopulation succeeds. The same function resets it to 0 when the status
 * response cannot be parsed.
 */
var serverPopulation = mutableStateOf(0)
val launcherBackgroundImages = listOf(
    "swg_background_1.png",
    "swg_background_2.png",
    "swg_background_3.png",
    "swg_background_4.png",
    "swg_background_5.png"
)
/**
 * A background is picked once at random from the five names above. After that, only other code can
 * change it.
 */
var launcherBackgroundImage = mutableStateOf(launcherBackgroundImages.random())
/**
 * A single client is shared by every background task. Each task calls open() before its FTP work
 * and close() after it.
 */
val ftpClient = FtpClient()

fun setFileDownloadMessage(message: String) {
    fileDownloadMessage.value = message
}

fun setFullDownloadMessage(message: String) {
    fullDownloadMessage.value = message
}

fun setFileDownloadProgress(progress: Float) {
    fileDownloadProgress.value = progress
}

fun setFullDownloadProgress(progress: Float) {
    fullDownloadProgress.value = progress
}

fun setLauncherState(state: LauncherState) {
    launcherState.value = state
}

fun getLauncherState(): LauncherState {
    return launcherState.value
}

@Synchronized
fun addLauncherLog(message: String, logType: LogType = LogType.Normal) {
    //create a copy of the list and append a log, then assign to launcherLogs
    val tempList = mutableListOf<Pair<String, LogType>>()
    tempList.addAll(launcherLogs.value)
    tempList.add(Pair(message, logType))
    launcherLogs.value = tempList
}

/**
 * checkForUpdates returns at once because getRemoteFiles does its work on a new thread. The FTP
 * listing therefore does not hold up the calls that follow.
 */
fun applicationInitialization() {
    checkForUpdates()
    periodicTaskCheckLauncherNeedsUpdating()
    periodicTaskGetUpdateNotes()
    periodicTaskGetServerStatus()
    periodicChangeLauncherBackground()
}

/**
 * The empty list is filled in place by the FTP listing. It is then passed to checkGameStatus as
 * the remoteFiles argument.
 */
fun checkForUpdates() {
    getRemoteFiles(mutableListOf())
}

/**
 * Returns the directory path if it already exists or was just created, and "" if creation failed.
 * A failed setWritable is only logged as a warning and the path is still returned. Callers pass
 * the result on as the download target and as the data-properties location.
 */
fun createGameDirectory(): String {
    val gameDir = File(getGameDirectory())
    if (gameDir.exists()) {
        return gameDir.path
    } else {
        addLauncherLog("Directory \"${gameDir.path}\" does not exist, creating it...")
        try {
            val result = gameDir.mkdirs()
            if (result) {
                addLauncherLog("Directory \"${gameDir.path}\" created successfully")
                if (gameDir.setWritable(true)) {
                    addLauncherLog("Current game directory is accessible")
                } else {
                    addLauncherLog("Current game directory is read-only", LogType.Warning)
                }
                return gameDir.path
            } else {
                addLauncherLog("Failed to create directory \"${gameDir.path}\"", LogType.Error)
            }
        } catch (e: SecurityException) {
            addLauncherLog(
                "Failed to create directory \"${gameDir.path}\" due to security exception: ${e.message}",
                LogType.Error
            )
            e.printStackTrace()
        }
    }

    return ""
}

/**
 * Builds the path as the home directory plus the "gameDir" property. Windows uses USERPROFILE, and
 * every other OS uses the user.home system property. For example, user.home "/home/u" with gameDir
 * "game" gives "/home/u/game".
 */
fun getGameDirectory(): String {
    val rootDir =
        when (getOperatingSystem()) {
            OperatingSystem.Windows -> System.getenv("USERPROFILE")
            OperatingSystem.Linux, OperatingSystem.Mac, OperatingSystem.Other -> System.getProperty("user.home")
        }

    // Whatever string the property lookup returns is joined under the home directory as a relative
    // part.
    val gameDir = getProperties("gameDir")

    return Paths.get(rootDir, gameDir).toString()
}

/**
 * Returns true only when a browser was asked to open the URI without throwing. It returns false if
 * there is no Desktop, if BROWSE is unsupported, or if browse threw (the trace is printed).
 */
fun openWebpage(uri: URI?): Boolean {
    val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
        try {
            desktop.browse(uri)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return false
}

/**
 * Runs on the getRemoteFiles thread. remoteFileData holds (name, date, size) for each remote file,
 * and remoteFiles holds the raw remote entries that missingFiles is built from. A
 * DownloadLauncherUpdate state set elsewhere is never overwritten here, so the launcher-update
 * prompt takes priority over every game state.
 */
fun checkGameStatus(
    remoteFileData: List<Triple<String, Date, Long>>,
    remoteFiles: MutableList<Triple<String, String, Long>>
) {
    val localFiles = mutableListOf<Triple<String, String, Long>>()
    getLocalFiles(getGameDirectory(), localFiles)
    addLauncherLog("${localFiles.size} - local files", LogType.Warning)

    // data.properties is the launcher's own file: a game directory holding only it has no game yet
    if (localFiles.all { it.first == DATA_FILE }) {
        if (getLauncherState() != LauncherState.DownloadLauncherUpdate) {
            setLauncherState(LauncherState.DownloadGameFiles)
        }
        return
    }

    // The local modification time is read from file attributes so it can be compared with the
    // remote Date. The name and size are carried over unchanged.
    val localFileData = localFiles.map { fileInfo ->
        val localFile = File(fileInfo.second)
        val attr = Files.readAttributes(localFile.toPath(), BasicFileAttributes::class.java)
        val localDate = Date(attr.lastModifiedTime().toMillis())
        Triple(fileInfo.first, localDate, fileInfo.third)
    }

    val tempMissingFiles = mutableListOf<Pair<String, Long>>()
    // Matching uses only the file name, ignoring case, and takes the first local match. For that
    // reason, same-named files in different subfolders cannot be told apart.
    for (remote in remoteFileData) {
        val local = localFileData.find { it.first.equals(remote.first, ignoreCase = true) }
        if (local == null) {
            tempMissingFiles.add(Pair(remote.first, remote.third))
        } else {
            val (_, localDate, localSize) = local
            val (_, remoteDate, remoteSize) = remote
            // A file is fetched again if it is older than the remote copy or differs in size. For
            // example, local size 1000 dated before remote size 1000 is stale. Local size 1000
            // dated after remote size 1024 is also stale.
            if (localDate.before(remoteDate) || localSize != remoteSize) {
                tempMissingFiles.add(Pair(remote.first, remote.third))
            }
        }
    }

    // Filter out client settings (local_machine_options.iff and options.cfg) from the missing files list
    val filteredMissingFiles = tempMissingFiles.filter { file ->
        !file.first.contains("local_machine_options.iff") &&
                !file.first.contains("options.cfg")
    }.toSet()

    // The set is cleared even when nothing is missing, so a later updateGame never downloads
    // entries left over from an earlier check.
    missingFiles.clear()
    if (filteredMissingFiles.isNotEmpty()) {
        for (missingFile in filteredMissingFiles) {
            addLauncherLog("missing files: ${missingFile.first} (${missingFile.second})", LogType.Warning)
            // The full remote entry is looked up again by name, ignoring case, so that
            // missingFiles keeps the remote entry's own spelling and second field for
            // downloadMissingFile.
            val remoteFile = remoteFiles.first { it.first.equals(missingFile.first, ignoreCase = true) }
            missingFiles.add(Pair(remoteFile.first, remoteFile.second))
        }
        if (getLauncherState() != LauncherState.DownloadLauncherUpdate) {
            setLauncherState(LauncherState.UpdateGameFiles)
        }
    } else {
        //don't 'ready to play' if the launcher update needs to be downloaded/installed
        if (getLauncherState() != LauncherState.DownloadLauncherUpdate) {
            setLauncherState(LauncherState.GameReadyToPlay)
            addLauncherLog("game is ready to play!", LogType.Accent)
            // Setting both bars to 1f makes an up-to-date game look the same as a finished
            // download.
            setFileDownloadProgress(1f)
            setFileDownloadMessage("")
            setFullDownloadProgress(1f)
            setFullDownloadMessage("all files are up to date")
        }
    }
}

/**
 * The caller's list is filled on a new thread. The caller gets control back before the list holds
 * anything, so only checkGameStatus, called at the end of the thread, should rely on it.
 */
fun getRemoteFiles(files: MutableList<Triple<String, String, Long>>) {
    Thread {
        ftpClient.open()
        val remoteFileData = ftpClient.getRemoteFiles("", getProperties("ftpDir"), files)
        // The number of remote files is stored on the client as the total to download. This
        // happens before close().
        ftpClient.setTotalFilesToDownload(files.size)
        ftpClient.close()

        addLauncherLog("${files.size} - remote files", LogType.Warning)

        checkGameStatus(remoteFileData, files)
    }.start()
}

/**
 * Walks the tree depth-first and appends (name, absolute path, length) for every regular file.
 * listFiles() returns null when the path is not a readable directory, and in that case nothing is
 * added.
 */
fun getLocalFiles(directory: String, files: MutableList<Triple<String, String, Long>>) {
    val directoryEntries = File(directory).listFiles()
    if (directoryEntries != null) {
        for (item in directoryEntries) {
            if (item.isFile) {
                files.add(Triple(item.name, item.absolutePath, item.length()))
            } else if (item.isDirectory) {
                getLocalFiles(item.absolutePath, files)
            }
        }
    }
}

/**
 * The state changes to DownloadInProgress synchronously, before the thread starts, so the UI
 * reacts straight away. The thread then downloads the whole FTP directory into the game directory
 * and ends in GameReadyToPlay.
 */
fun downloadGame() {
    addLauncherLog("attempting to download game files...")
    setLauncherState(LauncherState.DownloadInProgress)
    Thread {
        ftpClient.open()
        setFileDownloadProgress(0f)
        setFileDownloadMessage("")
        setFullDownloadProgress(0f)
        setFullDownloadMessage("")
        addLauncherLog("preparing to download files...")

        // This count is only logged here; the download call below does not use it.
        val totalFilesToDownload = ftpClient.getTotalFileCount()
        addLauncherLog("total files to download: $totalFilesToDownload")

        ftpClient.downloadAllFilesInDirectory(createGameDirectory(), getProperties("ftpDir"))
        setFileDownloadProgress(1f)
        setFileDownloadMessage("")
        setFullDownloadProgress(1f)
        setFullDownloadMessage("all files successfully updated")
        addLauncherLog("game download successfully completed", LogType.Accent)

        ftpClient.close()
        setLauncherState(LauncherState.GameReadyToPlay)
    }.start()
}

/**
 * Runs the batch file that downloadLauncherUpdate wrote into the working directory. It should only
 * be triggered after that step has reached PerformLauncherUpdate.
 */
fun performLauncherUpdate() {
    val currentDirectory = Paths.get("").toAbsolutePath().toString()
    addLauncherLog("performing launcher update...", LogType.Accent)
    Runtime.getRuntime().exec("update_swg_launcher.bat", null, File(currentDirectory))
}

/**
 * Downloads the new launcher executable next to the running one under a different name. It then
 * writes a batch file that later swaps the two. A failed download returns the state to
 * DownloadLauncherUpdate so the user can retry.
 */
fun downloadLauncherUpdate() {
    addLauncherLog("attempting to download launcher update...")
    setLauncherState(LauncherState.DownloadInProgress)
    Thread {
        val currentDirectory = Paths.get("").toAbsolutePath().toString()
        setFileDownloadProgress(0f)
        setFileDownloadMessage("")
        setFullDownloadProgress(0f)
        setFullDownloadMessage("")

        val url = getProperties("launcherURL")
        // The new executable gets a different name because the running one cannot be replaced
        // while it is still running. The batch script deletes the old file and renames the new one
        // only after it has ended the launcher process.
        val destination = currentDirectory + File.separator + "new_secura_swgnge_launcher.exe"

        val newLauncherFile = downloadFile(url, destination)

        if (newLauncherFile == null) {
            addLauncherLog("download failed, no new launcher file found")
            setLauncherState(LauncherState.DownloadLauncherUpdate)
        }

        newLauncherFile?.let {
            addLauncherLog("launcher update has been downloaded", LogType.Accent)

            try {
                val filePath = currentDirectory + File.separator + "update_swg_launcher.bat"

                // After each step the script checks errorlevel and jumps to :end on failure. As a
                // result, a failed kill, cd, delete or rename stops the chain before the new
                // launcher is started.
                val commands = listOf(
                    "@echo off",
                    "taskkill /IM javaw.exe /F /FI \"IMAGENAME eq javaw.exe\" /FI \"WINDOWTITLE eq SWG Secura Launcher\"",
                    "if errorlevel 1 (",
                    "echo \"Error terminating SWG Secura Launcher process.\"",
                    "goto end",
                    ")",
                    // Add a delay to ensure the process is fully terminated
                    "ping 127.0.0.1 -n 3 >nul",
                    "cd \"$currentDirectory\"",
                    "if errorlevel 1 (",
                    "echo \"Error changing directory.\"",
                    "goto end",
                    ")",
                    "del \"secura_swgnge_launcher.exe\"",
                    "if errorlevel 1 (",
                    "echo \"Error deleting secura_swgnge_launcher.exe.\"",
                    "goto end",
                    ")",
                    "ren \"new_secura_swgnge_launcher.exe\" \"secura_swgnge_launcher.exe\"",
                    "if errorlevel 1 (",
                    "echo \"Error renaming secura_swgnge_launcher.exe.\"",
                    "goto end",
                    ")",
                    "start secura_swgnge_launcher.exe",
                    "if errorlevel 1 (",
                    "echo \"Error starting secura_swgnge_launcher.exe.\"",
                    "goto end",
                    ")",
                    ":end"
                )

                // Lines are joined with CRLF, the line ending that Windows batch files use.
                File(filePath).writeText(commands.joinToString("\r\n"))
                setFileDownloadProgress(1f)
                setFileDownloadMessage("")
                setFullDownloadProgress(1f)
                setFullDownloadMessage("launcher successfully downloaded")
                addLauncherLog(
                    "Press the \"Perform Launcher Update\" button to start the launcher update",
                    LogType.Accent
                )
                setLauncherState(LauncherState.PerformLauncherUpdate)
            } catch (e: IOException) {
                e.message?.let { addLauncherLog(it, LogType.Error) }
                setLauncherState(LauncherState.GameReadyToPlay)
            }
        }
    }.start()
}

/**
 * Downloads only the entries that the last checkGameStatus put into missingFiles. It relies on
 * that check having finished first; if missingFiles is empty, the loop does nothing and the task
 * still ends in GameReadyToPlay.
 */
fun updateGame() {
    addLauncherLog("attempting to download missing game files...")
    setLauncherState(LauncherState.DownloadInProgress)
    Thread {
        ftpClient.open()
        setFileDownloadProgress(0f)
        setFileDownloadMessage("")
        setFullDownloadProgress(0f)
        setFullDownloadMessage("")
        addLauncherLog("preparing to download files...")

        val totalFilesToDownload = missingFiles.size
        ftpClient.setTotalFilesToDownload(totalFilesToDownload)
        addLauncherLog("total missing files to download: $totalFilesToDownload")

        for (missingFile in missingFiles) {
            ftpClient.downloadMissingFile(missingFile)
            // When the game client executable is replaced, the stored has-launched-setup flag is
            // reset to "false". If that write fails, the user is warned to run the setup once by
            // hand.
            if (missingFile.first.contains("SwgClient_r.exe", true)) {
                val isSetupFlagReset = updateDataProperties(createGameDirectory(), DATA_HAS_LAUNCHED_SETUP, "false")
                if (!isSetupFlagReset) {
                    addLauncherLog(
                        "If issues occur while starting game, launch the setup at least once!",
                        LogType.Warning
                    )
                }
            }
        }

        setFileDownloadProgress(1f)
        setFileDownloadMessage("")
        setFullDownloadProgress(1f)
        setFullDownloadMessage("all files successfully updated")
        addLauncherLog("missing files download successfully completed", LogType.Accent)

        ftpClient.close()
        // Saved launcher choices are written again into live.cfg and user.cfg in case downloaded
        // copies replaced them. This happens before the game is declared ready.
        updateGameSettingsAfterGameUpdate()
        setLauncherState(LauncherState.GameReadyToPlay)
    }.start()
}

/**
 * Creates and runs a .bat file to launch a game executable.
 *
 * @param fileName The name of the .bat file to create (e.g., "run_swgclient.bat").
 * @param executableName The name of the executable to run (e.g., "SwgClient_r.exe").
 */
private fun createAndRunBat(fileName: String, executableName: String) {
    val gameDir = getGameDirectory()
    try {
        addLauncherLog("Creating runnable .bat to launch $executableName", LogType.Normal)
        val filePath = File(gameDir, fileName)
        val commands = listOf(
            "cd \"$gameDir\"",
            "start $executableName"
        )
        filePath.writeText(commands.joinToString("\r\n"))
        addLauncherLog("Attempting to start client: ${File(gameDir, executableName)}", LogType.Accent)
        // The batch file is run with the game directory as the working directory. Its "start" line
        // launches the executable without waiting for it to exit.
        Runtime.getRuntime().exec(arrayOf(filePath.absolutePath), null, File(gameDir))
    } catch (e: IOException) {
        e.message?.let { addLauncherLog("Failed to run $executableName: $it", LogType.Error) }
        e.printStackTrace()
    }
}

fun playGame() {
    createAndRunBat("run_swgclient.bat", "SwgClient_r.exe")
}

fun gameSettings() {
    createAndRunBat("run_swgsetupclient.bat", "SwgClientSetup_r.exe")
}

/**
 * Deletes local files whose (name, size) pair does not appear among the remote files. Config,
 * cache, screenshot and user-setting files are kept by the substring filter below. Unlike the
 * other tasks, this one does not change the launcher state.
 */
fun cleanupGame() {
    addLauncherLog("cleaning game directory, removing unused game files...")
    Thread {
        ftpClient.open()
        addLauncherLog("retrieving remote files...")
        val remoteFiles = mutableListOf<Triple<String, String, Long>>()
        ftpClient.getRemoteFiles("", getProperties("ftpDir"), remoteFiles)
        ftpClient.close()

        addLauncherLog("retrieving local files...")
        val localFiles = mutableListOf<Triple<String, String, Long>>()
        getLocalFiles(getGameDirectory(), localFiles)

        val localFileSet = localFiles.map { Pair(it.first, it.third) }.toSet()
        val remoteFileSet = remoteFiles.map { Pair(it.first, it.third) }.toSet()

        // Comparing by name and size means a local file whose size differs from every remote file
        // of the same name also counts as extra. For example, local ("a.tre", 500) against remote
        // ("a.tre", 600) is removed unless the filter keeps it.
        val extraFiles = localFileSet - remoteFileSet

        // Filter out client settings files and caches from extraFiles
        val filteredExtraFiles = extraFiles.filter { file ->
            !file.first.contains("characterlist_") && // individual character settings
                    !file.first.contains("run_swgclient.bat") && // bat for launching game
                    !file.first.contains("run_swgsetupclient.bat") && // bat for launching game
                    !file.first.contains(".inc") &&  // hotkeys and inputs
                    !file.first.contains(".ui") &&  // ui settings
                    !file.first.contains(".iff") &&  // iff files
                    !file.first.contains("_friend_data.iff") &&  // friend lists
                    !file.first.contains("local_machine_options.iff") &&  // local machine options
                    !file.first.contains("chat_colors.iff") &&  // chat colors
                    !file.first.contains(".ca") &&  // zone maps
                    !file.first.contains(".cht") &&  // cht
                    !file.first.contains(".opt") &&  // opt
                    !file.first.contains(".uis") &&  // uis
                    !file.first.contains(".uis") &&  // uis
                    !file.first.contains(".inp") &&  //inputs
                    !file.first.contains(".wpg") &&  // waypoints
                    !file.first.contains("_chatlog.txt") &&  // chat logs
                    !file.first.contains("options.cfg") &&  // client options
                    !file.first.contains("macros.txt") &&   // macros
                    !file.first.contains("ui.log") &&  // ui log
                    !file.first.contains(DATA_FILE) && // data properties
                    !file.first.contains(".png") && // images
                    !file.first.contains(".jpg") &&  // screenshots
                    !file.first.contains(".jpeg") &&  // screenshots
                    !file.first.contains(".cfg") // config files
        }.toSet()

        if (filteredExtraFiles.isNotEmpty()) {
            addLauncherLog("removing [${filteredExtraFiles.size}] unused files...")

            for (extraFile in filteredExtraFiles) {
                // Each extra (name, size) pair can match several local paths in different
                // subfolders, and every one of them is deleted.
                val matchingFiles = localFiles.filter { it.first == extraFile.first && it.third == extraFile.second }
                for (localFile in matchingFiles) {
                    val file = File(localFile.second)
                    if (file.delete()) {
                        addLauncherLog(" deleted -- ${localFile.first}", LogType.Warning)
                    } else {
                        addLauncherLog(" failed to delete -- ${localFile.first}", LogType.Error)
                    }
                }
            }
        } else {
            addLauncherLog("no unused files found")
        }

        addLauncherLog("file cleanup successfully completed", LogType.Accent)
    }.start()
}

/**
 * The game-server status is set to Online exactly when isSocketOpen reports port 44452 open, and
 * to Offline otherwise.
 */
fun getGameServerStatus() {
    if (isSocketOpen(port = 44452)) {
        gameServerStatus.value = ServerStatus.Online
    } else {
        gameServerStatus.value = ServerStatus.Offline
    }
}

/**
 * The login-server status follows the same rule, using port 44451.
 */
fun getLoginServerStatus() {
    if (isSocketOpen(port = 44451)) {
        loginServerStatus.value = ServerStatus.Online
    } else {
        loginServerStatus.value = ServerStatus.Offline
    }
}

/**
 * Blocks the calling thread until both sources have been asked. The JSON field "totalPlayerCount"
 * from statusURL sets the count, or 0 when it is missing or unparsable. The second source can only
 * raise it.
 */
fun getServerPopulation() {
    runBlocking {
        val client = HttpClient(CIO)

        // an unreachable status server leaves serverStatus null, so the count below falls back to 0
        var serverStatus: String? = null
        // runCatching swallows any request failure. use() closes the client whether or not the
        // request succeeds.
        runCatching { client.use { ktorClient ->
            val response: HttpResponse = ktorClient.get(getProperties("statusURL"))
            serverStatus = response.bodyAsText()
        } }

        try {
            val gsonStatus = Gson().fromJson(serverStatus, JsonObject::class.java)
            val totalPlayerCount = gsonStatus.getAsJsonPrimitive("totalPlayerCount").asInt
            serverPopulation.value = totalPlayerCount
        } catch (e: Exception) {
            serverPopulation.value = 0
        }

        try {
            val totalPlayerCountStr = securaApi.getOnlinePlayerCount()
            val totalPlayerCount = totalPlayerCountStr.toIntOrNull()
            // The larger of the two counts wins. For example, 12 from the status JSON and "15"
            // from the API gives 15. A non-numeric reply such as "n/a" becomes null and leaves 12.
            if (totalPlayerCount != null && totalPlayerCount > serverPopulation.value) {
                serverPopulation.value = totalPlayerCount
            }
        } catch (e: Exception) {
            // This will fail if no API is running, and that's okay.
            // For dev purposes only message is printed to ensure connection is running.
            addLauncherLog("(dev error) failed to connect to secura api", LogType.Error)
        }
    }
}

/**
 * Blocks the caller while fetching the URL. It returns the written file on a 2xx response. It
 * returns null on a non-success status or on any exception, and logs both cases. The whole body is
 * read into memory before it is written to the destination.
 */
fun downloadFile(url: String, destination: String): File? {
    return runBlocking {
        try {
            HttpClient(CIO).use { ktorClient ->
                val response: HttpResponse = ktorClient.get(url)
                if (!response.status.isSuccess()) {
                    addLauncherLog("failed to download \"$url\": ${response.status}", LogType.Error)
                    // The labelled return leaves runBlocking from inside use(), which still closes
                    // the client.
                    return@runBlocking null
                }
                val file = File(destination)
                file.writeBytes(response.readRawBytes())
                file
            }
        } catch (e: Exception) {
            addLauncherLog("failed to download \"$url\": ${e.message}", LogType.Error)
            null
        }
    }
}

/**
 * Comments or uncomments every live.cfg line that mentions the 4K UI archive. A line counts as
 * commented when its trimmed text starts with "#". The file is rewritten only when at least one
 * line changed, joined with the platform line separator.
 */
fun toggle4kUI(isEnabled: Boolean) {
    val configFile = File(getGameDirectory(), "live.cfg")
    if (!configFile.exists() || !configFile.canRead()) {
        addLauncherLog("Could not find or read live.cfg to toggle 4K UI.", LogType.Error)
        return
    }

    try {
        val originalLines = configFile.readLines()
        val modifiedLines = originalLines.map { line ->
            if (line.contains("galaxies_patch_4k_ui_00.tre")) {
                val isCurrentlyCommented = line.trim().startsWith("#")
                if (isEnabled && isCurrentlyCommented) {
                    // replaceFirst removes the first "#" in the line. For a line whose trimmed
                    // text starts with "#", that is the leading marker, even if spaces come before
                    // it.
                    line.replaceFirst("#", "") // Uncomment
                } else if (!isEnabled && !isCurrentlyCommented) {
                    "#$line" // Comment
                } else {
                    line // No change needed
                }
            } else {
                line
            }
        }

        if (originalLines != modifiedLines) {
            configFile.writeText(modifiedLines.joinToString(System.lineSeparator()))
        }

    } catch (e: IOException) {
        addLauncherLog("Error reading or writing to live.cfg: ${e.message}", LogType.Error)
        e.printStackTrace()
    }
}

/**
 * user.cfg must already exist and be readable and writable, otherwise nothing changes. Each
 * setting that is off or empty is written as a commented-out line rather than removed. For
 * example, autoLogin=false gives "#autoConnectToLoginServer=false".
 */
fun applyUserLoginCredentials(username: String, password: String, autoLogin: Boolean) {
    val configFile = File(getGameDirectory(), "user.cfg")
    if (!configFile.exists()) {
        addLauncherLog("user.cfg not found. Cannot apply login credentials.", LogType.Warning)
        return
    }

    if (!configFile.canRead() || !configFile.canWrite()) {
        addLauncherLog("Cannot read/write to user.cfg. Check file permissions.", LogType.Error)
        return
    }

    try {
        val originalLines = configFile.readLines()
        val lines = originalLines.toMutableList()

        // A missing [ClientGame] header is appended at the end, after a blank line. Its index is
        // then used as the insertion point for keys that are not found.
        var clientGameIndex = lines.indexOfFirst { it.trim() == "[ClientGame]" }

        if (clientGameIndex == -1) {
            lines.add("") // Add a blank line for formatting
            lines.add("[ClientGame]")
            clientGameIndex = lines.lastIndex
        }

        // --- Update or Insert Settings ---

        // Auto Login
        val autoLoginLine = if (autoLogin) "autoConnectToLoginServer=true" else "#autoConnectToLoginServer=false"
        // Each new key is inserted directly after the header, so keys added in one call end up in
        // reverse order. On a fresh section the order is password, then username, then
        // autoConnect.
        updateOrInsertLoginLine(lines, clientGameIndex, "autoConnectToLoginServer", autoLoginLine)

        // Username
        val usernameLine = if (username.isNotEmpty()) "loginClientID=\"$username\"" else "#loginClientID=\"\""
        updateOrInsertLoginLine(lines, clientGameIndex, "loginClientID", usernameLine)

        // Password
        val passwordLine = if (password.isNotEmpty()) "loginClientPassword=\"$password\"" else "#loginClientPassword=\"\""
        updateOrInsertLoginLine(lines, clientGameIndex, "loginClientPassword", passwordLine)

        // --- Write changes back to file ---
        if (originalLines != lines) {
            configFile.writeText(lines.joinToString(System.lineSeparator()))
        }

    } catch (e: IOException) {
        addLauncherLog("Error reading or writing to user.cfg: ${e.message}", LogType.Error)
        e.printStackTrace()
    }
}

/**
 * Same preconditions as applyUserLoginCredentials. debugStringIds goes under [ClientGame], and the
 * two numeric flags go under [ClientUserInterface]. An existing key line is replaced wherever it
 * is in the file.
 */
fun applyDebugSettings(debugStrings: Boolean, showObjectIds: Boolean, showDebugExamine: Boolean) {
    val configFile = File(getGameDirectory(), "user.cfg")
    if (!configFile.exists()) {
        addLauncherLog("user.cfg not found. Cannot apply debug settings.", LogType.Warning)
        return
    }

    if (!configFile.canRead() || !configFile.canWrite()) {
        addLauncherLog("Cannot read/write to user.cfg. Check file permissions.", LogType.Error)
        return
    }

    try {
        val originalLines = configFile.readLines()
        val lines = originalLines.toMutableList()

        // --- Find or Create Sections ---
        val clientGameIndex = findOrCreateSection(lines, "[ClientGame]")

        // --- Update or Insert Settings ---
        updateOrInsertDebugLine(
            lines,
            "debugStringIds",
            if (debugStrings) "debugStringIds=true" else "#debugStringIds=false",
            clientGameIndex
        )
        // Looked up after the [ClientGame] insert so the index is not shifted
        val clientUiIndex = findOrCreateSection(lines, "[ClientUserInterface]")
        // The flags are written as 1 or 0 and are never commented out, unlike debugStringIds.
        updateOrInsertDebugLine(
            lines,
            "drawNetworkIds",
            "drawNetworkIds=${if (showObjectIds) 1 else 0}",
            clientUiIndex
        )
        updateOrInsertDebugLine(
            lines,
            "debugExamine",
            "debugExamine=${if (showDebugExamine) 1 else 0}",
            clientUiIndex
        )

        // --- Write changes back to file ---
        if (originalLines != lines) {
            configFile.writeText(lines.joinToString(System.lineSeparator()))
        }

    } catch (e: IOException) {
        addLauncherLog("Error reading or writing to user.cfg: ${e.message}", LogType.Error)
        e.printStackTrace()
    }
}

/**
 * Reads each stored setting through getDataProperties. Any value other than the exact string
 * "true" counts as false. It then pushes the settings into the game config files in a fixed order:
 * 4K UI, then login, then debug.
 */
fun updateGameSettingsAfterGameUpdate() {
    // --- 4K UI Settings ---
    val is4kEnabled = getDataProperties(createGameDirectory(), DATA_4K_UI_ENABLED) == "true"
    toggle4kUI(is4kEnabled)

    // --- User Login Credentials ---
    val username = getDataProperties(createGameDirectory(), DATA_USERNAME)
    val password = getDataProperties(createGameDirectory(), DATA_PASSWORD)
    val autoLogin = getDataProperties(createGameDirectory(), DATA_AUTO_LOGIN) == "true"
    applyUserLoginCredentials(username, password, autoLogin)

    // --- Debug Settings ---
    val debugStrings = getDataProperties(createGameDirectory(), DATA_DEBUG_STRINGS_ENABLED) == "true"
    val showObjectIds = getDataProperties(createGameDirectory(), DATA_SHOW_OBJECT_IDS_ENABLED) == "true"
    val showDebugExamine = getDataProperties(createGameDirectory(), DATA_SHOW_DEBUG_EXAMINE_ENABLED) == "true"
    applyDebugSettings(debugStrings, showObjectIds, showDebugExamine)
}

// A helper function to reduce code duplication for login-related lines.
private fun updateOrInsertLoginLine(lines: MutableList<String>, clientGameIndex: Int, key: String, value: String) {
    var lineIndex = -1
    for ((index, line) in lines.withIndex()) {
        if (line.trim().removePrefix("#").trim().startsWith(key)) {
            lineIndex = index
            break
        }
    }

    if (lineIndex != -1) {
        lines[lineIndex] = value
    } else {
        lines.add(clientGameIndex + 1, value)
    }
}

// A reusable function to find or create a section header
private fun findOrCreateSection(lines: MutableList<String>, sectionName: String): Int {
    var sectionIndex = lines.indexOfFirst { it.trim() == sectionName }
    if (sectionIndex == -1) {
        lines.add("")
        lines.add(sectionName)
        sectionIndex = lines.lastIndex
    }
    return sectionIndex
}

// A reusable function to update or insert a setting within a section
private fun updateOrInsertDebugLine(lines: MutableList<String>, key: String, value: String, sectionIndex: Int) {
    var lineIndex = -1
    for ((index, line) in lines.withIndex()) {
        if (line.trim().removePrefix("#").trim().startsWith(key)) {
            lineIndex = index
            break
        }
    }

    if (lineIndex != -1) {
        lines[lineIndex] = value
    } else {
        lines.add(sectionIndex + 1, value)
    }
}
