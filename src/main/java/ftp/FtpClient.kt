/*
 * Connects to an FTP server and mirrors remote files into the local game directory, reporting
 * progress for each file and for the whole run. open must run first because it creates the
 * lateinit client; close logs out afterwards. getRemoteFiles walks the remote tree and collects
 * each file's name, folder and size. downloadAllFilesInDirectory recurses through folders and
 * passes each file to downloadRemoteFile, which skips copies that look current;
 * downloadMissingFile fetches one named file. Skipped files and transfers that end without an
 * exception advance filesDownloaded against totalFilesToDownload, and every transfer writes to a
 * .part file first.
 */
package ftp

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Calendar
import java.util.Date

import models.LogType

import org.apache.commons.io.output.CountingOutputStream
import org.apache.commons.net.PrintCommandListener
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPReply

import props.DATA_CUSTOM_LOCAL_FTP_IP
import props.DATA_CUSTOM_LOCAL_FTP_PORT
import props.getDataProperties
import props.getProperties

import utils.addLauncherLog
import utils.createGameDirectory
import utils.getGameDirectory
import utils.setFileDownloadMessage
import utils.setFileDownloadProgress
import utils.setFullDownloadMessage
import utils.setFullDownloadProgress

class FtpClient {
    /**
     * These are var because open may replace them with host and port values from the game
     * directory's data properties.
     */
    private var host: String = getProperties("ftpHost")
    private var port: Int = getProperties("ftpPort").toInt()
    private val user: String = getProperties("ftpUser")
    private val pass: String = getProperties("ftpPass")

    /**
     * filesDownloaded is reset by open, but totalFilesToDownload is not; it must be set through
     * setTotalFilesToDownload before downloading, or overall progress stays at 0.
     */
    private var filesDownloaded: Int = 0
    private var totalFilesToDownload: Int = 0
    /**
     * Calling listing, download or close before open throws UninitializedPropertyAccessException.
     */
    private lateinit var ftpClient: FTPClient

    fun open() {
        val ftpIpAddr: String = getDataProperties(createGameDirectory(), DATA_CUSTOM_LOCAL_FTP_IP)
        val ftpPort: String = getDataProperties(createGameDirectory(), DATA_CUSTOM_LOCAL_FTP_PORT)

        // An empty data value keeps the property value; a port that is not a number, such as
        // "abc", falls back to the property port, while "2121" replaces it.
        if (ftpIpAddr.isNotEmpty()) this.host = ftpIpAddr
        if (ftpPort.isNotEmpty()) this.port = ftpPort.toIntOrNull() ?: this.port

        ftpClient = FTPClient()
        // Each protocol command and reply is echoed to standard output.
        ftpClient.addProtocolCommandListener(PrintCommandListener(PrintWriter(System.out)))

        this.filesDownloaded = 0

        try {
            ftpClient.connect(this.host, this.port)
            val reply = ftpClient.replyCode

            // A negative greeting disconnects and returns without logging, so the caller cannot
            // tell from this method that the connection failed.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect()
                return
            }

            ftpClient.login(user, pass)
            // In passive mode the client opens the data connections, which usually gets through
            // local firewalls and NAT.
            ftpClient.enterLocalPassiveMode()
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE)

