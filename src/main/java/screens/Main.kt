/*
 * Builds the main screen of a VPN client with Compose and Voyager: a modal drawer of contact links
 * wraps a scaffold whose body shows the account, remaining quota, server choice, a connect button
 * and traffic counters. Two layers are composed after it: a blocking overlay that stays until
 * UiState holds a session with a non-zero id, and an update prompt driven by version numbers kept
 * in settings. On start the overlay gets a device fingerprint, creates a session, saves it and its
 * server list, then loads account info and remote configs, in that order. Displayed values come
 * from the shared UiState object, and the connect button moves it through ConnectionState.
 */
package screens

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import api.ApiHelper
import api.requests.models.GetRemoteConfigs

import cafe.adriel.voyager.core.lifecycle.LifecycleEffect
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import config.Config
import config.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlinx.coroutines.runBlocking

import org.jetbrains.compose.resources.painterResource

import unnamed.ConnectionState
import unnamed.Constants
import unnamed.UiState

import utils.BytesToString
import utils.SecondsToString

/**
 * Holds no fields of its own; what it shows is read from UiState, settings and Config during
 * composition, and the scaffold slot lambdas built further down call the card composables.
 */
class Main : Screen {

    /**
     * Composes the drawer-wrapped scaffold first and then MainOverlay and UpdateDialog, so those
     * two are emitted after the main content and, where the parent stacks its children, paint over
     * it.
     */
    @Composable
    override fun Content() {

        // Starts closed; the same state object goes to the drawer, the drawer sheet content and
        // the top bar, so the menu button and the drawer agree on whether it is open.
        val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
        // Scope tied to this composition; opening the drawer is a suspending call, so click
        // handlers in the top bar and drawer content launch it in this scope instead of calling it
        // directly.
        val scope = rememberCoroutineScope()
        // Throws if the screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow


        // The drawer sheet gets three link values read from settings, each with a fallback for a
        // missing key, plus the scope, navigator and drawer state it needs to act on taps.
        ModalNavigationDrawer(
            drawerContent = {
                ModalDrawerSheet {
                    DrawerSheetContent(
                        settings.getString("telegram", "https://t.me/example_channel"),
                        settings.getString("instagram", ""),
                        settings.getString("support", "https://t.me/example_support"),
                        scope, navigator, drawerState
                    )
                }
            },
            modifier = Modifier,
            drawerState = drawerState,
            content = {

                Scaffold(

                    topBar = contentTopBar(this, scope, drawerState),

                    bottomBar = contentBottomBar(this),

                    content = contentBody(this)
                )
            }
        )



        // Blocking session overlay; it returns without drawing once a session exists.
        MainOverlay()

        // Called with its defaults, so its version limits and link are re-read from settings on
        // each composition of Content.
        UpdateDialog()


    }

