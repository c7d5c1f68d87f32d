/*
 * Compile-time version constants: a display version string and an integer launcher version.
 */
package org.veltelin.swglauncher

object BuildConfig {
    const val APP_VERSION = "2.3.0"
    const val LAUNCHER_VERSION = 9
}
