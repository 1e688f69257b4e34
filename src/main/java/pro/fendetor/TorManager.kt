/*
 * Writes a custom torrc built from a TorServerConfig, then binds to TorService. Once Tor has a
 * control connection and a SOCKS port, it subscribes a TorEventListener to circuit and status
 * events. TorEventListener sets torConnected; stopTor resets it, and also unbinds and interrupts
 * the pending wait. On SDK 29 and above, mExecutor runs both the binding callbacks and the wait
 * loop, and stopTor shuts it down.
 */
package pro.fendetor

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.util.Log
import config.TorServerConfig
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.torproject.jni.TorService

class TorManager(val context: MyVpnService) {
    private var torServiceConnection: ServiceConnection? = null
    private var shouldUnbindTorService = false
    /**
     * After stopTor calls shutdownNow, this pool accepts no new tasks, so a stopped manager cannot
     * start Tor again.
     */
    private val mExecutor: ExecutorService = Executors.newCachedThreadPool()
    private var mTorEventListener: TorEventListener? = null
    val TAG = "TorManager"
    /**
     * Set true by TorEventListener on CIRCUIT_ESTABLISHED and reset to false by stopTor.
     */
    var torConnected = false

    fun debug(msg: String?) {
        Log.d(TAG, msg!!)
    }

    @Synchronized
    @Throws(Exception::class)
    fun startTorService(config: TorServerConfig) {

        // update tor config file torrc.custom
        val torrc = updateTorrcCustomFile(config)
        // Returns without binding if the torrc that was just written is missing or unreadable.
        if (torrc != null && (!torrc.exists() || !torrc.canRead())) {
            return
        }


        torServiceConnection = object : ServiceConnection {

            override fun onServiceConnected(name: ComponentName, service: IBinder) = mExecutor.execute {
                val torService = (service as TorService.LocalBinder).getService()
                // Polls every 200 ms, off the thread that delivers the callback, until the control
                // connection exists and a SOCKS port is assigned. stopTor's interruption ends the wait.
                while (torService.torControlConnection == null || torService.socksPort == -1) {
                    try {
                        Thread.sleep(200)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        return@execute
                    }
                }

                // The listener is registered before setEvents, so it is in place before any
                // subscribed event can arrive.
                mTorEventListener = TorEventListener(this@TorManager, torService)


                torService
                    .torControlConnection
                    .addRawEventListener(mTorEventListener)

                // STATUS_CLIENT events carry CIRCUIT_ESTABLISHED, which is the text
                // TorEventListener matches in the event data.
                val torServiceEvents = listOf(
                    "CIRC",
                    "STATUS_GENERAL",
                    "STATUS_CLIENT"
                )
                val eventsList = ArrayList(torServiceEvents)
                torService.torControlConnection.setEvents(eventsList)
            }


            // Every way the binding can end leads to stopTor, which unbinds only if the bind had
            // succeeded.
            override fun onServiceDisconnected(componentName: ComponentName) {
                Log.d(TAG, "TorService: onServiceDisconnected")
                stopTor()
            }

            override fun onNullBinding(componentName: ComponentName) {
                Log.w(TAG, "TorService: was unable to bind: onNullBinding")
                stopTor()
            }

            override fun onBindingDied(componentName: ComponentName) {
                Log.w(TAG, "TorService: onBindingDied")
                stopTor()
            }
        }


        val torService = Intent(context, TorService::class.java)
        // Below SDK 29, the callbacks arrive on the main thread; the executor overload delivers
        // them on mExecutor instead. The returned boolean records whether unbindService is owed
        // later.
        shouldUnbindTorService = if (Build.VERSION.SDK_INT < 29) {
            context.bindService(torService, torServiceConnection!!, Context.BIND_AUTO_CREATE)
        } else {
            context.bindService(
                torService, Context.BIND_AUTO_CREATE, mExecutor, torServiceConnection!!
            )
        }


    }

    fun stopTor() {
        if (shouldUnbindTorService) {
            context.unbindService(torServiceConnection!!)
            shouldUnbindTorService = false;
        }
        // Interrupts the polling sleep, whose handler then returns without registering the
        // listener.
        mExecutor.shutdownNow()
        torConnected = false;
    }

    @Throws(IOException::class)
    private fun updateTorrcCustomFile(config: TorServerConfig): File? {
        val extraLines = StringBuffer()
        extraLines.append("RunAsDaemon 0\nClientOnly 1\n")
        // SOCKSPort comes from the config, while the DNS port and the obfs4 transport address are
        // fixed. MaxCircuitDirtiness is in seconds, so 2592000 / 86400 gives 30 days of circuit
        // reuse.
        extraLines.append("SOCKSPort ").append(config.SocksAddress)
            .append("\nSocksPolicy accept *:*\nDNSPort 42093\nMaxCircuitDirtiness 2592000\nClientTransportPlugin obfs4 socks5 127.0.0.1:9040\n")

        // Writes one line per listed node, and an empty list adds nothing.
        for (node in config.Middles) {
            extraLines.append("MiddleNodes ").append(node).append("\n")
        }

        for (node in config.Exits) {
            extraLines.append("ExitNodes ").append(node).append("\n")
        }

        // UseBridges is written only when at least one bridge is listed, followed by one Bridge
        // line for each.
        if (config.Bridges.isNotEmpty()) {
            extraLines.append("UseBridges 1\n")
            for (bridge in config.Bridges) {
                extraLines.append("Bridge ").append(bridge).append("\n")
            }
        }

        debug("torrc.custom=$extraLines")

        val torrc: File? = TorService.getTorrc(context)
        // FileWriter opens the file in truncate mode, so each start replaces the previous contents
        // instead of appending.
        val ps = PrintWriter(FileWriter(torrc))
        ps.print(extraLines)
        ps.flush()
        ps.close()
        return torrc
    }
}
