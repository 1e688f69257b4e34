/*
 * Builds a deposit screen where the user types an amount and picks a payment method, which asks
 * the server for a new exchange and opens its Transaction screen, with a list of past exchanges
 * below. Content owns the history list, the loading flag and the scroll. It fetches the list
 * through Exchanges whenever the screen starts and hands that state down to History, which draws
 * each item through ExchangeView. DepositHeader keeps its own amount and busy flag. Every payment
 * button runs the same NewExchange call with the session token from UiState and a different coin
 * code. Errors from either request go to UiState.snackError.
 */
package screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import api.requests.models.Exchange
import api.requests.models.Exchanges
import api.requests.models.NewExchange

import cafe.adriel.voyager.core.lifecycle.LifecycleEffect
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import config.Config

import java.util.ArrayList

import unnamed.UiState
import utils.formatWithSeparator

class Deposit : Screen {

    /**
     * Changes only what the field displays: the raw text is parsed as a Long and shown through
     * formatWithSeparator with ',', while amount.value keeps what was typed. Text that does not
     * parse is shown as "0": empty input, letters, or a number beyond Long range. Typing "abc"
     * leaves amount.value as "abc" but displays "0".
     */
    class AmountVisualTransformation : VisualTransformation {

        /**
         * Null is mapped to 0L first, so the formatter always gets the decimal text of a Long,
         * never null.
         */
        fun Long?.formatWithComma(): String {
            return (this ?: 0L).toString().formatWithSeparator(',')
        }

        override fun filter(text: AnnotatedString): TransformedText {
            val value = text.text.toLongOrNull()

            val out = value.formatWithComma()

            return TransformedText(
                AnnotatedString(out),
                object : OffsetMapping {
                    // Every raw offset maps to the end of the formatted text, whatever its
                    // position. In "100000", offset 2 maps to the full formatted length. This
                    // keeps offsets inside the formatted string even though separators change its
                    // length, at the cost of pinning the cursor to the end.
                    override fun originalToTransformed(offset: Int): Int {
                        return value.formatWithComma().length
                    }

                    // The reverse mapping likewise sends any display offset to the end of the raw
                    // text, so taps and selections inside the field land after the last character.
                    override fun transformedToOriginal(offset: Int): Int {
                        return text.length
                    }
                },
            )
        }
    }

