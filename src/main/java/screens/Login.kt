/*
 * Shows a screen where the user either signs in or signs up with a username and password, chosen
 * by a mode flag that a text button toggles. Content holds that flag and passes it to form. form
 * owns the typed text and hands it to primaryClick, which calls ApiHelper.signin or
 * ApiHelper.signup. The screen-level loading flag swaps the buttons for a spinner from the click
 * until either callback clears it. On success the session in UiState is replaced and the screen
 * pops itself.
 */
package screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.painterResource

import api.ApiHelper
import api.requests.models.Session

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import unnamed.Constants
import unnamed.UiState

class Login : Screen {
    /**
     * Not wrapped in remember, because it is a field of the Screen object and lives as long as
     * that object does. form reads it, and the ApiHelper callbacks in primaryClick write it.
     */
    private val loading = mutableStateOf(false)

    @OptIn(ExperimentalMaterial3Api::class, ExperimentalResourceApi::class)
    @Composable
    override fun Content() {
        // currentOrThrow throws if this screen is composed outside a Voyager Navigator. The
        // navigator is needed here for the back button.
        val navigator: Navigator = LocalNavigator.currentOrThrow
        // The mode flag starts as false, so the screen opens in sign-up mode; true means sign-in.
        // It is remembered here and passed down so that form and primaryClick share one value.
        val login = remember { mutableStateOf(false) }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("") },
                    navigationIcon = {
                        IconButton(onClick = {
                            navigator.pop()
                        }) {
                            Icon(Icons.Filled.ArrowBackIosNew, contentDescription = "یاگ")
                        }
                    }
                )
            }
        ) { innerPadding ->
            Column(Modifier.padding(innerPadding)) {
                // The 160dp bottom padding shrinks the area that Arrangement.Center works in. This
                // places the logo and form 80dp above the true vertical centre.
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 160.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The image is loaded from the compose resources by file path, so renaming
                    // that resource breaks this call.
                    Image(
                        painterResource("icon-foreground.png"), contentDescription = "Sample",
                        modifier = Modifier
                            .width(160.dp)
                            .height(160.dp)
                    )

                    form(login)
                }
            }

        }

    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun form(login: MutableState<Boolean>) {
        // The username and password are remembered inside form. They keep their text across
        // recompositions and when the mode is toggled, but reset if form leaves the composition.
        val username = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val navigator: Navigator = LocalNavigator.currentOrThrow

        OutlinedTextField(keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            modifier = Modifier.fillMaxWidth(),
            value = username.value,
            onValueChange = { username.value = it },
            label = { Text("نام کاربری") },
            singleLine = true,
            colors = TextFieldDefaults.outlinedTextFieldColors(
                cursorColor = Constants.PrimaryColor,
                focusedBorderColor = Constants.PrimaryColor,
                focusedLabelColor = Constants.PrimaryColor,
            )
        )
        OutlinedTextField(keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
            value = password.value,
            visualTransformation = PasswordVisualTransformation(),
            onValueChange = { password.value = it },
            label = { Text("رمز عبور") },
            singleLine = true,
            colors = TextFieldDefaults.outlinedTextFieldColors(
                cursorColor = Constants.PrimaryColor,
                focusedBorderColor = Constants.PrimaryColor,
                focusedLabelColor = Constants.PrimaryColor,
            )
        )
        Spacer(Modifier.height(40.dp))
        // While a request is in flight, both buttons are replaced by the spinner. This stops a
        // second request from being started until a callback sets loading back to false.
        if (!loading.value) {
            Button(
                onClick = {
                    loading.value = true; primaryClick(
                    login,
                    username,
                    password,
                    navigator
                )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
            ) {
                // The primary button's label follows the mode: "ورود" when login is true, "ثبت
                // نام" otherwise.
                if (login.value) {
                    Text("ورود", fontWeight = FontWeight.Bold)
                } else {
                    Text("ثبت نام", fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(10.dp))
            // This button flips the mode without sending anything. Its label is always the
            // opposite of the primary button's, so it offers the other action.
            TextButton(
                onClick = { login.value = !login.value },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
            ) {
                if (!login.value) {
                    Text("ورود", fontWeight = FontWeight.Bold)
                } else {
                    Text("ثبت نام", fontWeight = FontWeight.Bold)
                }
            }
        } else {
            CircularProgressIndicator(
                modifier = Modifier
                    .height(100.dp).padding(30.dp), color = Constants.PrimaryColor,
            )
        }
    }

    /**
     * Sends the current field values and the existing session token from UiState. The mode flag
     * decides between signin and signup. The success callback receives a Session, and the failure
     * callback receives a value stored in UiState.snackError.
     */
    fun primaryClick(
        login: MutableState<Boolean>,
        username: MutableState<String>,
        password: MutableState<String>,
        navigator: Navigator
    ) {
        // With login true, signin is called. With login false, signup is called with the same
        // arguments and the same callback shape, differing only in the success message.
        if (login.value) {
            ApiHelper.signin(
                username.value,
                password.value,
                UiState.session.value.token,
                { it: Session ->
                    UiState.snack = "ورود موفق"
                    // loading is cleared before navigating, so the spinner is gone if this Screen
                    // object is shown again.
                    loading.value = false
                    UiState.session.value = it
                    // The new session is stored before the pop, so the screen returned to already
                    // sees the updated UiState.session.
                    navigator.pop()
                },
                {
                    UiState.snackError = it
                    // On failure the screen stays open with the typed values kept, and the buttons
                    // come back for another try.
                    loading.value = false
                })
        } else {
            ApiHelper.signup(
                username.value,
                password.value,
                UiState.session.value.token,
                { it: Session ->
                    UiState.snack = "ثبت نام موفق"
                    loading.value = false
                    UiState.session.value = it
                    navigator.pop()
                },
                {
                    UiState.snackError = it
                    loading.value = false
                })
        }
    }
}
