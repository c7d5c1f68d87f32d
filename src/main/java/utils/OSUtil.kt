/*
 * Maps Commons Lang SystemUtils flags to OperatingSystem, testing Linux, Windows and Mac in order,
 * else Other.
 */
package utils

import org.apache.commons.lang3.SystemUtils

fun getOperatingSystem(): OperatingSystem {
    if (SystemUtils.IS_OS_LINUX) {
        return OperatingSystem.Linux
    } else if (SystemUtils.IS_OS_WINDOWS) {
        return OperatingSystem.Windows
    } else if (SystemUtils.IS_OS_MAC) {
        return OperatingSystem.Mac
    }
    return OperatingSystem.Other
}
