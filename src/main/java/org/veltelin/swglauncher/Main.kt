/*
 * Starts the desktop launcher: it runs applicationInitialization once, then opens one Compose
 * window of SCREEN_WIDTH by SCREEN_HEIGHT whose close request ends the whole application.
 * LauncherWindowContent draws the window's content in two layers: a cropped background image, then
 * a padded row of three columns. The left and right columns are handed to their own panel
 * composables, and the middle column is built here from the update notes, a header and the server
 * inputs.
 */
package org.veltelin.swglauncher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import props.APP_NAME
import props.PANEL_PADDING
import props.SCREEN_HEIGHT
import props.SCREEN_WIDTH
import ui.LeftLauncherPanel
import ui.RightLauncherPanel
import ui.SectionHeader
import ui.ServerInputSection
import ui.UpdateNotesSection
import ui.sectionBackgroundColor
import utils.applicationInitialization
import utils.launcherBackgroundImage

fun main() {
    // Runs before application { } so it is called once per process and is not repeated when the
    // window recomposes.
    applicationInitialization()

    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = APP_NAME,
            state = rememberWindowState(size = DpSize(SCREEN_WIDTH, SCREEN_HEIGHT))
        ) {
            LauncherWindowContent()
        }
    }
}

/**
 * The window's content: the background image behind the three columns.
 */
@Composable
fun LauncherWindowContent() {
    Box(Modifier.fillMaxSize()) {
        // Drawn first so the Row below paints over it; Crop scales the image to cover the whole
        // window and cuts off whatever overflows instead of distorting it.
        Image(
            painter = painterResource(launcherBackgroundImage.value),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Row(
            Modifier.fillMaxSize().padding(PANEL_PADDING),
            horizontalArrangement = Arrangement.spacedBy(PANEL_PADDING)
        ) {
            // The weights split the width left after the outer padding and the two spacedBy gaps
            // as 2.1 : 1 : 1, so the left column gets 2.1 / 4.1, about 51%, and each other column
            // about 24%.
            Column(Modifier.weight(2.1f)) {
                LeftLauncherPanel()
            }
            // Modifier order matters: clip comes before background so the tint gets rounded
            // corners, and padding comes after it so the 16.dp lies inside the tinted area.
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(sectionBackgroundColor)
                    .padding(16.dp)
            ) {
                SectionHeader("Update Notes")
                // The weighted Box takes the height the header and ServerInputSection leave over,
                // which keeps the inputs at the bottom of the column.
                Box(Modifier.weight(1f)) {
                    UpdateNotesSection()
                }
                ServerInputSection()
            }
            Column(Modifier.weight(1f)) {
                RightLauncherPanel()
            }
        }
    }
}
