/*
 * Builds colored Compose AnnotatedStrings for the status labels: server status, player population
 * and app version. Each function starts a fresh AnnotatedString.Builder, wraps its text in a
 * SpanStyle and returns the finished string, with no shared state.
 */
package utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.withStyle
import models.ServerStatus
import org.veltelin.swglauncher.BuildConfig

fun getServerStatusAnnotatedString(serverStatus: ServerStatus): AnnotatedString {

    val annotatedStringBuilder = AnnotatedString.Builder()

    // The when covers both ServerStatus values and is itself the return value: Online is green,
    // Offline is red.
    return when(serverStatus) {
        ServerStatus.Online -> {
            annotatedStringBuilder.withStyle(
                style = SpanStyle(
                    color = Color.Green,
                )
            ) {
                append("Online")
            }

            annotatedStringBuilder.toAnnotatedString()
        }

        ServerStatus.Offline -> {
            annotatedStringBuilder.withStyle(
                style = SpanStyle(
                    color = Color.Red,
                )
            ) {
                append("Offline")
            }

            annotatedStringBuilder.toAnnotatedString()
        }
    }
}

fun getPopulationAnnotatedString(population: Int): AnnotatedString {

    val annotatedStringBuilder = AnnotatedString.Builder()


    // The outer span sets italics and yellow; each inner span overrides only the color, so the
    // number stays italic.
    annotatedStringBuilder.withStyle(
        style = SpanStyle(
            color = Color.Yellow, fontStyle = FontStyle.Italic
        )
    ) {
        // For example, 40 is green, 101 and 1000 are yellow, while 0, negatives and anything above
        // 1000, such as 1500, fall through to red.
        if (population in 1..100) {
            withStyle(SpanStyle(color = Color.Green)) {
                append("$population")
            }
        } else if (population in 101..1000) {
            withStyle(SpanStyle(color = Color.Yellow)) {
                append("$population")
            }
        } else {
            withStyle(SpanStyle(color = Color.Red)) {
                append("$population")
            }
        }
    }

    return annotatedStringBuilder.toAnnotatedString()
}

fun getLauncherVersionAnnotatedString(): AnnotatedString {
    val annotatedStringBuilder = AnnotatedString.Builder()


    annotatedStringBuilder.withStyle(
        style = SpanStyle(
            color = Color.White
        )
    ) {
        // Shows APP_VERSION, not the numeric LAUNCHER_VERSION that the update check compares.
        append(BuildConfig.APP_VERSION)
    }

    return annotatedStringBuilder.toAnnotatedString()
}
