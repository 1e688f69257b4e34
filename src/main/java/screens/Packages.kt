/*
 * Shows the packages on offer, lets the user pick one and confirm a purchase. Each time the screen
 * starts, it sets the shared loading flag and fetches the list with the session token. Picking a
 * package fills the selected state, which opens the confirmation dialog. Buying starts the
 * purchase, and its success callback pops this screen with a snack message. Cancelling only clears
 * the selection.
 */
package screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.lifecycle.LifecycleEffect
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import api.requests.models.ListPackages
import api.requests.models.Package
import unnamed.Constants
import unnamed.UiState
import utils.BytesToString
import utils.SecondsToString

/**
 * Lista de pacotes oferecidos
 *
 * Comprar pacote
 */
@Suppress("FunctionName")
class Packages : Screen {
    @Composable
    override fun Content() {

        // The fetch callback replaces the whole list, so Compose sees the change and recomposes.
        val packages = remember { mutableStateOf(ArrayList<Package>()) }
        // A non-null value means the confirmation dialog is open. Both dialog buttons set it back
        // to null.
        val selected = remember { mutableStateOf<Package?>(null) }
        // Starts true and is set to true again on every start. Both fetch callbacks here set it
        // back to false.
        val loading = remember { mutableStateOf(true) }
        // The second callback of the start pops this screen and logs out.
        val navigator = LocalNavigator.currentOrThrow

        //Atualizar estado do botão ao retornar
        LifecycleEffect(onStarted = { loading.value = true
                                      ListPackages(UiState.session.value.token,
                                                   { value -> packages.value = value; loading.value = false },
                                                   { navigator.pop(); UiState.logout() },
                                                   { err -> UiState.snackError = err; loading.value = false } ) },
                        onDisposed = {})

        // Remembered so the scroll position survives recomposition while loading changes.
        val scrollState = rememberScrollState()
        Scaffold(topBar = { ContentTopBar(navigator) },
                 bottomBar = { ContentBottomBar(loading, navigator) },
                 content = { ContentBody(scrollState, loading, packages, this, selected) } )

        //Confirm dialog
        if(selected.value != null)
            // Composed only while a package is selected. This keeps BuyAction's non-null read of
            // the selection from failing.
            ConfirmDialog(selected, loading, navigator)
    }

    //Progress while a request runs, otherwise the way to the bought packages
    @Composable
    private fun ContentBottomBar(loading: MutableState<Boolean>, navigator: Navigator) {
        BottomAppBar {
            // Loading is true both while the list is fetched and while a purchase runs. In both
            // cases the history button is replaced by a progress bar, so it cannot be pushed
            // mid-request.
            if (loading.value)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Constants.PrimaryColor)
            else
                Button(onClick = { navigator.push(PackagesHistory()) }, modifier = Modifier.fillMaxWidth()) { Text("تاریخچه خرید") }
        }
    }

    //The packages on offer, one button each
    @Composable
    private fun ContentBody(scrollState: ScrollState, loading: MutableState<Boolean>, packages: MutableState<ArrayList<Package>>,
                            screen: Screen?, selected: MutableState<Package?>) {
        // The fixed top and bottom padding keeps the list clear of the bars. The column scrolls
        // when there are more packages than fit.
        Column(modifier = Modifier.padding(top = 64.dp, bottom = 80.dp).padding(horizontal = 20.dp).verticalScroll(scrollState),
               verticalArrangement = Arrangement.spacedBy(10.dp),
               horizontalAlignment = Alignment.CenterHorizontally) {
            // The spinner shows only on the first load, when the list is still empty. On a later
            // start, or during a purchase, the old list stays visible and only the bottom bar
            // shows progress.
            if (loading.value && packages.value.isEmpty())
                CircularProgressIndicator(color = Constants.PrimaryColor)
            // Calls the private Package composable below, giving one button per package in list
            // order.
            packages.value.forEach { Package(it, selected) }
        }
    }

    //Button that selects a package
    @Composable
    private fun Package(p: Package, selectedPackage: MutableState<Package?>) {
        val colors = ButtonDefaults.buttonColors(containerColor = Constants.PrimaryColorLight,
                                                 contentColor = Color.Black)
        val shape = RoundedCornerShape(10.dp)
        // Clicking only records this package as selected. Nothing is bought until the dialog
        // confirms.
        Button(onClick = { selectedPackage.value = p },
               modifier = Modifier.fillMaxWidth().shadow(0.dp).padding(0.dp),
               shape = shape,
               colors = colors) {
            // Size and duration go through BytesToString and SecondsToString. The price is printed
            // as it is, and the fields are separated by two spaces.
            Text("${p.name}  ${BytesToString(p.bytes)}  ${SecondsToString(p.seconds)}  ${p.price}")
        }
    }

    @Composable
    fun ConfirmDialog(selected: MutableState<Package?>, loading: MutableState<Boolean>, navigator: Navigator) {
        // Fills the screen so the dimmed surface covers the content behind the centred card.
        Box(modifier = Modifier.fillMaxHeight().fillMaxHeight(), contentAlignment = Alignment.Center) {
            //Dimmed background behind the dialog
            Surface(modifier = Modifier.fillMaxHeight().fillMaxWidth().alpha(0.5f),
                    color = MaterialTheme.colorScheme.background) {}
            Card {
                Column {
                    Row {
                        // Clears the selection, which removes the dialog and starts no request.
                        Button(onClick = ClearSelection(selected)) { Text("Cancelar") }
                        // Sets loading, sends the purchase for the selected id, then clears the
                        // selection so the dialog closes. The user sees the progress bar until the
                        // request either pops the screen or shows an error snack and stops
                        // loading.
                        Button(onClick = BuyAction(loading, selected, navigator)) { Text("Comprar") }
                    }
                }
            }
        }
    }
}
