/*
 * Copies packets read from the tun descriptor into the bridge's end of the socket pair, so they
 * reach the tunnel core on the other end. Each packet goes through PcapDebug.writePacket before it
 * is forwarded, so pcap clients see it first.
 */
package pro.fendetor

import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

class PcapDebugFileBridgeThread(
    private val fd: FileDescriptor,
    private val owner: PcapDebug,
    private val fout: FileOutputStream
) : Thread() {
    override fun run() {
        val fin = FileInputStream(fd)
        val packet = ByteBuffer.allocate(65535)
        while (true) {
            try {
                // A tun read returns one packet, so len is the length recorded in the pcap record.
                val len = fin.read(packet.array())
                if (len > 0) {
                    owner.writePacket(packet.array(), System.currentTimeMillis(), len)
                    fout.write(packet.array(), 0, len)
                    packet.clear()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }
    }
}
