/*
 * Lists the launcher's phases, from checking game files to ready-to-play.
 */
package models

enum class LauncherState {
    CheckingGameFileStatus, DownloadGameFiles, UpdateGameFiles, DownloadLauncherUpdate, PerformLauncherUpdate, DownloadInProgress, GameReadyToPlay
}