    /**
     * The default arguments read config-backed states. The card-payment button's label is whatever
     * Config holds for "irt", and an empty value hides that button. The TRON option appears only
     * while "tron" is true.
     */
    @Composable
    private fun DepositHeader(
        navigator: Navigator,
        tronEnabled : MutableState<Boolean> = Config.getBooleanState("tron", false),
        irtTitle : MutableState<String> = Config.getStringState("irt", "پرداخت با کارت بانکی")
    )
    {
        // Busy flag shared by all payment buttons. While it is true the spinner replaces every
        // button, so no second exchange can be started here until the current request succeeds or
        // fails.
        var preparing = remember { mutableStateOf(false) }
        // Starts at "100000" and is passed to NewExchange as the raw string, with no numeric
        // check, whatever the display shows.
        var amount = remember { mutableStateOf("100000") }

        Column (
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        )
        {
            // onValueChange stores any text the keyboard produces; the Number keyboard limits
            // typing, but the visual transformation only affects display.
            OutlinedTextField(
                value = amount.value,
                onValueChange = {
                    amount.value = it
                },
                textStyle = TextStyle(textDirection = TextDirection.Ltr),
                label = { Text(text = "مقدار واریز(تومان)")},
                visualTransformation = AmountVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),

                )

            Spacer(modifier = Modifier.height(50.dp))
            if (preparing.value) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(10.dp)
                        .height(30.dp)
                        .width(30.dp))
            }
            else {
                // IRT
                if (irtTitle.value.isNotEmpty()) {
                    // On success the callback pushes the Transaction screen for the new exchange
                    // id, then clears preparing. On failure it shows a fixed error message and
                    // clears preparing so the buttons come back. The crypto buttons below follow
                    // the same pattern.
                    Button(
                        modifier = Modifier
                            .height(50.dp)
                            .fillMaxWidth(),
                        onClick = {
                            preparing.value = true
                            NewExchange(UiState.session.value.token, amount.value, "IRT", { result ->
                                    navigator.push(
                                        Transaction(
                                            result.id
                                        )
                                    )
                                    preparing.value = false
                                }, {
                                    UiState.snackError = "خطا در ایجاد پیش فاکتور"
                                    preparing.value = false
                                })
                        },
                        content =  { Text(irtTitle.value) }
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                }

                // Crypto
                Text(text = "واریز با رمز ارز", modifier = Modifier.padding(10.dp), style= MaterialTheme.typography.bodySmall )
                // weight(1f) on both buttons splits the row evenly between the Litecoin and
                // Bitcoin options, which send the fixed codes "LTC" and "BTC".
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top)
                {
                    Button(
                        modifier = Modifier.height(50.dp).weight(1f),
                        onClick = {
                            preparing.value = true
                            // todo select coin and network
                            val coin = "LTC"
                            NewExchange(UiState.session.value.token, amount.value, coin, { result ->
                                    navigator.push(
                                        Transaction(
                                            result.id
                                        )
                                    )
                                    preparing.value = false
                                }, {
                                    UiState.snackError = "خطا در ایجاد پیش فاکتور"
                                    preparing.value = false
                                })
                        },
                        content =  { Text("لایت کوین") }
                    )

                    Spacer(modifier = Modifier.width(10.dp))

                    Button(
                        modifier = Modifier.height(50.dp).weight(1f),
                        onClick = {
                            preparing.value = true
                            // todo select coin and network
                            val coin = "BTC"
                            NewExchange(UiState.session.value.token, amount.value, coin, { result ->
                                    navigator.push(
                                        Transaction(
                                            result.id
                                        )
                                    )
                                    preparing.value = false
                                }, {
                                    UiState.snackError = "خطا در ایجاد پیش فاکتور"
                                    preparing.value = false
                                })
                        },
                        content =  { Text("بیت کوین") }
                    )
                }

            // # TRON BUTTON
            if (tronEnabled.value) {
                // This block sits inside the else branch, so the TRON button is also hidden while
                // a request is preparing. It sends the fixed code "USDT" and takes half the width.
                Spacer(modifier = Modifier.height(10.dp))
                Button(
                    modifier = Modifier.height(50.dp).fillMaxWidth(fraction = 0.5f),
                    onClick = {
                        preparing.value = true
                        // todo select coin and network
                        val coin = "USDT"
                        NewExchange(UiState.session.value.token, amount.value, coin, { result ->
                                navigator.push(
                                    Transaction(
                                        result.id
                                    )
                                )
                                preparing.value = false
                            }, {
                                UiState.snackError = "خطا در ایجاد پیش فاکتور"
                                preparing.value = false
                            })
                    },
                    content =  { Text("تتر - ترون") }
                )
            }


            }
        }
    }

    /**
     * Picks one of three views from state that Content owns. A spinner shows while loading is
     * true, a no-history message once loading is over with an empty list, and otherwise one
     * ExchangeView per exchange in list order. A plain loop composes every item at once, which
     * works inside the parent's verticalScroll column.
     */
    @Composable
    private fun History(loading: MutableState<Boolean>, exchanges: MutableState<ArrayList<Exchange>>, navigator: Navigator)
    {
        Column (
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        )
        {
            Spacer(modifier = Modifier.height(30.dp))

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ){
                // The two weighted dividers share the leftover width equally, so the title sits
                // centred between two lines.
                Divider(modifier = Modifier.weight(1f))
                Text(text = "تاریخچه", modifier = Modifier.padding(10.dp))
                Divider(modifier = Modifier.weight(1f))
            }

            if (loading.value) {
                CircularProgressIndicator(modifier = Modifier.width(30.dp).height(30.dp))
            }
            else if (!loading.value && exchanges.value.isEmpty())
            {
                Text(text = "هنوز تراکنشی ثبت نشده",modifier = Modifier.padding(20.dp), style = MaterialTheme.typography.bodySmall)
            }
            else {
                for (exchange in exchanges.value) {

                    ExchangeView(exchange, navigator)
                    Spacer(modifier = Modifier.height(10.dp))
                }
            }
        }
    }

    /**
     * Shows the amount, coin name, status and creation time of one exchange in a clickable card.
     * The status text comes from exchangeState and the other fields are printed as stored on the
     * Exchange.
     */
    @Composable
    fun ExchangeView(exchange: Exchange, navigator: Navigator)
    {
        Card(
            onClick = {
                // Every exchange reopens its own transaction screen.
                navigator.push(Transaction(exchange.id))
            },
            modifier = Modifier.fillMaxWidth()
        ){

            Column(
                modifier = Modifier.padding(8.dp)
            ) {
                Row() {
                    Text("مبلغ: ${exchange.exchange_amount} تومان", modifier = Modifier.padding(10.dp).weight(1f, false))
                    Text("نوع: ${exchange.coin_fa}", modifier = Modifier.padding(10.dp).weight(1f, false))
                }

                Row() {
                    Text("وضعیت: ${exchangeState(exchange)}", modifier = Modifier.padding(10.dp).weight(1f, false))
                    Text("تاریخ ایجاد: ${exchange.created_at}", modifier = Modifier.padding(10.dp).weight(1f, false))
                }

            }
        }
    }

    @Composable
    override fun Content() {

        // The list and the loading flag are remembered here and passed down as state objects. When
        // the fetch callbacks write to them, History recomposes.
        var prefetchedExchanges = remember { mutableStateOf(arrayListOf<Exchange>()) }
        // Starts true so the spinner shows until the first fetch returns. Both callbacks set it
        // false, and nothing sets it back to true, so a fetch on a later start updates the list
        // without showing the spinner again.
        var loading = remember { mutableStateOf(true) }
        val navigator = LocalNavigator.currentOrThrow

        // History loads each time the screen starts.
        LifecycleEffect(
            onStarted = {
                        // Load Exchanges
                        Exchanges(UiState.session.value.token, {
                            // The whole list object is replaced rather than changed in place, and
                            // that assignment is what tells Compose to redraw History. On failure,
                            // the error text goes to the snackbar and the list keeps its previous
                            // contents, which are empty on the first start, so the no-history
                            // message shows.
                            prefetchedExchanges.value = it.exchanges
                            loading.value = false
                        }, { UiState.snackError = it; loading.value = false })
            },
            onDisposed = {}
        )

        // One scroll state covers the header and the history together, so the amount field scrolls
        // off along with the list.
        val viewPort = rememberScrollState()

        // The content lambda's padding is applied to the Surface so the scrolling column starts
        // below the top bar instead of under it.
        Scaffold(
            topBar = { ContentTopBar(navigator) },
            content = {
                Surface(modifier = Modifier.padding(it)) {
                    Column(
                        modifier = Modifier.verticalScroll(viewPort).padding(all = 10.dp)
                    ) {
                        DepositHeader(navigator)
                        History(loading, prefetchedExchanges, navigator)
                    }
                }
            }
        )
    }
}