            ftpClient.bufferSize = FTP_BUFFER_SIZE_1MB
        } catch (e: IOException) {
            addLauncherLog("FTP connection failed: ${e.message}", LogType.Error)
            e.printStackTrace()
        }
    }

    fun close() {
        try {
            ftpClient.logout()
            ftpClient.disconnect()
        }
        catch(e: IOException) {
            addLauncherLog("Failed to disconnect from FTP: ${e.message}", LogType.Error)
            e.printStackTrace()
        }
    }

    fun setTotalFilesToDownload(count: Int) {
        totalFilesToDownload = count
    }

    fun getTotalFileCount(): Int {
        return totalFilesToDownload
    }

    private companion object {
        const val FTP_BUFFER_SIZE_1MB: Int = 1024 * 1024
        /**
         * Every remote timestamp is shifted by this many hours before it is returned or compared
         * with local modification times.
         */
        const val SERVER_TIME_OFFSET_HOURS: Int = -6
    }

    /**
     * Returns (name, shifted time, size) for each regular file under the directory, at any depth,
     * and also appends (name, containing directory, size) to files. For example, parent "/game"
     * and current "mods" list "/game/mods", and a subfolder "x" recurses with parent "/game/mods"
     * and current "x".
     */
    fun getRemoteFiles(
        parentRemoteDir: String,
        currentRemoteDir: String,
        files: MutableList<Triple<String, String, Long>>
    ): List<Triple<String, Date, Long>> {

        val dirToList = if (currentRemoteDir.isNotEmpty()) "$parentRemoteDir/$currentRemoteDir" else parentRemoteDir

        val remoteFilesInCurrentDir: Array<FTPFile> = try {
            // A null listing or an IOException makes this subtree contribute an empty list, so the
            // rest of the walk goes on.
            ftpClient.listFiles(dirToList) ?: return emptyList()
        } catch (e: IOException) {
            addLauncherLog("Could not list remote files in '$dirToList': ${e.message}", LogType.Error)
            return emptyList()
        }

        return remoteFilesInCurrentDir.flatMap { remoteFile ->
            if (remoteFile.name == "." || remoteFile.name == "..") {
                // Without skipping these entries, "." and ".." would recurse back into the same or
                // a parent folder without end.
                emptyList()
            } else if (remoteFile.isDirectory) {
                getRemoteFiles(dirToList, remoteFile.name, files)
            } else {
                files.add(Triple(remoteFile.name, dirToList, remoteFile.size))
                // apply changes the FTPFile's own Calendar, so asking the same FTPFile for its
                // timestamp again returns the already shifted time.
                listOf(Triple(remoteFile.name, remoteFile.timestamp.apply {
                    add(Calendar.HOUR, SERVER_TIME_OFFSET_HOURS)
                }.time, remoteFile.size))
            }
        }
    }

    fun downloadAllFilesInDirectory(localGameDir: String, currentRemoteDir: String, allSubdirectories: Boolean = true) {
        try {
            val remoteFiles: Array<FTPFile> = ftpClient.listFiles(currentRemoteDir) ?: return
            // The local path joins the game folder with the remote path and removes every
            // occurrence of ftpDir. For example, "C:/g" with "/root/mods" and ftpDir "/root" gives
            // "C:/g/mods".
            val localDirectory = File("$localGameDir$currentRemoteDir".replace(getProperties("ftpDir"), ""))
            checkAndCreateGameDirectory(localDirectory)

            for (remoteFile in remoteFiles) {
                if (remoteFile.isDirectory) {
                    if (allSubdirectories) {
                        // Folder names that resolve to localDirectory itself (".") or outside it
                        // ("..") are skipped rather than recursed into.
                        if (!isWithinDirectory(localDirectory, File(localDirectory, remoteFile.name))) {
                            continue
                        }
                        val remoteSubdirectory = "$currentRemoteDir/${remoteFile.name}"
                        downloadAllFilesInDirectory(localGameDir, remoteSubdirectory, allSubdirectories)
                    }
                } else {
                    try {
                        // retrieveFile uses the bare file name, and an earlier recursion into a
                        // subfolder may have changed the working directory, so it is reset for
                        // every file.
                        val changeDirSuccess = ftpClient.changeWorkingDirectory(currentRemoteDir)

                        if (changeDirSuccess) {
                            downloadRemoteFile(remoteFile, localDirectory)
                        } else {
                            addLauncherLog("Could not change to remote directory: $currentRemoteDir", LogType.Error)
                        }

                    } catch (e: Exception) {
                        addLauncherLog("Error during download preparation for ${remoteFile.name}: ${e.message}", LogType.Error)
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: IOException) {
            addLauncherLog("Could not list or download files in '$currentRemoteDir': ${e.message}", LogType.Error)
            e.printStackTrace()
        }
    }

    fun downloadRemoteFile(remoteFile: FTPFile, localDirectory: File) {
        val fileToDownload = File(localDirectory, remoteFile.name)

        // This refuses names such as "../x" that would resolve outside the target folder.
        if (!isWithinDirectory(localDirectory, fileToDownload)) {
            addLauncherLog("Skipping remote file with invalid name: \"${remoteFile.name}\"", LogType.Error)
            return
        }

        if (fileToDownload.exists()) {
            val localFilePath: Path = fileToDownload.toPath()
            val localFileAttributes = Files.readAttributes(localFilePath, BasicFileAttributes::class.java)
            val localFileModifiedTime = Date(localFileAttributes.lastModifiedTime().toMillis())
            val localFileSize = localFileAttributes.size()
            val remoteFileModifiedTime = remoteFile.timestamp.apply {
                add(Calendar.HOUR, SERVER_TIME_OFFSET_HOURS)
            }.time
            val remoteFileSize = remoteFile.size

            // A file counts as current only if its shifted remote time is strictly before the
            // local modification time and the sizes match; a newer remote file of the same size is
            // downloaded again.
            if (remoteFileModifiedTime.before(localFileModifiedTime) && localFileSize == remoteFileSize) {
                addLauncherLog("file is up to date: \"${remoteFile.name}\"")
                onDownloadTaskFinished()
                return
            }
        }

        addLauncherLog("downloading file: \"${remoteFile.name}\"")
        downloadFileWithProgress(remoteFile.name, fileToDownload, remoteFile.size)
    }

    private fun downloadFileWithProgress(remoteFileName: String, localFile: File, remoteFileSize: Long ) {
        // the transfer goes to a side file, so a failed one leaves the local copy as it was
        val partFile = File(localFile.path + ".part")
        var success = false
        try {
            FileOutputStream(partFile).use { fos ->
                object : CountingOutputStream(fos) {
                    // Counts bytes as they pass through, so the progress bar moves with each
                    // written chunk; 512 KiB of a 2 MiB file gives 0.25.
                    private var fileSizeDownloaded: Long = 0L

                    override fun beforeWrite(n: Int) {
                        super.beforeWrite(n)
                        fileSizeDownloaded += n.toLong()

                        val progress = fileSizeDownloaded.toFloat() / remoteFileSize
                        setFileDownloadProgress(progress)
                        setFileDownloadMessage("downloading: \"$remoteFileName\" (${fileSizeDownloaded.toReadableBytes(remoteFileSize)} / ${remoteFileSize.toReadableBytes(remoteFileSize)})")
                    }
                }.use { cos ->
                    success = ftpClient.retrieveFile(remoteFileName, cos)
                    if (success) {
                        addLauncherLog("successfully downloaded file: \"$remoteFileName\"")
                    } else {
                        addLauncherLog("failed to download file: \"$remoteFileName\"", LogType.Error)
                    }
                }
            }
            // The move runs after both streams are closed, so the data is flushed and the handle
            // released before the .part file replaces any existing copy.
            if (success) Files.move(partFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING) else partFile.delete()

            // This runs even when retrieveFile returned false, so a failed transfer still advances
            // the count; an IOException skips it.
            onDownloadTaskFinished()
        } catch (e: IOException) {
            addLauncherLog("Exception during download of $remoteFileName: ${e.message}", LogType.Error)
            e.printStackTrace()
            partFile.delete()
        }
    }

    /**
     * With totalFilesToDownload at 40, the tenth call sets the progress to 0.25 and the message to
     * "[10 / 40]"; a total of 0 keeps the progress at 0.
     */
    private fun onDownloadTaskFinished() {
        filesDownloaded++

        val fullProgress = if (totalFilesToDownload > 0) filesDownloaded.toFloat() / totalFilesToDownload else 0f
        setFullDownloadProgress(fullProgress)
        setFullDownloadMessage("downloading: [$filesDownloaded / $totalFilesToDownload] files")
    }

    /**
     * The pair holds the file name first and the remote folder second, the same values
     * getRemoteFiles records in its first two fields.
     */
    fun downloadMissingFile(remoteFile: Pair<String, String>) {
        val localDirectory = File("${getGameDirectory()}${File.separator}${remoteFile.second.replace(getProperties("ftpDir"), "")}")
        val fileToDownload = File(localDirectory, remoteFile.first)
        // The check is made against the game directory root rather than localDirectory, so nested
        // remote folders are allowed but paths that escape the game directory are not.
        if (!isWithinDirectory(File("${getGameDirectory()}"), fileToDownload)) {
            addLauncherLog("Skipping remote file with invalid path: \"${remoteFile.first}\" in ${remoteFile.second}", LogType.Error)
            return
        }
        // The folder is created only after the path check passes.
        checkAndCreateGameDirectory(localDirectory)

        val downloadDirectory: String = remoteFile.second

        val dirCheckSuccess = ftpClient.changeWorkingDirectory(downloadDirectory)

        if (dirCheckSuccess) {
            addLauncherLog("downloading missing file: \"${remoteFile.first}\"")
            // The folder is listed again to get the file's size, which the progress display needs.
            val filesInDir = ftpClient.listFiles(downloadDirectory)
            val remoteFileData = filesInDir?.find { it.name == remoteFile.first }

            if (remoteFileData != null) {
                downloadFileWithProgress(remoteFileData.name, fileToDownload, remoteFileData.size)
            } else {
                addLauncherLog("Could not find missing file on remote: \"${remoteFile.first}\" in ${remoteFile.second}", LogType.Error)
            }

        } else {
            addLauncherLog("Could not change to remote directory: ${remoteFile.second}", LogType.Error)
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so "/g/../x" becomes "/x", which is not
     * under "/g". A target equal to the base is rejected as well.
     */
    private fun isWithinDirectory(baseDirectory: File, target: File): Boolean {
        val basePath = baseDirectory.canonicalFile.toPath()
        val targetPath = target.canonicalFile.toPath()
        return targetPath != basePath && targetPath.startsWith(basePath)
    }

    private fun checkAndCreateGameDirectory(localDirectory: File) {
        if (!localDirectory.exists()) {
            // createDirectories also creates any missing parent folders.
            Files.createDirectories(localDirectory.toPath())
            addLauncherLog("creating directory: ${localDirectory.path}")
            localDirectory.setWritable(true)
        }
    }
}
