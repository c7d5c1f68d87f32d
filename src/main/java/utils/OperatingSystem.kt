/*
 * Host platform kinds; Other covers anything not Linux, Windows or Mac.
 */
package utils

enum class OperatingSystem {
    Windows,
    Linux,
    Mac,
    Other
}
