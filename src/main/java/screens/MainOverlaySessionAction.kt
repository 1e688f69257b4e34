package screens

import androidx.compose.runtime.MutableState
import unnamed.UiState

// Starts a session when none exists and no attempt is running or has failed; otherwise reloads the info.
internal class MainOverlaySessionAction(
    private val startingSession: MutableState<Boolean>,
    private val startingSessionFailed: MutableState<Boolean>,
    private val main: Main,
) : () -> Unit {
    override fun invoke() {
        println("session")
        // A session starts only when id is 0 and no attempt is running or has failed. After a
        // failure, this action reloads info instead of retrying.
        if (UiState.session.value.id == 0 &&
            !startingSession.value && !startingSessionFailed.value
        ) {
            main.startSession(startingSession, startingSessionFailed)
        } else {
            main.loadInfo()
        }
    }
}
