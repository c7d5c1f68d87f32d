/*
 * Small composables shared by the launcher panels: a spacer, a section header, an accent button, a
 * label-and-value row, detail text, and an input field bound to a stored setting. All of them take
 * their colours from primaryAccent, textPrimary and textSecondary, so every section looks alike.
 * SectionSubHeadAndInputField joins the UI to the data properties file in the game directory. It
 * reads the key's value once into Compose state and writes each edit back through
 * updateDataProperties.
 */
package ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import props.getDataProperties
import props.updateDataProperties
import utils.createGameDirectory

@Composable
fun SectionSpacer(height: Dp = 16.dp) {
    Spacer(Modifier.height(height))
}

@Composable
fun SectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(bottom = 8.dp),
        color = primaryAccent,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Accent button; disabled it turns grey so the state reads at a glance.
 */
@Composable
fun StyledButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Only the colours, shape and padding change from the Material button; onClick and enabled are
    // passed through unchanged.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = primaryAccent,
            contentColor = Color.Black,
            disabledBackgroundColor = textSecondary.copy(alpha = 0.3f),
            disabledContentColor = textPrimary
        )
    ) {
        Text(text = text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp)
    }
}

@Composable
fun SubHeadSubText(label: String, text: AnnotatedString) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // No colour is set here, so the AnnotatedString's own spans or the theme decide how the
        // value looks.
        Text(text = text, fontSize = 14.sp)
    }
}

@Composable
fun SectionDetailText(text: String) {
    Text(text = text, color = textSecondary, fontSize = 12.sp)
}

/**
 * Input field bound to the data property [key]: shows its stored value and saves every edit.
 */
@Composable
fun SectionSubHeadAndInputField(label: String, placeholder: String, key: String) {
    // remember keeps the first read: if other code changes the stored value while this field is
    // shown, the field does not update until it leaves and re-enters composition.
    var value by remember { mutableStateOf(getDataProperties(createGameDirectory(), key)) }

    // The edit updates the state first so the field shows the keystroke at once, and then persists
    // it, so each keystroke causes one property write.
    SettingsInputField(
        label = label,
        value = value,
        onValueChange = {
            value = it
            updateDataProperties(createGameDirectory(), key, it, true)
        },
        placeholderText = placeholder
    )
}
