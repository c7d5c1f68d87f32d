/*
 * A two-state status value, either Online or Offline.
 */
package models

enum class ServerStatus {
    Online, Offline
}
