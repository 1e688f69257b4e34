/*
 * Lets a signed-in user credit a chosen package to another user found by id. When the screen
 * starts it fetches the package list with the session token into state, shows a spinner while that
 * runs, and renders each package as a button that stores itself as the selection. The search
 * section above the list sends the typed id and fills a shared userId only when the returned
 * session's user id matches it. A non-null selection opens a confirm dialog that reads that userId
 * and the screen's loading flag, submits the purchase, and on success clears the selection and
 * pops the screen. Errors reported through each request's onError are shown with
 * UiState.snackError.
 */
package screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.lifecycle.LifecycleEffect
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import api.ApiHelper
import api.requests.models.BuyPackageAffiliate
import api.requests.models.ListPackages
import api.requests.models.Package
import api.requests.models.SearchSession
import api.requests.models.Session

import unnamed.Constants
import unnamed.UiState
import utils.BytesToString
import utils.SecondsToString
import utils.formatWithSeparator

/**
 * This screen lists the packages that can be credited. It finds a user by id and
 * confirms crediting the selected package to that user.
 */
class AffiliatePackages : Screen {

    /**
     * Builds the screen from four pieces of state kept across recompositions: the package list,
     * the selection, the confirmed user id and one loading flag. That flag is shared by the
     * initial list fetch and by the purchase in ConfirmDialog, so while a purchase runs the
     * package list is also replaced by a spinner.
     */
    @Composable
    override fun Content() {
        // The list is replaced by assigning a new value rather than changed in place, because
        // mutableStateOf only triggers recomposition on assignment; adding to the ArrayList
        // directly would not redraw the rows.
        val packages = remember{ mutableStateOf(ArrayList<Package>()) }
        // Null means no dialog. A Package row sets it, and the dialog's "No" button or a
        // successful purchase resets it to null.
        val selectedPackage = remember{ mutableStateOf<Package?>(null) }
        // This stays empty until a search in search() finds a user whose id matches; each new
        // search empties it first. The dialog shows whatever it holds.
        val userId = remember{ mutableStateOf("") }
        val loading = remember{ mutableStateOf(false) }
        val navigator = LocalNavigator.currentOrThrow

        // Runs when Voyager starts this screen, so the list is requested with the token of the
        // session current at that moment. onLogout pops this screen before calling
        // UiState.logout().
        LifecycleEffect(
            onStarted = {
                loading.value = true
                ListPackages (
                    UiState.session.value.token,
                    onSuccess = {
                        loading.value = false
                        // Only a 200 reply replaces the list. Any other reply keeps the previous
                        // list, which is empty on first load.
                        packages.value = it
                    },
                    onLogout = { navigator.pop(); UiState.logout() },
                    onError = {
                        loading.value = false
                        UiState.snackError = it
                    }
                )
            },
            onDisposed = {

            }
        )

        val scrollState = rememberScrollState()
        Scaffold(
            topBar = {
                ContentTopBar(navigator)
            }
        ) { paddingValues ->
            Surface(
                modifier = Modifier.padding(paddingValues)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                ) {
                    // search gets the screen's own userId state, so a matching lookup becomes
                    // visible to ConfirmDialog with no other wiring.
                    search(userId)

                    // While true only the spinner is shown, so no package row can be tapped until
                    // the list request or a purchase ends.
                    if (loading.value){
                        Box(
                            modifier = Modifier.fillMaxWidth().height(280.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(50.dp).padding(5.dp),
                                color = Constants.PrimaryColor
                            )
                        }
                    }
                    else {
                        Column {
                            packages.value.forEach{
                                Package(it, selectedPackage)
                            }
                        }
                    }
                }
            }
        }

