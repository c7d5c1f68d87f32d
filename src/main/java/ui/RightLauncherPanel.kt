/*
 * Builds the launcher's right-hand column in Compose: a server and launcher status panel, a
 * scrollable settings panel and a social-link row, stacked with weighted heights. Settings state
 * is read once from the game directory's data properties, and each edit is written straight back
 * through updateDataProperties. Two LaunchedEffects then pass credential and debug changes onward,
 * sharing a flag so that the first composition does not re-apply what was just loaded. The input
 * field and checkbox composables hold no state of their own; they take a value and report changes
 * through callbacks. Update notes render as a lazy list of titled, dated bullet blocks.
 */
package ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.net.URI
import java.text.SimpleDateFormat

import models.UpdateNote
import props.DATA_4K_UI_ENABLED
import props.DATA_AUTO_LOGIN
import props.DATA_CUSTOM_LOCAL_FTP_IP
import props.DATA_CUSTOM_LOCAL_FTP_PORT
import props.DATA_DEBUG_STRINGS_ENABLED
import props.DATA_PASSWORD
import props.DATA_SHOW_DEBUG_EXAMINE_ENABLED
import props.DATA_SHOW_OBJECT_IDS_ENABLED
import props.DATA_USERNAME
import props.getDataProperties
import props.getProperties
import props.updateDataProperties
import utils.applyDebugSettings
import utils.applyUserLoginCredentials
import utils.createGameDirectory
import utils.gameServerStatus
import utils.getLauncherVersionAnnotatedString
import utils.getPopulationAnnotatedString
import utils.getServerStatusAnnotatedString
import utils.loginServerStatus
import utils.openWebpage
import utils.serverPopulation
import utils.toggle4kUI
import utils.updateNotes

@Composable
fun RightLauncherPanel() {
    // The three panels split the height left after the two spacers by weight, 1.25 : 3 : 0.75 out
    // of 5. That gives 25% to server details, 60% to settings and 15% to social links.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each panel clips before drawing its background, so the fill follows the 12.dp rounded
        // corners. Padding comes last, so it only insets the content.
        Column (
            Modifier
                .weight(1.25f)
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
                .background(sectionBackgroundColor)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ServerDetailsSection()
        }
        SectionSpacer()
        Column (
            Modifier
                .weight(3f)
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
                .background(sectionBackgroundColor)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LauncherSettingsSection()
        }
        SectionSpacer()
        Column (
            Modifier
                .weight(0.75f)
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
                .background(sectionBackgroundColor)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SocialMediaSection()
        }
    }
}

@Composable
fun UpdateNotesSection() {
    // The scroll position is remembered across recompositions, so the list does not jump back to
    // the top when updateNotes changes.
    val listState = rememberLazyListState()

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(vertical = 8.dp),
        state = listState
    ) {
        // Reads updateNotes.value during composition and makes one item per note. The index is
        // ignored, and an empty list shows nothing.
        itemsIndexed(updateNotes.value) { _, update ->
            UpdateNoteText(update)
        }
    }
}

@Composable
fun UpdateNoteText(update: UpdateNote) {
    // Lays out a single note as a bold title, an optional subtitle, a date line, a bullet list of
    // changes and a closing divider.
    Column (
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = update.title,
            color = textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // An empty subtitle is skipped entirely rather than drawn as a blank line.
        if (update.subtitle.isNotEmpty()) {
            Text(
                text = update.subtitle,
                color = textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // A new SimpleDateFormat is created on every composition and uses the default locale. It
        // gives the full month name, a zero-padded day and a four-digit year.
        Text(
            text = SimpleDateFormat("MMMM dd, yyyy").format(update.date),
            color = textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Normal
        )

        Spacer(Modifier.height(8.dp))

        // Only restLine is indented. A wrapped bullet's continuation lines therefore start 12.sp
        // in, while each bullet's first line stays flush.
        val paragraphStyle = ParagraphStyle(
            textIndent = TextIndent(
                restLine = 12.sp
            )
        )

        Text(
            text = buildAnnotatedString {
                // Each entry becomes its own styled paragraph: a bullet character, two tabs, then
                // the text. Every entry ends with a newline, including the last one.
                update.updates.forEach {
                    withStyle(style = paragraphStyle) {
                        append("\u2022")
                        append("\t\t")
                        append(it + "\n")
                    }
                }
            },
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal
        )

        // Because the divider is drawn inside each note, one also follows the final note.
        Divider(
            modifier = Modifier.padding(vertical = 16.dp),
            color = textSecondary.copy(alpha = 0.2f), thickness = 0.5.dp
        )
    }
}

// Section that shows launcher and server details.
@Composable
fun ServerDetailsSection() {
    // All four values are read at composition time from their status sources. The lines refresh
    // only when those sources cause a recomposition.
    SectionHeader("Server & Launcher Details")
    SectionSpacer()
    Column (
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The game and login statuses go through the same formatter, so both use identical wording
        // and colouring rules.
        val annStrGameServerStatus = getServerStatusAnnotatedString(gameServerStatus.value)
        val annStrLoginServerStatus = getServerStatusAnnotatedString(loginServerStatus.value)
        val annotatedStringPopulation = getPopulationAnnotatedString(serverPopulation.value)
        val annotatedStringLauncherVersion = getLauncherVersionAnnotatedString()

        SubHeadSubText("Game Server Status:",annStrGameServerStatus)
        SectionSpacer(4.dp)
        SubHeadSubText("Login Server Status:",annStrLoginServerStatus)
        SectionSpacer(4.dp)
        SubHeadSubText("Current Population:",annotatedStringPopulation)
        SectionSpacer(4.dp)
        SubHeadSubText("Launcher Version:",annotatedStringLauncherVersion)
    }
}

@Composable
fun ServerInputSection() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SectionHeader("Custom Server Inputs")
        SectionSpacer()
        Column (
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The two notices sit above the inputs. The text says changes take effect only after a
            // restart.
            SectionDetailText("Only modify this area if you are on a local network to the server.")
            SectionDetailText("Restart the launcher after making the update.")
            SectionSpacer(8.dp)
            // Each field is bound to its own data-property key. The middle argument is the sample
            // value passed for that field.
            SectionSubHeadAndInputField("Local FTP IP","192.168.1.1",DATA_CUSTOM_LOCAL_FTP_IP)
            SectionSpacer(4.dp)
            SectionSubHeadAndInputField("Local FTP Port","21",DATA_CUSTOM_LOCAL_FTP_PORT)
        }
    }
}

