/*
 * A Voyager screen with the shared back top bar and two lines of text: the app title and a Persian
 * label followed by Constants.Version. The scaffold's padding is applied first, so the text clears
 * the top bar, and 20 dp more is added inside it.
 */
package screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import unnamed.Constants

class About : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        Scaffold(topBar = { ContentTopBar(navigator) }) { paddingValues ->
            Column(Modifier.padding(paddingValues).padding(20.dp)) {
                Text("VPN")
                Text("نسخه ${Constants.Version}")
            }
        }
    }
}
