/*
 * Handles the reverse direction. It reads what the tunnel core writes to socks[1] from the paired
 * socks[0] end. Each packet is mirrored through PcapDebug.writePacket and then written to the tun
 * descriptor. The same 65535-byte buffer is reused, and the loop stops on the first IOException.
 */
package pro.fendetor

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

class PcapDebugSocketBridgeThread(
    private val socks: Array<ParcelFileDescriptor>,
    private val owner: PcapDebug,
    private val sout: FileOutputStream
) : Thread() {
    override fun run() {
        val fin = FileInputStream(socks[0].fileDescriptor)
        val packet = ByteBuffer.allocate(65535)
        while (true) {
            try {
                val len = fin.read(packet.array())
                if (len > 0) {
                    owner.writePacket(packet.array(), System.currentTimeMillis(), len)
                    sout.write(packet.array(), 0, len)
                    packet.clear()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }
    }
}
