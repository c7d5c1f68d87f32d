/*
 * Reads settings from two sources: a classpath resource bundle named by PROPERTIES_FILE, and a
 * per-game-directory data.properties file whose keys are the DATA_* constants.
 * getDataPropertiesFile creates that file when it is absent before either accessor opens it. Each
 * read or update reloads the whole file, and an update rewrites every entry. Read or write
 * failures inside the try blocks are logged as errors and become an empty string or false instead
 * of being thrown.
 */
package props

import androidx.compose.ui.unit.dp
import models.LogType
import utils.addLauncherLog
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Properties
import java.util.ResourceBundle

private const val PROPERTIES_FILE = "config"

const val DATA_FILE = "data.properties"

const val APP_NAME = "SWG Secura Launcher"

val SCREEN_WIDTH = 1366.dp
val SCREEN_HEIGHT = 768.dp

val PANEL_PADDING = 8.dp

// DATA PROPERTIES
const val DATA_HAS_LAUNCHED_SETUP = "hasLaunchedSetup"
const val DATA_CUSTOM_LOCAL_FTP_IP = "custom_local_ftp_ip"
const val DATA_CUSTOM_LOCAL_FTP_PORT = "custom_local_ftp_port"
const val DATA_USERNAME = "username"
const val DATA_PASSWORD = "password"
const val DATA_AUTO_LOGIN = "autoLogin"
const val DATA_4K_UI_ENABLED = "4kUiEnabled"
const val DATA_DEBUG_STRINGS_ENABLED = "debugStringsEnabled"
const val DATA_SHOW_OBJECT_IDS_ENABLED = "showObjectIdsEnabled"
const val DATA_SHOW_DEBUG_EXAMINE_ENABLED = "showDebugExamineEnabled"

/**
 * ResourceBundle.getString throws MissingResourceException for an absent key instead of returning
 * a default.
 */
fun getProperties(property: String): String {
    val bundle: ResourceBundle = ResourceBundle.getBundle(PROPERTIES_FILE)
    return bundle.getString(property)
}

/**
 * The empty file is created on first access so the FileReader in both accessors finds it. The path
 * is plain string concatenation, for example "games/swg" gives "games/swg/data.properties".
 */
fun getDataPropertiesFile(gameDir: String): File {
    val dataPropertiesFile = File("$gameDir/$DATA_FILE")
    if (!dataPropertiesFile.exists()) {
        dataPropertiesFile.createNewFile()
    }
    return dataPropertiesFile
}

fun getDataProperties(gameDir: String, property: String): String {
    val dataPropertiesFile = getDataPropertiesFile(gameDir)
    return try {
        val fileReader = FileReader(dataPropertiesFile)
        val dataProperties = Properties()
        dataProperties.load(fileReader)
        fileReader.close()
        // A missing key yields "", so callers cannot tell an unset key from a stored empty value.
        dataProperties.getProperty(property, "")
    } catch (e: FileNotFoundException) {
        e.message?.let { addLauncherLog(it, LogType.Error) }
        ""
    } catch (e: IOException) {
        e.message?.let { addLauncherLog(it, LogType.Error) }
        ""
    }
}

/**
 * This is a load, modify and store cycle: the file is read fully, one key is set, and the whole
 * set is written back so other keys survive. ignoreLog suppresses only the launcher log line, not
 * the file comment.
 */
fun updateDataProperties(gameDir: String, property: String, value: String, ignoreLog: Boolean = false): Boolean {
    val dataPropertiesFile = getDataPropertiesFile(gameDir)
    return try {
        val fileReader = FileReader(dataPropertiesFile)
        val dataProperties = Properties()
        dataProperties.load(fileReader)
        fileReader.close()
        dataProperties.setProperty(property, value)
        // keep the stored password out of the file comment and the launcher log
        val logValue = if (property == DATA_PASSWORD) "***" else value
        val comment = "updated property \"$property\" with value \"$logValue\""
        val fileWriter = FileWriter(dataPropertiesFile)
        // store writes the comment and a timestamp header before the entries, and key order in the
        // file is not kept between writes.
        dataProperties.store(fileWriter, comment)
        fileWriter.close()
        if (!ignoreLog) {
            addLauncherLog("updated property \"$property\" with value \"$logValue\"")
        }
        true
    } catch (e: FileNotFoundException) {
        e.message?.let { addLauncherLog(it, LogType.Error) }
        false
    } catch (e: IOException) {
        e.message?.let { addLauncherLog(it, LogType.Error) }
        false
    }
}
