/*
 * Draws the two ad-blocking switch rows. Each row is a single toggleable element with the Switch
 * role, so a tap anywhere on it runs the toggle built by ToggleBlockAds or ToggleBlockIrAds. Each
 * switch only shows its state's value; whether that value changes is up to the toggle.
 */
package screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
internal fun AdsCardContent(blockAdsState: MutableState<Boolean>, blockIrAdsState: MutableState<Boolean>) {
    Column(Modifier.padding(10.dp)) {
        AdsToggleRow("مسدود کردن تبلیغات", blockAdsState, ToggleBlockAds(blockAdsState))
        AdsToggleRow("مسدود کردن تبلیغات ایرانی", blockIrAdsState, ToggleBlockIrAds(blockIrAdsState))
    }
}

@Composable
private fun AdsToggleRow(label: String, state: MutableState<Boolean>, toggle: () -> Unit) {
    // The new value that onValueChange passes is ignored; the toggle lambda alone decides the
    // change.
    Row(
        Modifier.fillMaxWidth().toggleable(value = state.value, role = Role.Switch, onValueChange = { toggle() }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.padding(10.dp))
        Spacer(Modifier.weight(1f))
        // A null onCheckedChange keeps the Switch from taking its own clicks, so a tap runs the
        // row's toggle only once.
        Switch(checked = state.value, onCheckedChange = null)
    }
}