        // The dialog opens as soon as a row is picked, even before any search. In that case userId
        // is empty, the message shows "ID:" with nothing after it, and the Yes button refuses to
        // submit.
        if (selectedPackage.value != null)
            ConfirmDialog(selectedPackage, loading, userId, navigator)
    }

    /**
     * This looks up a user by id. On a match it stores that user's id in userId.
     */
    @Composable
    private fun search(userId: MutableState<String>) {
        // These are local to search, so a lookup only swaps the Search button for a spinner and
        // leaves the package list usable. query holds the raw field text until a search rewrites
        // it.
        val query = remember{ mutableStateOf("") }
        val loading = remember{ mutableStateOf(false) }
        Column(
            modifier = Modifier.padding(30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            OutlinedTextField(
                value = query.value,
                onValueChange = {
                    query.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(
                    textAlign = TextAlign.Center,
                    textDirection = TextDirection.Ltr
                ),
                label = { Text("ID") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    focusedLabelColor = Constants.PrimaryColor,
                    focusedBorderColor = Constants.PrimaryColor,
                    cursorColor = Constants.PrimaryColor
                )
            )

            Spacer(modifier = Modifier.height(40.dp))

            if (loading.value){
                CircularProgressIndicator(
                    modifier = Modifier.height(50.dp).padding(5.dp),
                    color = Constants.PrimaryColor
                )
            }
            else {
                Button(
                    onClick = {
                        if (query.value == "") {
                            UiState.snackError = "ID field can't be empty"
                        }
                        else {
                            val typedId = query.value.trim()
                            if (typedId.isNullOrEmpty()) {
                                UiState.snackError = "Invalid ID"
                            } else {
                                // Hides the Search button until the reply arrives, so the same
                                // query cannot be sent twice at once.
                                loading.value = true
                                userId.value = ""
                                // The field is overwritten with the trimmed form, so the text shown
                                // is the exact value sent and later compared against the returned
                                // user id.
                                query.value = typedId
                                // Sends the trimmed id with the current token. onSuccess receives
                                // the reply as a JSON string, which is decoded here with
                                // ApiHelper.json into a Session.
                                SearchSession(
                                    UiState.session.value.token,
                                    typedId,
                                    onSuccess = {
                                        loading.value = false
                                        // The returned session is the found user's, and its
                                        // user id must match the typed id exactly.
                                        ApiHelper.json.decodeFromString(Session.serializer(), it).let {
                                            // The ids are compared as text, so a typed " 15 "
                                            // matches a user id whose text form is "15" only
                                            // because it was trimmed to "15" beforehand. On a
                                            // mismatch userId stays empty from the clearing above,
                                            // so the dialog cannot submit.
                                            if (it.user_id.toString() == typedId) {
                                                userId.value = it.user_id.toString()
                                            }
                                            else UiState.snackError = "Invalid ID"
                                        }
                                    },
                                    onError = {
                                        loading.value = false
                                        UiState.snackError = it
                                    }
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp)
                ) {
                    Text("Search")
                }
            }
        }
    }

    /**
     * Draws one tappable row per package. Tapping only records the package as selected, which
     * makes Content compose ConfirmDialog.
     */
    @Composable
    private fun Package(pkg: Package, selectedPackage: MutableState<Package?>) {
        val colors = ButtonDefaults.buttonColors(
            containerColor = Constants.PrimaryColorLight,
            contentColor = Color.Black
        )
        val shape = RoundedCornerShape(10.dp)
        // This value feeds both the shadow and the padding, so at 0f the rows have neither.
        // Raising it to 4f would add a 4.dp shadow and 4.dp of padding together.
        val elevation = 0f

        Button(
            onClick = {
                selectedPackage.value = pkg
            },
            modifier = Modifier
                .fillMaxWidth()
                .shadow(elevation = elevation.dp)
                .padding(elevation.dp),
            shape = shape,
            colors = colors
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The row order is name, price, time, then traffic, matching the dialog's wording.
                Text(pkg.name)
                // Price, time and traffic go through the same three helpers the dialog text uses,
                // so a row and its confirmation show the same figures.
                Text(pkg.price.toString().formatWithSeparator(','))
                Text(SecondsToString(pkg.seconds))
                Text(BytesToString(pkg.bytes))
            }
        }
    }

    /**
     * Shows the purchase confirmation over the screen. Content composes it only while selected
     * holds a package, and the !! reads below rely on that.
     */
    @Composable
    fun ConfirmDialog(
        selected: MutableState<Package?>,
        loading: MutableState<Boolean>,
        userId: MutableState<String>,
        navigator: Navigator
    ) {
        Box(
            modifier = Modifier.fillMaxHeight()
                .fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            // This half-transparent, background-coloured layer is composed first in the Box, so it
            // dims the area it covers. The Card, composed after it, is drawn on top at full
            // opacity.
            Surface(
                modifier = Modifier.fillMaxHeight()
                    .fillMaxWidth()
                    .alpha(0.5f),
                color = MaterialTheme.colorScheme.background
            ) {}
            Card {
                Column(
                    modifier = Modifier.padding(30.dp)
                ) {
                    Text(
                        "Are you sure you want to give this 👆 offer to ID:${userId.value} for ${selected.value!!.price.toString().formatWithSeparator(',')}, ${SecondsToString(selected.value!!.seconds)} and ${BytesToString(selected.value!!.bytes)}?",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        horizontalArrangement = Arrangement.SpaceAround
                    ) {
                        // While a purchase runs, both buttons give way to a spinner, so the
                        // request can be neither cancelled nor sent a second time.
                        if(loading.value) {
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    color = Constants.PrimaryColor
                                )
                            }
                        }
                        else {
                            // "No" only clears the selection, which removes the dialog. userId is
                            // kept, so picking another package reuses the user already found.
                            Button(
                                onClick = {
                                    selected.value = null
                                },
                                shape = CutCornerShape(50)
                            ) {
                                Text("No")
                            }
                            // Sends the selected package's id, the session token and the user id
                            // confirmed by search. On success the selection is cleared before this
                            // screen is popped off the navigator. On error, loading is reset so
                            // the buttons come back.
                            Button(
                                onClick = {
                                    if (userId.value.isEmpty()) { UiState.snackError = "Invalid ID"; return@Button }
                                    loading.value = true
                                    BuyPackageAffiliate(
                                        selected.value!!.id,
                                        UiState.session.value.token,
                                        userId.value,
                                        onSuccess = {
                                            loading.value = false
                                            UiState.snack = "Offer submitted successfully ✅"
                                            selected.value = null
                                            navigator.pop()
                                        },
                                        onError = {
                                            loading.value = false
                                            // Errors show the server's message text, and the
                                            // dialog stays open so the user can retry or cancel.
                                            UiState.snackError = it
                                        }
                                    )
                                },
                                shape = CutCornerShape(50)
                            ) {
                                Text("Yes")
                            }
                        }
                    }
                }
            }
        }
    }
}
