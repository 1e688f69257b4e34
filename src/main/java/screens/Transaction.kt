/*
 * Shows one exchange by its id. Content loads it when the screen starts and reloads it quietly
 * every 30 seconds. The result is kept in state that the top bar, body and cancel dialog all read.
 * A loading flag switches the body between a spinner and the details, and the load callbacks clear
 * it. While the exchange is neither completed nor expired, the body counts down its remaining time
 * each second and the top bar offers cancelling, which opens a dimmed confirm dialog that sends
 * the cancel request and goes back on success.
 */
package screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import api.requests.models.CancelExchange
import api.requests.models.Exchange
import cafe.adriel.voyager.core.lifecycle.LifecycleEffect
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import unnamed.UiState

/**
 * Voyager screen for a single exchange. exchangeId is sent with both the load request and the
 * cancel request.
 */
class Transaction(private val exchangeId: Int) : Screen {

    @Composable
    override fun Content() {
        // Exchange(0) is a placeholder until the first load. neverEqualPolicy makes every
        // assignment notify readers, even of an equal object, so each refresh recomposes what
        // reads it.
        val exchange = remember { mutableStateOf(Exchange(0), neverEqualPolicy()) }
        // Starts true, so the body shows the spinner until the first load's callback clears it.
        // Silent refreshes never set it back to true.
        val loading = remember { mutableStateOf(true) }
        // The top bar's cancel button sets this and either dialog button clears it. It decides
        // whether the dialog is composed.
        val cancelDialog = remember { mutableStateOf(false) }
        val navigator = LocalNavigator.currentOrThrow
        // Each time the screen starts, a non-silent load runs. If it fails, the error is shown and
        // the screen is popped.
        LifecycleEffect(
            onStarted = { loadExchange(false, exchange, loading, navigator) },
            onDisposed = {}
        )
        // Silently refresh the exchange every 30 seconds
        LaunchedEffect(true) {
            // The effect is keyed on a constant, so this loop starts once. It runs until Content
            // leaves composition, which cancels the pending delay. Errors from these refreshes are
            // ignored.
            while (true) {
                delay(30000L)
                loadExchange(true, exchange, loading, navigator)
            }
        }
        val scrollState = rememberScrollState()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            Scaffold(
                modifier = Modifier
                    .fillMaxHeight(),
                topBar = {
                    transactionTopBar(loading, exchange, navigator, cancelDialog)
                },
                content = { paddingValues ->
                    transactionBody(paddingValues, scrollState, loading, this@Transaction, exchange)
                }
            )
            // The dialog is composed after the Scaffold in the same Box, so it is drawn over the
            // whole screen, bars included.
            if (cancelDialog.value) {
                CancelDialog(cancelDialog, exchange, loading, navigator)
            }
        }
    }

    @Composable
    fun TransactionHeader(exchange: MutableState<Exchange>) {
        Text(exchange.value.desc)
        Spacer(modifier = Modifier.height(50.dp))
        // Adds one read-only field for each entry of extra, labelled with its key and showing its
        // value, with a copy button as the leading icon.
        for ((key, value) in exchange.value.extra) {
            // onValueChange does nothing and readOnly is set, so the value can only be copied. The
            // text direction is forced left-to-right so values keep that order whatever the layout
            // direction around them.
            OutlinedTextField(
                value = value,
                onValueChange = {},
                modifier = Modifier
                    .fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(
                    textDirection = TextDirection.Ltr
                ),
                label = { headerLabel(key) },
                leadingIcon = { headerIcon(value) },
                readOnly = true
            )
            Spacer(modifier = Modifier.height(20.dp))
        }
        // The link button appears only when link is non-empty. Its label falls back to the link
        // itself when link_title is empty.
        if (exchange.value.link.isNotEmpty()) {
            Button(
                onClick = { onLinkClick(exchange) },
                modifier = Modifier
                    .height(50.dp)
                    .fillMaxWidth()
            ) {
                linkButtonLabel(exchange)
            }
            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    @Composable
    fun Timer(time: Long) {
        // Keyed on time, so a refresh that brings a different remaining time restarts the count.
        // Otherwise the local value keeps counting down between refreshes.
        val remainingSeconds = remember(time) { mutableStateOf(time) }
        // The key is the current value, so each decrement restarts this effect, which waits one
        // second and decrements again. At zero, timerTick returns without a change and the chain
        // stops.
        LaunchedEffect(remainingSeconds.value) {
            timerTick(remainingSeconds)
        }
        // Worked example: 125 seconds gives inWholeMinutes 2 and a seconds component of 5, padded
        // to 02:05. Minutes are not capped at 60, so 3700 seconds shows as 61:40.
        val duration = remainingSeconds.value.toDuration(DurationUnit.SECONDS)
        val minutes = duration.inWholeMinutes
        val seconds = duration.toComponents { _, seconds, _ -> seconds }
        var minutesAnimated = "$minutes"
        var secondsAnimated = "$seconds"
        if (minutes < 10) {
            minutesAnimated = "0$minutesAnimated"
        }
        if (seconds < 10) {
            secondsAnimated = "0$secondsAnimated"
        }
        Column(
            modifier = Modifier.padding(30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "$minutesAnimated:$secondsAnimated",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = "در انتظار پرداخت",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }

    @Composable
    fun CancelDialog(
        cancelDialog: MutableState<Boolean>,
        exchange: MutableState<Exchange>,
        loading: MutableState<Boolean>,
        navigator: Navigator
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            // The colour is read before Surface so the full-size layer uses the theme background
            // at half opacity, drawn behind the centred Card.
            val backgroundColor: Color = MaterialTheme.colorScheme.background
            Surface(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth()
                    .alpha(0.5f),
                color = backgroundColor,
                content = {}
            )
            Card {
                cancelDialogContent(cancelDialog, loading, this@Transaction, navigator)
            }
        }
    }

    /**
     * Builds an Exchange request with the session token, this screen's id and two callbacks. On
     * success the result is stored and loading cleared; on failure the outcome depends on silent.
     */
    private fun loadExchange(silent: Boolean, exchange: MutableState<Exchange>, loading: MutableState<Boolean>, navigator: Navigator) {
        Exchange(
            UiState.session.value.token,
            exchangeId,
            loadExchangeSuccess(exchange, loading),
            loadExchangeFailure(silent, loading, navigator)
        )
    }

    //Back, the exchange's title and, while it waits for payment, the cancel button
    @Composable
    private fun transactionTopBar(loading: MutableState<Boolean>, exchange: MutableState<Exchange>, navigator: Navigator, cancelDialog: MutableState<Boolean>) {
        // Cancel is offered only after a load has finished and while completed and expired are
        // both 0. The body uses the same condition to show the timer.
        TopAppBar(
            title = { Text(exchange.value.sub_title.ifEmpty { "تراکنش" }) },
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) { Icon(Icons.Filled.ArrowBack, contentDescription = "back") }
            },
            actions = {
                if (!loading.value && exchange.value.completed == 0 && exchange.value.expired == 0)
                    TextButton(onClick = { cancelDialog.value = true }) { Text("لغو") }
            }
        )
    }

    //Countdown or state, then the exchange's fields
    @Composable
    private fun transactionBody(paddingValues: PaddingValues, scrollState: ScrollState, loading: MutableState<Boolean>, transaction: Transaction, exchange: MutableState<Exchange>) {
        Column(
            modifier = Modifier.padding(paddingValues).padding(20.dp).verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // While loading is true only the spinner shows. This includes the time after the
            // dialog's yes, until the cancel request fails.
            if (loading.value)
                CircularProgressIndicator()
            else {
                if (exchange.value.completed == 0 && exchange.value.expired == 0)
                    // remaining_time is treated as seconds. A refresh that changes it resets the
                    // Timer's local count.
                    transaction.Timer(exchange.value.remaining_time.toLong())
                else
                    Text(exchangeState(exchange.value), modifier = Modifier.padding(30.dp), style = MaterialTheme.typography.titleLarge)
                Text("مبلغ: ${exchange.value.exchange_amount} تومان")
                transaction.TransactionHeader(exchange)
            }
        }
    }

    @Composable
    private fun headerLabel(key: String) {
        Text(key)
    }

    //Copies the field's value
    @Composable
    private fun headerIcon(value: String) {
        // Copies through the platform bridge and reports it by setting UiState.snack.
        IconButton(onClick = { UiState.mmBridge.copyToClipboard(value); UiState.snack = "کپی شد" }) {
            Icon(Icons.Filled.ContentCopy, contentDescription = "copy")
        }
    }

    /**
     * Opens the link through the platform bridge. It is reached only from the button that appears
     * when link is non-empty.
     */
    private fun onLinkClick(exchange: MutableState<Exchange>) {
        UiState.mmBridge.openLink(exchange.value.link)
    }

    @Composable
    private fun linkButtonLabel(exchange: MutableState<Exchange>) {
        Text(exchange.value.link_title.ifEmpty { exchange.value.link })
    }

    //One second less, once a second, down to zero
    private suspend fun timerTick(remainingSeconds: MutableState<Long>) {
        // The guard keeps the count from going below zero and ends the chain of effect restarts
        // started in Timer.
        if (remainingSeconds.value > 0) {
            delay(1000L)
            remainingSeconds.value -= 1
        }
    }

    //Asks, then cancels the exchange and goes back
    @Composable
    private fun cancelDialogContent(cancelDialog: MutableState<Boolean>, loading: MutableState<Boolean>, transaction: Transaction, navigator: Navigator) {
        Column(modifier = Modifier.padding(30.dp)) {
            Text("تراکنش لغو شود؟", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            Row(modifier = Modifier.fillMaxWidth().padding(top = 30.dp), horizontalArrangement = Arrangement.SpaceAround) {
                Button(onClick = { cancelDialog.value = false }) { Text("خیر") }
                // The dialog is closed and loading set first, so the spinner replaces the details
                // and the cancel button while the request runs. On success a snack is shown and
                // the screen is popped. On failure the error is shown and loading is cleared, so
                // the details return.
                Button(onClick = {
                    cancelDialog.value = false
                    loading.value = true
                    CancelExchange(UiState.session.value.token, transaction.exchangeId,
                        { UiState.snack = "تراکنش لغو شد"; navigator.pop() },
                        { UiState.snackError = it; loading.value = false })
                }) { Text("بله") }
            }
        }
    }

    /**
     * Returns the success callback shared by first loads and refreshes. Both store the result and
     * set loading to false, so a refresh completing during a cancel request also hides the
     * spinner.
     */
    private fun loadExchangeSuccess(exchange: MutableState<Exchange>, loading: MutableState<Boolean>): (Exchange) -> Unit = {
        exchange.value = it
        loading.value = false
    }

    //A failed first load shows the error and goes back; a failed refresh is ignored
    private fun loadExchangeFailure(silent: Boolean, loading: MutableState<Boolean>, navigator: Navigator): (String) -> Unit =
        if (silent) { _ -> }
        else { err -> loading.value = false; UiState.snackError = err; navigator.pop() }

}
