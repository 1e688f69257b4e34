/*
 * A Material 3 top app bar titled VPN whose navigation button pops the current screen off the
 * given Voyager navigator.
 */
package screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator

/**
 * Top bar of an inner screen; its button goes back.
 */
@Composable
fun ContentTopBar(navigator: Navigator) {
    TopAppBar(
        title = { Text("VPN") },
        navigationIcon = {
            IconButton(onClick = { navigator.pop() }) {
                // The description gives screen readers a label for the icon-only button.
                Icon(Icons.Filled.ArrowBack, contentDescription = "back")
            }
        }
    )
}
