/*
 * Draws one radio row per theme label, reading and writing the chosen theme in UiState.theme,
 * which App reads to pick its colors.
 */
package screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import config.Config
import unnamed.UiState

/**
 * One radio row per label; the label at index i picks Config.Theme.values()[i].
 */
@Composable
internal fun ThemeCardContent(themes: List<String>) {
    Column(Modifier.padding(10.dp)) {
        themes.forEachIndexed { i, label ->
            val theme = Config.Theme.values()[i]
            // The whole row is one selectable element with the radio role; the RadioButton's
            // onClick is null, so it takes no clicks of its own.
            Row(
                Modifier.fillMaxWidth().selectable(
                    selected = UiState.theme.value == theme,
                    onClick = { UiState.theme.value = theme },
                    role = Role.RadioButton
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = UiState.theme.value == theme, onClick = null, modifier = Modifier.padding(10.dp))
                Text(label)
            }
        }
    }
}
