/*
 * Shows a screen where the user types a referral id and submits it through ApiReferral, using the
 * current session token. One `loading` flag, held on the screen instance, is shared by the form
 * and the request callbacks. Pressing the button sets the flag first, which swaps the button for a
 * spinner, and then starts the request. Either callback clears the flag again. Success also posts
 * a message and pops the screen; an error posts an error message and keeps the screen open for
 * another try.
 */
package screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import api.requests.models.ApiReferral

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import unnamed.Constants
import unnamed.UiState

@OptIn(ExperimentalMaterial3Api::class)
class Referral : Screen {

    /**
     * Lives as a field rather than in `remember`, so the form and the callbacks in primaryClick
     * share one flag. Reading it inside form subscribes that composable to its changes.
     */
    private val loading = mutableStateOf(false)

    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(text = "Add Referral") },
                    navigationIcon = {
                        IconButton(onClick = {
                            navigator.pop()
                        }) {
                            Icon(Icons.Default.ArrowBack, contentDescription = null)
                        }
                    },
                )
            },
            bottomBar = { }
        ) {
            // Applies the Scaffold's inner padding so the content does not sit under the top bar.
            Column(
                modifier = Modifier.padding(it),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Fills the remaining space and centers the form both ways, with 30dp margins on
                // the sides only.
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth()
                        .padding(start = 30.dp, end = 30.dp, top = 0.dp, bottom = 0.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    form()
                }
            }
        }
    }

    @Composable
    private fun form() {
        // Remembered per composition, so the typed id starts empty whenever the form re-enters
        // composition. It is passed as a MutableState, so primaryClick reads the text as it is at
        // click time.
        val userId = remember { mutableStateOf("") }
        val navigator = LocalNavigator.currentOrThrow

        // The Number keyboard type only picks the keyboard; onValueChange stores any text it
        // receives unchanged.
        OutlinedTextField(
            value = userId.value,
            onValueChange = { userId.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(textAlign = TextAlign.Center, textDirection = TextDirection.Ltr),
            label = { Text("Referral Id") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number
            ),
            colors = TextFieldDefaults.outlinedTextFieldColors(
                focusedBorderColor = Constants.PrimaryColor,
                cursorColor = Constants.PrimaryColor,
                focusedLabelColor = Constants.PrimaryColor
            ),
        )

        Spacer(Modifier.height(30.dp))

        // While a request is pending, the spinner takes the button's place, so the button cannot
        // be pressed a second time.
        if(loading.value) {
            CircularProgressIndicator(
                modifier = Modifier.height(100.dp).padding(30.dp),
                color = Constants.PrimaryColor
            )
        } else {
            Button(
                onClick = {
                    loading.value = true
                    primaryClick(userId, navigator)
                },
                modifier = Modifier.fillMaxWidth().height(50.dp)
            ) {
                Text("Done")
            }

            // This trailing gap is only laid out together with the button, not under the spinner.
            Spacer(Modifier.height(10.dp))
        }
    }

    /**
     * Sends the stored session token and the raw field text, with no trimming or check for empty
     * input. Both callbacks put the value they receive into a UiState message slot and reset
     * `loading`.
     */
    fun primaryClick(userId: MutableState<String>, navigator: Navigator) {
        ApiReferral(
            token = UiState.session.value.token,
            userId = userId.value,
            onSuccess = {
                UiState.snack = it
                loading.value = false
                navigator.pop()
            },
            onError = {
                UiState.snackError = it
                loading.value = false
            }
        )
    }
}
