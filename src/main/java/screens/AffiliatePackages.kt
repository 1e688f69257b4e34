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

import api.requests.models.Package

import unnamed.Constants

/**
 * This screen lists the packages that can be credited. It finds a player by phone number and
 * confirms crediting the selected package to that player.
 */
class AffiliatePackages : Screen {

    /**
     * It holds the state shared by the search, the list and the confirm dialog.
     */
    @Composable
    override fun Content() {
        // The whole list is replaced on a successful load rather than filled in place, because
        // only assigning a new value makes the list recompose.
        val packages = remember{ mutableStateOf(ArrayList<Package>()) }
        val selectedPackage = remember{ mutableStateOf<Package?>(null) }
        // This stays empty until a search in search() finds a player whose phone matches. The
        // dialog shows whatever it holds.
        val userId = remember{ mutableStateOf("") }
        // This flag is shared by the package load and by the credit request in ConfirmDialog.
        // While a credit is being sent, the list also shows its spinner.
        val loading = remember{ mutableStateOf(false) }
        val navigator = LocalNavigator.currentOrThrow

        // onStarted runs each time the screen starts, so the list is fetched again whenever the
        // screen becomes active.
        LifecycleEffect(
            onStarted = {
                loading.value = true
                ServerRequester.doAuthenticatedRequest (
                    method = Methods.GET,
                    route = "/packages",
                    query = mapOf(),
                    body = mapOf(),
                    redirectToHome = true,
                    onResponse = {
                        loading.value = false
                        if (it?.getAsInt("code") == 200) {
                            // Only code 200 replaces the list. Any other code keeps the previous
                            // list, which is empty on first load.
                            packages.value = it!!.get("message").asJsonArray.toPackagesList()
                        }
                    },
                    onFailure = {
                        loading.value = false
                        when(it) {
                            is SocketTimeoutException -> {
                                // A timeout gets its own message, while no connection and server
                                // off share one message.
                                toast(Constants.TIMEOUT, LENGTH_LONG)
                            }
                            is NoInternetException,
                            is ServerOffException -> {
                                toast(Constants.NO_INTENET, LENGTH_LONG)
                            }
                            else -> {
                                // Only failures not matched above are logged before the generic
                                // message.
                                it.printStackTrace()
                                toast(Constants.UNKNOWN_ERROR, LENGTH_LONG)
                            }
                        }
                    }
                )
            },
            onDisposed = {

            }
        )

        val scrollState = rememberScrollState()
        Scaffold(
            topBar = {
                TopBar(
                    title = "Packages",
                    back = {
                        navigator.pop()
                    }
                )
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
                    // The search box scrolls together with the list because both are in the same
                    // scrolling column.
                    search(userId)

                    if (loading.value){
                        // A fixed 280dp height keeps the spinner's area from collapsing while the
                        // list is empty.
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

        // The dialog is drawn after the Scaffold so it sits on top of it. It is shown only while a
        // package is selected, and "No" or a successful submit clears the selection.
        if (selectedPackage.value != null)
            ConfirmDialog(selectedPackage, loading, userId, navigator)
    }

    /**
     * This looks up a player by phone number. On a match it stores that player's id in userId.
     */
    @Composable
    private fun search(userId: MutableState<String>) {
        val query = remember{ mutableStateOf("") }
        // This spinner is separate from the screen's own loading flag, so a search does not hide
        // the package list.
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
                label = { Text("Phone number") },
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
                            toast("ID field can't be empty")
                        }
                        else {
                            val phoneNumber = query.value.parsePhoneNumber()
                            if (phoneNumber.isNullOrEmpty()) {
                                toast("Invalid phone number")
                            } else {
                                loading.value = true
                                // The field is overwritten with the parsed form, so the text shown
                                // is the exact value sent and later compared against the returned
                                // phone.
                                query.value = phoneNumber
                                ServerRequester.doAuthenticatedRequest(
                                    method = Methods.GET,
                                    route = "/players",
                                    query = mapOf("number" to phoneNumber),
                                    body = mapOf(),
                                    redirectToHome = true,
                                    onResponse = {
                                        loading.value = false
                                        if (it?.getAsInt("code") == 200) {
                                            val players = it!!.get("message").asJsonArray
                                            // Only the first returned player is checked, and it
                                            // must match the parsed number exactly. If conversion
                                            // yields null, nothing is set and no message is shown.
                                            players[0].toPlayerObject()?.let {
                                                if (it.phone == phoneNumber) {
                                                    userId.value = it.id
                                                }
                                                else toast("Invalid phone number")
                                            }
                                        } else {
                                            // Any non-200 code is reported as an invalid number,
                                            // not as a server error.
                                            toast("Invalid phone number")
                                        }
                                    },
                                    onFailure = {
                                        loading.value = false
                                        when(it) {
                                            is SocketTimeoutException -> {
                                                toast(Constants.TIMEOUT, LENGTH_LONG)
                                            }
                                            is NoInternetException,
                                            is ServerOffException -> {
                                                toast(Constants.NO_INTENET, LENGTH_LONG)
                                            }
                                            else -> {
                                                it.printStackTrace()
                                                toast(Constants.UNKNOWN_ERROR, LENGTH_LONG)
                                            }
                                        }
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
     * This draws one package as a button. A tap makes it the selected package, which opens the
     * confirm dialog.
     */
    @Composable
    private fun Package(pkg: Package, selectedPackage: MutableState<Package?>) {
        val colors = ButtonDefaults.buttonColors(
            containerColor = Constants.PrimaryColorLight,
            contentColor = Color.Black
        )
        val shape = RoundedCornerShape(10.dp)
        // This single value drives both the shadow and the padding. At 0, neither has any effect.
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
                // The row order is USD amount, weeks, then GHS amount with two decimals, matching
                // the dialog's wording.
                Text(pkg.amount_usd.toCommaString())
                Text(pkg.weeks.toString())
                Text(pkg.amount_ghs.toTwoDecimalsCommaString())
            }
        }
    }

    /**
     * This confirms the offer and posts the credit. On success it shows a toast, clears the
     * selection and leaves the screen.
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
            // A half-transparent layer in the background colour dims the screen behind the card.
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
                    // The `!!` relies on the dialog being composed only while a package is
                    // selected (see Content).
                    Text(
                        "Are you sure you want to give this 👆 offer to ID:${userId.value} for ${selected.value!!.amount_usd.toCommaString()}$ and ${selected.value!!.amount_ghs.toTwoDecimalsCommaString()} GHS?",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        horizontalArrangement = Arrangement.SpaceAround
                    ) {
                        // While the request is pending, both buttons are replaced by a spinner, so
                        // it cannot be sent twice or dismissed mid-flight.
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
                            Button(
                                onClick = {
                                    selected.value = null
                                },
                                shape = CutCornerShape(50)
                            ) {
                                Text("No")
                            }
                            Button(
                                onClick = {
                                    val player = PlayerCredit(
                                        usd_amount = selected.value!!.amount_usd.toFloat(),
                                        weeks = selected.value!!.weeks,
                                        player_id = userId.value
                                    )
                                    loading.value = true
                                    ServerRequester.doAuthenticatedRequest(
                                        method = Methods.POST,
                                        route = "/affiliate/credit",
                                        query = mapOf(),
                                        body = player.toJsonMap(),
                                        redirectToHome = true,
                                        onResponse = {
                                            loading.value = false
                                            when (it?.getAsInt("code")) {
                                                // The selection is cleared before popping so the
                                                // dialog is gone on this screen as it leaves.
                                                200 -> {
                                                    toast("Offer submitted successfully ✅", LENGTH_LONG)
                                                    selected.value = null
                                                    navigator.pop()
                                                }
                                                else -> {
                                                    // Non-200 replies show the server's "message" text,
                                                    // and the dialog stays open so the user can retry or
                                                    // cancel.
                                                    toast("${it?.get("message")?.asString}", LENGTH_LONG)
                                                }
                                            }
                                        },
                                        onFailure = {
                                            loading.value = false
                                            when(it) {
                                                is SocketTimeoutException -> {
                                                    toast(Constants.TIMEOUT, LENGTH_LONG)
                                                }
                                                is NoInternetException,
                                                is ServerOffException -> {
                                                    toast(Constants.NO_INTENET, LENGTH_LONG)
                                                }
                                                else -> {
                                                    it.printStackTrace()
                                                    toast(Constants.UNKNOWN_ERROR, LENGTH_LONG)
                                                }
                                            }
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