@Composable
fun SocialMediaSection() {
    // The icons are spaced 32.dp apart and centred as a group, so adding more
    // SocialIconImageButton calls keeps the row balanced.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // social link (socialName, pngImagePath, logoContentDescription, propertyKey, showName)
        SocialIconImageButton(
            "Discord",
            "icons8-discord-240.png",
            "Discord icon image link",
            "discordURL"
        )
    }
}

@Composable
fun SocialIconImageButton(
    socialName: String,
    pngImagePath: String,
    logoContentDescription: String,
    propertyKey: String,
    showName: Boolean = true
) {
    Column (
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // showName defaults to true, so the Discord entry shows its label above the icon.
        if (showName) {
            Text(
                socialName,
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // Clipping to a circle before clickable keeps the click area and ripple round rather than
        // square.
        Box(
            Modifier
                .clip(CircleShape)
                .clickable {
                    // The URL is looked up by property key at click time, not at composition.
                    // java.net.URI throws if the stored string is not a valid URI.
                    openWebpage(URI(getProperties(propertyKey)))
                },
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(pngImagePath),
                logoContentDescription,
                contentScale = ContentScale.Inside
            )
        }
    }
}

/**
 * Launcher settings section with login fields and game settings
 */
@Composable
fun LauncherSettingsSection() {
    // user data
    var username by remember {mutableStateOf(getDataProperties(createGameDirectory(),DATA_USERNAME))}
    // Each setting is read once, when the composable first enters composition. Later changes in
    // the data file are not picked up unless this section is recreated.
    var password by remember {mutableStateOf(getDataProperties(createGameDirectory(),DATA_PASSWORD))}
    // Any stored value other than exactly "true" loads as unchecked.
    var autoLogin by remember {mutableStateOf(getDataProperties(createGameDirectory(),DATA_AUTO_LOGIN) == "true")}
    var enable4kUI by remember {mutableStateOf(getDataProperties(createGameDirectory(),DATA_4K_UI_ENABLED) == "true")}
    // debug
    var debugStrings by remember {mutableStateOf(getDataProperties(createGameDirectory(),DATA_DEBUG_STRINGS_ENABLED) == "true")}
    var showObjectIds by remember {mutableStateOf(getDataProperties(createGameDirectory(),DATA_SHOW_OBJECT_IDS_ENABLED) == "true")}
    var showDebugExamine by remember {mutableStateOf(getDataProperties(createGameDirectory(),DATA_SHOW_DEBUG_EXAMINE_ENABLED) == "true")}
    // This flag is shared by both effects below. It is cleared by the credentials effect's first
    // run.
    var isInitialComposition by remember { mutableStateOf(true) }

    // Save login credentials on any change
    LaunchedEffect(username, password, autoLogin) {
        // On the first launch, the effect only clears the flag, so the credentials that were just
        // loaded are not applied again. Every later change to username, password or autoLogin
        // calls applyUserLoginCredentials with all three values.
        if (isInitialComposition) {
            // Skip the first invocation (during initial composition)
            isInitialComposition = false
        } else {
            // Apply login credentials for subsequent changes
            applyUserLoginCredentials(username, password, autoLogin)
        }
    }

    // Apply debug settings on any changes
    LaunchedEffect(debugStrings, showObjectIds, showDebugExamine) {
        // Skipped while still in the initial composition
        if(!isInitialComposition)
            // Runs only when the flag is already false at the moment this effect executes. When
            // that holds, all three debug flags are passed together, even if only one changed.
            applyDebugSettings(debugStrings, showObjectIds, showDebugExamine)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionHeader("Login Credentials")

        // Every keystroke both updates local state and writes to the data properties immediately.
        // The LaunchedEffect above then also fires for the same change.
        SettingsInputField(
            label = "Username",
            value = username,
            onValueChange = {
                username = it
                updateDataProperties(createGameDirectory(), DATA_USERNAME, it, true)
            },
            placeholderText = "Enter your username"
        )

        // isPasswordField masks only what is displayed; the stored and applied value is the plain
        // string.
        SettingsInputField(
            label = "Password",
            value = password,
            onValueChange = {
                password = it
                updateDataProperties(createGameDirectory(), DATA_PASSWORD, it, true)
            },
            placeholderText = "Enter your password",
            isPasswordField = true
        )

        // The Boolean is stored as "true" or "false". This matches the == "true" check used when
        // the value is loaded.
        SettingsCheckbox(
            label = "Enable Auto Login",
            checked = autoLogin,
            onCheckedChange = {
                autoLogin = it
                updateDataProperties(createGameDirectory(), DATA_AUTO_LOGIN, it.toString(), true)
            }
        )

        SectionSpacer()

        SectionHeader("Game Settings")

        // Enable 4K UI
        SettingsCheckbox(
            label = "Enable 4K UI",
            checked = enable4kUI,
            onCheckedChange = {
                enable4kUI = it
                updateDataProperties(createGameDirectory(), DATA_4K_UI_ENABLED, it.toString(), true)
                toggle4kUI(it)
            }
        )

        // Enable Debug Strings
        SettingsCheckbox(
            label = "Toggle Debug Strings",
            checked = debugStrings,
            onCheckedChange = {
                debugStrings = it
                updateDataProperties(createGameDirectory(), DATA_DEBUG_STRINGS_ENABLED, it.toString(), true)
            }
        )

        // Show Object IDs
        SettingsCheckbox(
            label = "Show Object IDs",
            checked = showObjectIds,
            onCheckedChange = {
                showObjectIds = it
                updateDataProperties(createGameDirectory(), DATA_SHOW_OBJECT_IDS_ENABLED, it.toString(), true)
            }
        )

        // Show Debug Examine
        SettingsCheckbox(
            label = "Show Debug Examine",
            checked = showDebugExamine,
            onCheckedChange = {
                showDebugExamine = it
                updateDataProperties(createGameDirectory(), DATA_SHOW_DEBUG_EXAMINE_ENABLED, it.toString(), true)
            }
        )
    }
}

/**
 * Reusable input field component for settings
 */
@Composable
fun SettingsInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholderText: String,
    isPasswordField: Boolean = false
) {
    // The field is fully controlled: it shows whatever value the caller passes and reports edits
    // through onValueChange. If the caller does not update the value, typing has no visible
    // effect.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(bottom = 4.dp),
            color = textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )

        // singleLine keeps Enter from inserting newlines and stops the field from growing
        // vertically.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = Color.Black.copy(alpha = 0.3f),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            singleLine = true,
            textStyle = TextStyle(
                color = textPrimary,
                fontSize = 12.sp
            ),
            visualTransformation = if (isPasswordField) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(primaryAccent),
            decorationBox = { innerTextField ->
                Box(
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder is drawn beneath the inner text field only while the value
                    // is empty, so it disappears as soon as a character is entered.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholderText,
                            color = textSecondary,
                            fontSize = 12.sp
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

/**
 * Reusable checkbox component for settings
 */
@Composable
fun SettingsCheckbox(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The whole row acts as one click target and flips the current value. Clipping comes before
    // clickable, so the ripple follows the 4.dp corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null onCheckedChange, the Checkbox only displays state. Clicks on it fall through
        // to the row's handler, so a toggle is never reported twice.
        Checkbox(
            checked = checked,
            onCheckedChange = null, // Click handled by parent
            colors = CheckboxDefaults.colors(
                checkedColor = primaryAccent,
                uncheckedColor = textSecondary,
                checkmarkColor = Color.White
            )
        )

        // The fixed gap separates the box from its label. The label itself is inside the clickable
        // row, so clicking the text also toggles.
        Spacer(modifier = Modifier.width(8.dp))

        Text(
            text = label,
            color = textPrimary,
            fontSize = 14.sp
        )
    }
}
