/*
 * Hosts the Compose UI and is the bridge the UI uses to reach the platform: starting and stopping
 * the VPN service, clipboard, links, stored preferences and controller requests. onCreate
 * registers the activity in MyApplication.mainActivity so application-level tunnel events reach
 * it. init must store the BridgeCallback before any state or statistic is pushed, because callback
 * is lateinit. Starting the VPN first asks the system for VPN consent, and the service starts
 * either at once or after onActivityResult confirms it. State changes and statistics flow back to
 * the UI through callback.
 */
package pro.fendetor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import config.Server
import screens.theme.md_theme_dark_background
import tunnel.TunnelEventListener
import unnamed.BridgeCallback
import unnamed.ConnectionState
import unnamed.MainView
import unnamed.MmBridge

class MainActivity : AppCompatActivity(), MmBridge, TunnelEventListener {


    var selectedServer: Server? = null
    /**
     * Request code that ties the VPN consent dialog's result back to onActivityResult.
     */
    val intentRequest = 123

    companion object {
        /**
         * Static, so the callback set by init is shared by every activity instance; reading it
         * before init throws UninitializedPropertyAccessException.
         */
        lateinit var callback: BridgeCallback
    }

    var token: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()

        super.onCreate(savedInstanceState)

        window.statusBarColor = md_theme_dark_background.hashCode()
        window.navigationBarColor = md_theme_dark_background.hashCode()

        // Lets MyApplication's tunnel listener forward statistics and ready events here until
        // onDestroy clears it.
        MyApplication.mainActivity = this

        setContent {
            MainView(this)
        }

    }

    override fun startVpn(server: Server, token: String) {
        Log.d("Tag","starting vpn")
        // Points the server's data directory at the app's private files folder before the server
        // is stored.
        server.DataDir = filesDir.absolutePath
        this.selectedServer = server
        this.token = token
        // prepare returns null when VPN permission is already granted, otherwise the consent
        // dialog intent; if the user declines, the service is never started.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, intentRequest)
        } else {
            startService()
        }
    }

    override fun stopVpn() {
        // Reports Disconnecting immediately; Disconnected arrives later only through vpnStopped.
        callback.onStateChange(ConnectionState.Disconnecting)
        val myService = Intent(this, MyVpnService::class.java)
        // The service gets this action through the same startService path used to start it.
        myService.action = "stop"
        startService(myService)
    }

    fun vpnStopped() {
        callback.onStateChange(ConnectionState.Disconnected)
    }

    override fun init(callback: BridgeCallback) {
        MainActivity.callback = callback
    }

    override fun request(
        timeout: Int,
        server: Server,
        req: String,
        res: (Int, String) -> Unit
    ) {
        MyApplication.controller.request(timeout, server, req, res)
    }

    override fun call(timeout: Int, res: (Int, String) -> Unit, vararg req: String) {
        MyApplication.controller.call(timeout, res, req = req)
    }

    override fun copyToClipboard(content: String) {
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("VPN", content)
        clipboardManager.setPrimaryClip(clipData)
    }

    override fun openLink(link: String) {
        val customTab = Intent(Intent.ACTION_VIEW)
        customTab.data = Uri.parse(link)
        startActivity(customTab)
    }


    private fun startService() {
        val myService = Intent(this, MyVpnService::class.java)
        startService(myService)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == intentRequest && resultCode == RESULT_OK) {
            startService()
        }
    }

    override fun onStartedListener() {

    }

    override fun statistic(up: Int, down: Int, totalUp: Int, totalDown: Int) {
        callback.statistic(up, down, totalUp, totalDown)
        // When no service is registered, vpnService is null and only the UI receives the numbers.
        MyApplication.vpnService?.statistic(up, down, totalUp, totalDown)
    }

    override fun deviceFingerprint(res: (String) -> Unit) {
        res(Build.FINGERPRINT)
    }

    override fun ready() {
    }

    override fun getConfig(key: String, def: String): String {
        val preferences = this.getSharedPreferences("config", Context.MODE_PRIVATE)

        // getString returns def when the key is absent, so with a non-null def the assertion
        // holds.
        return preferences.getString(key, def)!!
    }

    override fun setConfig(key: String, value: String) {
        val preferences = this.getSharedPreferences("config", Context.MODE_PRIVATE)

        // apply writes asynchronously; this is the same "config" file MyFirebaseMessagingService
        // updates.
        preferences.edit().putString(key, value).apply()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing the static reference keeps application-level events from reaching a destroyed
        // activity.
        MyApplication.mainActivity = null
    }

    override fun platform(): String {
        return "android"
    }

    fun vpnConnected() {
        callback.onStateChange(ConnectionState.Connected)
    }
}
