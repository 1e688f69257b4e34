/*
 * Runs the VPN as a foreground service that others reach through MyApplication.vpnService. A start
 * command takes the server and token from the main activity and builds the tun interface. It then
 * either starts Tor and waits for torConnected, or brings the tunnel up at once. The answer to the
 * controller's tun2socks start decides the rest: 200 tells the activity it is connected, and any
 * other code stops everything.
 */
package pro.fendetor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import config.Server
import utils.BytesToString

/**
 * The VPN: builds the tun interface, hands its fd to the tunnel core and reports the state to the
 * activity. A start intent with action "stop" takes the tunnel down.
 */
class MyVpnService : VpnService() {

    private var vpnInterface: ParcelFileDescriptor? = null
    private var torManager: TorManager? = null
    private val pcapDebug = PcapDebug()
    /**
     * Set by each start command and read by tunnelUp, so torConnected must not be called before a
     * start.
     */
    private lateinit var server: Server
    private var token = ""

    override fun onCreate() {
        super.onCreate()
        MyApplication.vpnService = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "stop") {
            stop()
            return START_NOT_STICKY
        }
        // Without a main activity or a selected server nothing starts, and the system is asked not
        // to restart the service.
        val activity = MyApplication.mainActivity ?: return START_NOT_STICKY
        server = activity.selectedServer ?: return START_NOT_STICKY
        token = activity.token
        startForeground(NOTIFICATION_ID, notification(""))
        vpnInterface = Builder()
            .setSession(server.name)
            .addAddress(InetAddress.getByName("10.10.10.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("10.10.10.1"))
            .establish()
        if (server.UseTor) {
            torManager = TorManager(this).also { it.startTorService(server.TorServerConfig) }
        } else {
            tunnelUp()
        }
        // After a kill the system may restart the service with a null intent, which then goes
        // through the activity checks again.
        return START_STICKY
    }

    /**
     * Called once Tor has built its circuit; the tunnel then goes up through it.
     */
    fun torConnected() = tunnelUp()

    private fun tunnelUp() {
        // Without an interface, -1 is sent; otherwise the int that PcapDebug's newFileBridge
        // returns is passed as text.
        val fd = vpnInterface?.let { pcapDebug.newFileBridge(it.fileDescriptor, it.fd) } ?: -1
        MyApplication.controller.startTun2Socks(fd.toString(), server, token) { code, _ ->
            if (code == 200) MyApplication.mainActivity?.vpnConnected() else stop()
        }
    }

    fun stop() {
        MyApplication.controller.stopTun2Socks { _, _ -> }
        torManager?.stopTor()
        vpnInterface?.close()
        vpnInterface = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        MyApplication.mainActivity?.vpnStopped()
    }

    fun statistic(up: Int, down: Int, totalUp: Int, totalDown: Int) {
        val text = "↑ ${BytesToString(up.toLong())}/s ↓ ${BytesToString(down.toLong())}/s  " +
            "(${BytesToString(totalUp.toLong())} / ${BytesToString(totalDown.toLong())})"
        // Posting under the same id replaces the ongoing notification instead of adding a new one.
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        val action = PendingIntent.getBroadcast(
            this, 0, Intent(this, NotificationActionReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("VPN")
            .setContentText(text)
            .setContentIntent(action)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        MyApplication.vpnService = null
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL = "vpn"
    }
}