    // the default argument requests the WARP account whenever the overlay is composed with defaults
    @Composable
    private fun MainOverlay(ignore: Unit = ApiHelper.createWarpAccount()) {
        // True while a session request is in flight and drives the spinner row; remembered here
        // and handed to startSession, whose callbacks write it.
        val startingSession = remember { mutableStateOf(false) }
        // Set when the last session request failed; together with startingSession it picks between
        // spinner, error with retry, or only the logo.
        val startingSessionFailed = remember { mutableStateOf(false) }
        println("overlay")

        // Runs when the screen starts: with an existing session it only refreshes account info,
        // otherwise it starts a session request, so info is loaded only once a session id is set
        // or after a session has been created.
        LifecycleEffect(
            onStarted = {
                if(UiState.session.value.id != 0){
                    println("session not 0")
                    // Existing session: refresh account info and skip session creation entirely.
                    loadInfo()
                    return@LifecycleEffect
                }

                startSession(startingSession, startingSessionFailed)

            },
            onDisposed = {}
        )
        // Checked on every composition: once UiState holds a session with a non-zero id the
        // overlay draws nothing, leaving the scaffold underneath usable.
        if(UiState.session.value.id != 0){
            return
        }

        // Fills the screen with the theme background, and the empty clickable handler takes taps
        // so nothing beneath can be pressed while no session exists.
        Box(modifier = Modifier.fillMaxHeight().fillMaxWidth().clickable(enabled = true){} .background(MaterialTheme.colorScheme.background)
            , contentAlignment = Alignment.TopStart

        ){
            Column(
                modifier = Modifier.fillMaxHeight().fillMaxWidth() ,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ){
                Image(painter = painterResource("icon-foreground.png"), contentDescription = "Sample",
                    modifier = Modifier.width(120.dp).height(120.dp))
                // Request in flight: spinner with a connecting message under the logo.
                if(startingSession.value){
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ){
                        CircularProgressIndicator(modifier = Modifier.width(30.dp).height(30.dp))
                        Text(
                            text = "در حال اتصال به سرور",
                            modifier = Modifier.padding(20.dp),
                            color = MaterialTheme.colorScheme.onBackground
                        )
                    }
                }
                // Failed and idle: error text and a retry button. When both flags are false, for
                // example before onStarted has run, only the logo shows.
                if(!startingSession.value && startingSessionFailed.value){

                    Text(
                        text = "خطا در اتصال به سرور",
                        modifier = Modifier.padding(20.dp),
                        color = MaterialTheme.colorScheme.error
                    )

                    // Retry reuses the same remembered flags, so the overlay switches straight
                    // back to the spinner.
                    Button(
                        onClick = {
                            startSession(startingSession, startingSessionFailed)
                        },
                        ) {
                        Text("تلاش مجدد")
                    }

                }

            }
        }
    }

    /**
     * Creates a session for this device. startingSession is raised at once, the bridge's
     * fingerprint callback then calls ApiHelper.createSession with the fingerprint and the three
     * leading arguments set to null, and the success or failure callback lowers the flags. The
     * flags are MutableState, so writing them from these callbacks recomposes MainOverlay.
     */
    internal fun startSession(startingSession: MutableState<Boolean>, startingSessionFailed: MutableState<Boolean>) {
        // Raised before any call, so the overlay shows its spinner while the fingerprint and the
        // session request are still pending.
        startingSession.value = true

        println("loading fingerprint")

        // The fingerprint is the only non-null identity value passed to createSession.
        UiState.mmBridge.deviceFingerprint(
            res = { fingerprint ->
                println(fingerprint)

                ApiHelper.createSession(
                    null,
                    null,
                    null,
                    fingerprint,
                    onSuccess = { res ->
                        runBlocking {
                            println(res.message)

                            // Both flags are cleared before saving, so the overlay leaves the
                            // spinner state as soon as the response arrives.
                            startingSession.value = false
                            startingSessionFailed.value = false

                            // loadInfo reads its token from UiState.session.value at the moment it
                            // runs, so the response is stored before loadInfo is called below.
                            UiState.repo.saveSession(res)

                            // Publishes the server list that came with the session response into
                            // shared UI state.
                            UiState.servers.value = res.servers

                            // Starts the info request and, through it, the remote-config request.
                            loadInfo()

                            // Cleared a second time after loadInfo has been started; the values
                            // match the first clear.
                            startingSession.value = false
                            startingSessionFailed.value = false
                        }
                    }
                ) {
                    // The trailing lambda is the failure callback: it drops the spinner and raises
                    // the failed flag, which brings up the error text and retry button.
                    runBlocking {
                        startingSession.value = false
                        startingSessionFailed.value = true
                    }
                    println("session create failed")
                }


            }
        )
    }

    /**
     * Fetches account info with the current session token. On success the result is saved through
     * the repository inside runBlocking, and only after that is GetRemoteConfigs issued with the
     * same token, storing what it receives through Config.saveRemoteConfig; its failure callback
     * is empty. A failed info request only logs, so remote configs are not requested in that case
     * and nothing retries.
     */
    fun loadInfo(){
        ApiHelper.getInfo(
            token = UiState.session.value.token,
            onSuccess = { result ->

                println("info load success")


                runBlocking {
                    // Completed inside runBlocking before the remote-config request below is made.
                    val res = UiState.repo.saveInfo(result)
                    println(res)
                }

                println("info data inserted")
                GetRemoteConfigs(UiState.session.value.token, { Config.saveRemoteConfig(it) }) {}
            },
            onFailure = {
                println("info load failed")
            }
        )
    }

    //side menu
    @Composable
    private fun Drawer(drawerState: DrawerState) {
        // Side menu with a logo, the app name and three link rows for the Telegram channel,
        // Instagram and support. Each tap builds an ACTION_VIEW intent and starts it through
        // AndroidPlatformContext.androidActivity.
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        // Read from settings on each composition; the fallbacks apply when a key is absent.
        val telegram = settings.getString("telegram", "https://t.me/example_channel")
        val instagram = settings.getString("instagram", "")
        val support = settings.getString("support", "https://t.me/example_support")

        // Fixed 240dp wide and full height.
        ModalDrawerSheet(
            modifier = Modifier
                .width(240.dp)
                .fillMaxHeight()

        ) {
            // AlignedColumn supplies the 16dp padding and start alignment for every row below.
            AlignedColumn {


                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterStart,

                    ) {

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        Image(
                            painter = painterResource("channelLogo.png"),
                            contentDescription = "logo",
                            modifier = Modifier.height(40.dp).width(40.dp)
                        )

                        // Forces left-to-right only for the name text, independent of the
                        // surrounding layout direction.
                        CompositionLocalProvider(
                            LocalLayoutDirection provides LayoutDirection.Ltr,
                        ) {
                            Text(
                                "Example App",
                                fontSize = 15.sp
                            )
                        }


                    }

                }


                Spacer(modifier = Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Opens the channel link. getLaunchIntentForPackage returns null when the
                    // Telegram app is not installed; its result serves only as that presence test,
                    // and the intent actually started is the one built here. With a null
                    // androidActivity the safe calls skip both the lookup and startActivity, so
                    // the tap does nothing.
                    IconButton(
                        onClick = {

                            val outgoingIntent = Intent()
                            val packageManager =
                                AndroidPlatformContext.androidActivity?.packageManager

                            val telegramIntent =
                                packageManager?.getLaunchIntentForPackage("org.telegram.messenger")

                            if (telegramIntent != null) {
                                // App present: the link is pinned to the Telegram package so it
                                // opens there rather than in a chooser or browser.
                                outgoingIntent.setAction(Intent.ACTION_VIEW)
                                    .setData(Uri.parse(telegram))
                                    .setPackage("org.telegram.messenger")
                            } else {
                                // App missing: same link without a package, so any handler for the
                                // URL, such as a browser, can open it.
                                outgoingIntent.setAction(Intent.ACTION_VIEW)
                                    .setData(Uri.parse(telegram))
                            }

                            AndroidPlatformContext.androidActivity?.startActivity(outgoingIntent)
                        }
                    ) {
                        Image(
                            painter = painterResource("telegram.png"),
                            contentDescription = "telegram",
                            modifier = Modifier.height(20.dp).width(20.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(5.dp))
                    Text(
                        "کانال تلگرام",
                        fontSize = 14.sp
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tries the Instagram app first through the _u/ profile path with the package
                    // set; resolveActivity answers whether any installed activity accepts that
                    // pinned intent.
                    IconButton(
                        onClick = {
                            val outgoingIntent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://instagram.com/_u/$instagram")
                            )
                            outgoingIntent.setPackage("com.instagram.android")

                            if (outgoingIntent.resolveActivity(AndroidPlatformContext.androidActivity?.packageManager!!) != null) {
                                // Handled by the app: start the pinned intent.
                                AndroidPlatformContext.androidActivity?.startActivity(outgoingIntent)
                            } else {
                                // No handler: open the plain profile path without a package,
                                // leaving the choice of app to the system.
                                AndroidPlatformContext.androidActivity?.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(
                                            "http://instagram.com/$instagram"
                                        )
                                    )
                                )
                            }
                        }
                    ) {
                        Image(
                            painter = painterResource("instagram.png"),
                            contentDescription = "instagram",
                            modifier = Modifier.height(20.dp).width(20.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(5.dp))
                    Text(
                        "اینستاگرام",
                        fontSize = 14.sp
                    )
                }


                Spacer(modifier = Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same Telegram presence test as the channel row, but opens the support link.
                    IconButton(
                        onClick = {

                            val outgoingIntent = Intent()
                            val packageManager =
                                AndroidPlatformContext.androidActivity?.packageManager

                            val telegramIntent =
                                packageManager?.getLaunchIntentForPackage("org.telegram.messenger")

                            if (telegramIntent != null) {
                                outgoingIntent.setAction(Intent.ACTION_VIEW)
                                    .setData(Uri.parse(support))
                                    .setPackage("org.telegram.messenger")
                            } else {
                                outgoingIntent.setAction(Intent.ACTION_VIEW)
                                    .setData(Uri.parse(support))
                            }

                            AndroidPlatformContext.androidActivity?.startActivity(outgoingIntent)
                        }
                    ) {
                        Image(
                            painter = painterResource("chat.png"),
                            contentDescription = "support",
                            modifier = Modifier.height(20.dp).width(20.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(5.dp))
                    Text(
                        "پشتیبانی",
                        fontSize = 14.sp
                    )
                }

            }
        }

    }

    /**
     * Server picker card. All three buttons push a new ServersList screen onto the navigator, so
     * the country and server buttons differ only in their labels.
     */
    @Composable
    private fun SelectedServer() {
        val navigator = LocalNavigator.currentOrThrow
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {

                // SpaceBetween places the country and server buttons at opposite ends of the row.
                Button(

                    onClick = {
                        navigator.push(ServersList())
                    },
                    modifier = Modifier.height(50.dp).shadow(
                        elevation = 0.dp
                    ),
                    shape = RoundedCornerShape(10.dp),

                    ) {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "انتخاب کشور",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(5.dp)
                        )
                        Icon(
                            Icons.Filled.KeyboardArrowDown,
                            contentDescription = "basic",
                            modifier = Modifier.width(15.dp).height(15.dp)
                        )
                    }

                }
                Button(

                    onClick = {
                        navigator.push(ServersList())
                    },
                    modifier = Modifier.height(50.dp).shadow(
                        elevation = 0.dp
                    ),
                    shape = RoundedCornerShape(10.dp),

                    ) {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "انتخاب سرور",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(5.dp)
                        )
                        Icon(
                            Icons.Filled.KeyboardArrowDown,
                            contentDescription = "basic",
                            modifier = Modifier.width(15.dp).height(15.dp)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Full-width entry; tapping it opens the server list like the two buttons above.
            Button(
                onClick = {
                    navigator.push(ServersList())

                },
                modifier = Modifier.fillMaxWidth().height(60.dp).shadow(
                    elevation = 0.dp
                ),
                shape = RoundedCornerShape(10.dp),

                ) {
                // A disabled button nested inside the outer one, used as a rounded badge carrying
                // the free-server label; its own onClick is empty.
                Button(
                    onClick = {},
                    modifier = Modifier.shadow(
                        elevation = 0.dp,
                        shape = RoundedCornerShape(10.dp)
                    ),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),

                    ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(0.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "سرور رایگان",
                            fontSize = 10.sp
                        )

                    }
                }
            }
            Spacer(modifier = Modifier.height(10.dp))

            // The notice appears only when remaining traffic is exactly 0L; any positive value
            // hides it.
            if(UiState.info.value.RemainingTraffic == 0L) {
                Text(
                    "سرویس شما به پایان رسیده است. در حال حاضر فقط میتوانید از سرور رایگان استفاده کنید",
                    fontSize = 14.sp
                )
            }
        }
    }

    /**
     * Wraps content in a full-width column with 16dp padding, top arrangement and start alignment;
     * Drawer uses it for its rows.
     */
    @Composable
    private fun AlignedColumn(content: @Composable () -> Unit) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }

    /**
     * Received-bytes counter: a down arrow and UiState.totalDown formatted by BytesToString.
     */
    @Composable
    private fun Download() {

        // Left-to-right so the arrow stays before the number regardless of the screen's layout
        // direction.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr,
        ) {


            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = "received",
                    modifier = Modifier.width(15.dp).height(15.dp)
                )

                // Fixed 90dp width keeps the row from changing size as the formatted number grows
                // or shrinks.
                Box(
                    contentAlignment = Alignment.BottomStart,
                    modifier = Modifier.width(90.dp),
                ) {
                    // totalDown is converted with toLong because BytesToString is given a Long.
                    Text(
                        BytesToString(UiState.totalDown.toLong()),
                        fontSize = 14.sp
                    )
                }
            }

        }


    }

    /**
     * Mirror of Download for sent bytes: up arrow, UiState.totalUp, the same fixed width and
     * left-to-right layout.
     */
    @Composable
    private fun Upload() {


        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr,
        ) {


            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                Icon(
                    Icons.Filled.KeyboardArrowUp,
                    contentDescription = "sent",
                    modifier = Modifier.width(15.dp).height(15.dp)
                )

                Box(
                    contentAlignment = Alignment.BottomStart,
                    modifier = Modifier.width(90.dp),
                ) {

                    Text(
                        BytesToString(UiState.totalUp.toLong()),
                        fontSize = 14.sp
                    )

                }
            }

        }


    }

    /**
     * Account card: person icon and the session username, followed by the confirmation line chosen
     * by user_id.
     */
    @Composable
    private fun Profile() {
        Card(
            shape = RoundedCornerShape(
                10.dp
            )
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {


                    Icon(
                        Icons.Filled.Person,
                        contentDescription = "Profile",
                        modifier = Modifier.width(15.dp).height(15.dp)
                    )



                    Text(
                        UiState.session.value.username,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(5.dp)
                    )


                    // A non-zero user_id counts as confirmed contact details and shows it with the
                    // check icon; 0 shows the unconfirmed text.
                    if (UiState.session.value.user_id != 0) {
                        Text(
                            UiState.session.value.user_id.toString(),
                            fontSize = 14.sp,
                            modifier = Modifier.padding(5.dp)
                        )

                        Icon(
                            Icons.Filled.Check,
                            contentDescription = "Approved",
                            modifier = Modifier.width(15.dp).height(15.dp)
                        )

                        Text(
                            "موارد تماس شما تایید شده",
                            fontSize = 14.sp,
                            modifier = Modifier.padding(5.dp)
                        )
                    } else {
                        Text(
                            "موارد تماس شما تایید نشده",
                            fontSize = 14.sp,
                            modifier = Modifier.padding(5.dp)
                        )
                    }
                }
            }
        }

    }

    /**
     * Quota card showing remaining traffic and remaining time from UiState.info.
     */
    @Composable
    private fun Status() {
        Card(
            shape = RoundedCornerShape(
                10.dp
            )
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    Icon(
                        Icons.Filled.Lock,
                        contentDescription = "status",
                        modifier = Modifier.width(15.dp).height(15.dp)
                    )

                    // Each part is formatted on its own, BytesToString for RemainingTraffic and
                    // SecondsToString for RemainingSeconds, then joined with a slash between them.
                    Text(
                        BytesToString(UiState.info.value.RemainingTraffic) + " / " + SecondsToString(UiState.info.value.RemainingSeconds),
                        fontSize = 14.sp,
                        modifier = Modifier.padding(5.dp)
                    )
                }
            }
        }

    }


    /**
     * Round connect control built from layers stacked in one centered 240dp box: a faint glow, a
     * progress ring or connected image at 180dp, and the 170dp button on top.
     */
    @Composable
    private fun ConnectionButton() {
        // Five evenly spaced stops put the last primary stop at 0.75 of the radius, so the color
        // is solid for the inner three quarters and fades to transparent only in the outer
        // quarter; alpha 0.05 turns the whole disc into a faint glow.
        Box(
            modifier = Modifier.width(240.dp).height(240.dp).background(

                Brush.radialGradient(
                    listOf(
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.colorScheme.primary,
                        Color.Transparent
                    )
                ),

                alpha = 0.05f
            ),
            contentAlignment = Alignment.Center
        ) {

            // Ring shown in both transitional states; at 180dp it surrounds the 170dp button,
            // leaving a 5dp band visible on each side.
            if (UiState.connectionState == ConnectionState.Connecting || UiState.connectionState == ConnectionState.Disconnecting) {
                CircularProgressIndicator(
                    modifier = Modifier.height(180.dp).width(180.dp),
                    color = Constants.PrimaryColor,
                    strokeWidth = 7.dp
                )
            }
            if (UiState.connectionState == ConnectionState.Connected) {
                // Corner radius 90dp on a 180dp square makes the surface a circle; drawn only in
                // the Connected state.
                Surface(
                    shape = RoundedCornerShape(90.dp),
                    modifier = Modifier.height(180.dp).width(180.dp)
                ) {

                    Image(
                        painter = painterResource("connectedVector.png"),
                        contentDescription = "connection",
                        modifier = Modifier.fillMaxSize(1F)
                    )
                }
            }

            // Declared last, so it draws above the ring or image; the 85dp radius on a 170dp
            // square makes it round.
            Button(
                onClick = {
                    connectionButtonClick()
                },
                modifier = Modifier.height(170.dp).width(170.dp),
                shape = RoundedCornerShape(85.dp)
            ) {
                // The label follows UiState.connectionState through connectionStateText.
                Text(
                    fontSize = 20.sp,
                    text = connectionStateText(UiState.connectionState),
                    fontWeight = FontWeight.ExtraBold
                )
            }

        }
    }

    /**
     * Maps each state to its button label. Used as an expression with no else branch, so the
     * compiler requires these four cases to cover every ConnectionState value.
     */
    private fun connectionStateText(connectionState: ConnectionState) = when (connectionState) {
        ConnectionState.Connected -> "متصل شد"
        ConnectionState.Connecting -> "در حال اتصال"
        ConnectionState.Disconnecting -> "قطع اتصال"
        ConnectionState.Disconnected -> "اتصال"
    }

    /**
     * Update prompt. The defaults are read from settings, with 0 for a missing version number and
     * the fallback for a missing link.
     */
    @Composable
    fun UpdateDialog(
        softUpdate: Int = settings.getInt("SoftUpdateVersion", 0),
        hardUpdate: Int = settings.getInt("HardUpdateVersion", 0),
        updateUrl: String = settings.getString("UpdateUrl", "")
    ){
        // Shown while not dismissed and this build's Constants.Version is at or below softUpdate;
        // the test is inclusive, so version 7 with softUpdate 7 shows the prompt while softUpdate
        // 6 does not.
        if(!UiState.updateDialogClosed && Constants.Version <= softUpdate) {

            Box(
                modifier = Modifier.fillMaxHeight().fillMaxHeight(),
                contentAlignment = Alignment.Center
            ) {


                val color = MaterialTheme.colorScheme.background
                // Half-transparent background layer behind the card dims whatever lies under the
                // dialog.
                Surface(
                    modifier = Modifier.fillMaxHeight().fillMaxWidth().alpha(0.5f),
                    color = color,
                    content = {}
                )

                Box(
                    modifier = Modifier.padding(30.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Title row, two message paragraphs, then the button row.
                    Card {
                        Column(
                            modifier = Modifier.padding(20.dp).fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    Icons.Filled.Notifications,
                                    contentDescription = "actions",
                                    modifier = Modifier.width(15.dp).height(15.dp)
                                )

                                Text(
                                    "نسخه جدید",
                                    fontWeight = FontWeight.ExtraBold,
                                    fontSize = 14.sp,
                                    modifier = Modifier.padding(
                                        start = 10.dp
                                    )
                                )
                            }
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                "کاربر عزیز، نسخه جدید برنامه در دسترس است",
                                fontWeight = FontWeight.Normal,
                                fontSize = 14.sp
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                "شما بدون دریافت آخرین نسخه نرم افزار، احتمال دارد دچار اختلال در سرویس خود شوید. لطفا حتما برنامه را آپدیت کنید.",
                                fontWeight = FontWeight.Normal,
                                fontSize = 14.sp
                            )
                            Spacer(modifier = Modifier.height(15.dp))

                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment = Alignment.CenterVertically
                            ) {


                                // A hard version at or above this build's 11 removes the close button, so the
                                // prompt cannot be dismissed. With soft 12 and hard 11 only the
                                // update button shows; with soft 12 and hard 10 both show. The
                                // whole dialog is gated on softUpdate, so soft 10 with hard 15
                                // shows nothing.
                                if (hardUpdate < Constants.Version) {
                                    // The close handler is the UpdateDialogCloseAction value
                                    // passed directly as onClick.
                                    Button(onClick = UpdateDialogCloseAction, modifier = Modifier) {
                                        Text("بستن", fontSize = 12.sp)
                                    }
                                    Spacer(modifier = Modifier.width(10.dp))
                                }


                                // UpdateDialogOpenLinkAction is invoked during composition with
                                // updateUrl, and its result becomes the click handler.
                                Button(
                                    onClick = UpdateDialogOpenLinkAction(updateUrl),
                                    modifier = Modifier
                                ) {
                                    Text(
                                        "آپدیت",
                                        fontWeight = FontWeight.ExtraBold,
                                        fontSize = 12.sp,
                                    )
                                }
                            }

                        }


                    }
                }
            }
        }

    }

    /**
     * The top bar; its button opens the drawer.
     */
    private fun contentTopBar(main: Main, scope: CoroutineScope, drawerState: DrawerState): @Composable () -> Unit = {
        TopAppBar(
            title = { Text("VPN") },
            navigationIcon = {
                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                    Icon(Icons.Filled.Menu, contentDescription = "menu")
                }
            }
        )
    }

    /**
     * Bottom bar with three buttons whose handlers come from action factories given the navigator;
     * the navigator is read inside the lambda, so it is resolved where the bar composes.
     */
    private fun contentBottomBar(main: Main): @Composable () -> Unit = {
        val navigator = LocalNavigator.currentOrThrow
        BottomAppBar {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Each factory call runs during composition and returns the onClick lambda for its
                // button.
                Button(onClick = SelectedServerListAction(navigator)) { Text("سرورها") }
                Button(onClick = SelectedServerPackagesAction(navigator)) { Text("بسته ها") }
                Button(onClick = SelectedServerDepositAction(navigator)) { Text("افزایش موجودی") }
            }
        }
    }

    /**
     * Scaffold body: the scaffold's padding keeps it clear of both bars, and the column scrolls
     * vertically so every card stays reachable on short screens.
     */
    private fun contentBody(main: Main): @Composable (PaddingValues) -> Unit = { paddingValues ->
        Column(
            modifier = Modifier.padding(paddingValues).fillMaxWidth().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Account and quota cards side by side, spaced evenly.
            Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                Profile()
                Status()
            }
            // Server picker, then the connect control, then the traffic counters.
            SelectedServer()
            ConnectionButton()
            Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                Download()
                Upload()
            }
        }
    }

    /**
     * Connects through the chosen server with the user's ad settings, or disconnects.
     */
    private fun connectionButtonClick() {
        // Tap handler for the round button. From Disconnected it starts a connection, from
        // Connected it stops the tunnel, and in Connecting or Disconnecting it does nothing.
        when (UiState.connectionState) {
            ConnectionState.Disconnected -> {
                // Set to Connecting before the asynchronous server lookup, so the ring shows at
                // once and, while the state reads Connecting, further taps land in the empty
                // branch.
                UiState.onStateChange(ConnectionState.Connecting)
                ApiHelper.findBestServer { server ->
                    if (server == null) {
                        // No server found: return to Disconnected so the button can be used again;
                        // startVpn is not called.
                        UiState.onStateChange(ConnectionState.Disconnected)
                        return@findBestServer
                    }
                    // The user's ad-blocking choices from Config are written onto the chosen
                    // server object just before it is handed to the bridge.
                    server.BlockAds = Config.blockAds
                    server.BlockIrAds = Config.blockIrAds
                    // Starts the tunnel with the session token; the move to Connected is not made
                    // in this method.
                    UiState.mmBridge.startVpn(server, UiState.session.value.token)
                }
            }
            // Only stops the tunnel; no state change is made here.
            ConnectionState.Connected -> UiState.mmBridge.stopVpn()
            else -> {}
        }
    }
}
