/*
 * Starts process-wide services when the app launches: the reporting library, the Firebase "config"
 * topic subscription and the shared TunnelController. The controller's listener starts the client
 * controller on a new thread once the tunnel reports it has started. It forwards statistics and
 * ready events to whichever MainActivity is registered in the companion, and drops them when none
 * is. The companion also holds the current VPN service instance, which other classes read.
 */
package pro.fendetor

import android.app.Application
import android.util.Log
import clientController.ClientController
import com.bugsee.library.Bugsee
import com.bugsee.library.events.BugseeLogLevel
import com.google.firebase.Firebase
import com.google.firebase.messaging.messaging
import tunnel.TunnelController
import tunnel.TunnelEventListener

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        Bugsee.launch(
            this,
            "BUGSEE_APP_TOKEN",
            hashMapOf<String, Any>(
                "VideoEnabled" to false,
                "NotificationBarTrigger" to false,
                "ShakeToReport" to false,
                "ViewHierarchyEnabled" to false,
                "LogLevel" to BugseeLogLevel.Warning
            )
        )

        Firebase.messaging.subscribeToTopic("config")

        controller.start(object : TunnelEventListener {
            override fun onStartedListener() {
                Thread {
                    Log.d("Tag", "running library")
                    // Runs on its own thread so the listener callback returns without waiting for
                    // the controller.
                    ClientController.startController(false)
                }.start()
            }

            override fun statistic(up: Int, down: Int, totalUp: Int, totalDown: Int) {
                mainActivity?.statistic(up, down, totalUp, totalDown)
            }

            override fun ready() {
                mainActivity?.ready()
            }
        })

    }

    companion object {
        val controller = TunnelController()

        var mainActivity: MainActivity? = null
        var vpnService: MyVpnService? = null
    }
}
