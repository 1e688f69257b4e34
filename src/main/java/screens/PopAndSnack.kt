package screens

import cafe.adriel.voyager.navigator.Navigator
import unnamed.UiState

//Pop and snack
internal class PopAndSnack(private val navigator: Navigator) : (String) -> Unit {
    /**
     * Success path of a purchase: leave this screen, then set the message.
     */
    override fun invoke(it: String) {
        navigator.pop() //Return to previous screen
        UiState.snack = it
    } //Show sucess message on snackbar on previous screen
}
