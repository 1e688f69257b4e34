/*
 * Fetches the current session's bought packages through GetPackagesHistory each time the screen
 * starts and lists them as cards. Content keeps two remembered states, the package list and a
 * loading flag. The request callbacks write to both: success replaces the list and clears loading,
 * while failure sets UiState.snackError, clears loading and pops back. The column then picks what
 * to draw from those two values: a spinner while loading, a message for an empty finished result,
 * and otherwise one PackageView per package.
 */
package screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import api.requests.models.BoughtPackage
import api.requests.models.GetPackagesHistory
import cafe.adriel.voyager.core.lifecycle.LifecycleEffect
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import unnamed.Constants
import unnamed.UiState
import utils.BytesToString
import utils.SecondsToString

/**
 * The class holds no fields; all screen state lives in values remembered inside Content, so it
 * belongs to the composition, not to the Screen instance.
 */
class PackagesHistory : Screen
{

    @Composable
    @OptIn (ExperimentalMaterial3Api::class)
    override fun Content()
    {

        // onSuccess assigns a whole new list instead of adding to this ArrayList, because Compose
        // only sees the reference change; in-place additions would not trigger recomposition.
        val packages = remember { mutableStateOf(arrayListOf<BoughtPackage>())  }

        // Starts true so the spinner shows before any response arrives, and both callbacks set it
        // false, so the empty-list message cannot flash before the request finishes.
        val loading = remember { mutableStateOf(true)  }

        // currentOrThrow throws if no Voyager navigator is in the composition; the navigator is
        // needed by the error callback and the back button to pop this screen.
        val navigator = LocalNavigator.currentOrThrow

        // onStarted sends a new request every time the screen starts.
        LifecycleEffect (
            onStarted =
            {
                GetPackagesHistory(
                    token = UiState.session.value.token,
                    onSuccess =
                    {
                        list ->

                        packages.value = list
                        loading.value  = false
                    },
                    onError =
                    {
                        error ->

                        UiState.snackError = error
                        loading.value = false

                        navigator.pop()
                    }
                )
            },
            onDisposed = { }
        )

        // Remembered so the scroll position survives recomposition; the column scrolls as a whole,
        // so every card is composed at once rather than lazily.
        val scrollState = rememberScrollState()

        Scaffold (
            topBar = { TopAppBar (
                title = { Text("Packages history") },
                navigationIcon = { IconButton(
                    onClick = { navigator.pop() },
                    content = { Icon (
                        imageVector        = Icons.Default.ArrowBack,
                        contentDescription = null
                    )}
                )},
                actions = { IconButton (
                    onClick  = { },
                    content  = { Icon(imageVector = Icons.Default.Info, contentDescription = null) },
                    modifier = Modifier.alpha(0f).background(Color.Red, RoundedCornerShape(15.dp))
                )}
            )},
            content = { innerPadding -> Column(
                modifier            = Modifier
                                        .padding(innerPadding)
                                        .fillMaxSize()
                                        .padding(horizontal = 20.dp)
                                        .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(15.dp)
            )
            {
                // The spinner sits at the top of the scrolling column, above anything else in it.
                if (loading.value)
                {
                    CircularProgressIndicator(color = Color.Red)
                }

                // Both conditions are needed: an empty list alone is also true before the first
                // response. For example, while loading is true only the spinner shows, and after a
                // successful response with zero packages loading is false and this message shows.
                if (packages.value.isEmpty() && !loading.value)
                {
                    Column (Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally)
                    {
                        Row (Modifier.padding(30.dp), verticalAlignment = Alignment.CenterVertically)
                        {
                            Icon(
                                imageVector        = Icons.Default.Info,
                                contentDescription = null,
                                modifier = Modifier.size(30.dp)
                            )
                            // Small fixed gap between the 30 dp info icon and the message text.
                            Spacer(Modifier.width(5.dp))
                            Text("No packages data!", style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium))
                        }
                    }
                }

                // Cards follow the order of the list returned by the request; nothing is drawn
                // here until onSuccess replaces the initial empty list.
                packages.value.forEach {

                    PackageView(it)
                }
            }}
        )
    }

    // Shows one bought package as a full-width card: id, package and expiry on the left; traffic,
    // price, used traffic and remaining time on the right.
    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    internal fun PackageView(bp: BoughtPackage)
    {
        // Uses the light primary color with black content, so the Button reads as a tinted card
        // rather than an action.
        val colors = ButtonDefaults.buttonColors (
            containerColor = Constants.PrimaryColorLight,
            contentColor   = Color.Black
        )

        val shape = RoundedCornerShape(10.dp)

        // Full width, so the inner weighted Spacer has room to split the card into left and right
        // columns.
        val modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 0.dp)
            .padding(0.dp)

        // A Button with an empty onClick, used for its shape, colors and padding; tapping a card
        // does nothing.
        Button (
            onClick  = { },
            modifier = modifier,
            shape    = shape,
            colors   = colors,
            content  =
            {
                Column (Modifier.fillMaxWidth())
                {
                    Row (horizontalArrangement = Arrangement.SpaceBetween)
                    {
                        Column()
                        {
                            // Left column shows fields straight from the model with no formatting.
                            Text("Id:    ${bp.id}",            style = TextStyle(textAlign = TextAlign.Start))
                            Text("Package: ${bp.pack.name}",   style = TextStyle(textAlign = TextAlign.Start))
                            Text("Expires: ${bp.expires_at}",  style = TextStyle(textAlign = TextAlign.Start))
                        }
                        // The weighted Spacer takes all leftover width, pushing the right column
                        // against the card's end edge whatever the text lengths.
                        Spacer(Modifier.weight(1f))

                        Column (horizontalAlignment = Alignment.End)
                        {
                            // Traffic and used amounts go through BytesToString, while price and
                            // expiry are printed as stored.
                            Text("Traffic: ${BytesToString(bp.traffic)}", style = TextStyle(textAlign = TextAlign.Start))
                            Text("Price:  ${bp.pack.price}",  style = TextStyle(textAlign = TextAlign.Start))
                            Text("Used: ${BytesToString(bp.used)}", style = TextStyle(textAlign = TextAlign.Start))
                            // remaining_time goes through SecondsToString before being shown.
                            Text("Remaining:  ${SecondsToString(bp.remaining_time)}",  style = TextStyle(textAlign = TextAlign.Start))
                        }
                    }
                }

            }
        )
    }

}
