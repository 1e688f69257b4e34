/*
 * Watches raw Tor control events. When an event's data contains CIRCUIT_ESTABLISHED, it marks
 * TorManager connected and notifies the VPN service.
 */
package pro.fendetor

import android.util.Log
import net.freehaven.tor.control.RawEventListener
import org.torproject.jni.TorService

class TorEventListener(
    val torManager: TorManager,
    val torService: TorService
) : RawEventListener {
    override fun onEvent(keyword: String, data: String) {
        Log.d("Tag", "event: $keyword $data")
        if (data.contains("CIRCUIT_ESTABLISHED")) {
            torManager.torConnected = true
            torManager.context.torConnected()
        }
    }

}
