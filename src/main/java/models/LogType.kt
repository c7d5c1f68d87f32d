/*
 * Marks the kind of a launcher log entry passed to addLauncherLog.
 */
package models

enum class LogType {
    Normal, Warning, Error, Accent
}
