package pro.fendetor

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.net.InetAddress
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.ArrayList
import unnamed.Constants

/**
 * Mirrors packets as a pcap stream to every connected socket.
 */
class PcapDebug {
    var packetDebug = Constants.IsDebug
    private val sockets = ArrayList<Socket>()
    val header = byteArrayOf(
        0xd4.toByte(),
        0xc3.toByte(), 0xb2.toByte(), 0xa1.toByte(), 0x02, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        , 0x00, 0x80.toByte(), 0x00, 0x00,
        0x65, 0x00, 0x00, 0x00 // network: DLT_RAW
    )

    /**
     * Synchronized so packets from several bridge threads reach each socket as whole records,
     * never interleaved.
     */
    @Synchronized
    fun writePacket(arr: ByteArray, time: Long, len: Int) {
        val closeList = ArrayList<Socket>()
        for (socket in sockets) {
            try {
                val outputStream: OutputStream = socket.getOutputStream()
                // Record header: seconds, then the millisecond remainder as microseconds, so
                // 1234567 ms gives 1234 and 567000. The length is written twice, as captured and
                // as original size.
                outputStream.write(intToByteArray(time / 1000))
                outputStream.write(intToByteArray(time % 1000 * 1000))
                outputStream.write(intToByteArray(len.toLong()))
                outputStream.write(intToByteArray(len.toLong()))
                outputStream.write(arr, 0, len)
            } catch (e: Exception) {
                e.printStackTrace()
                socket.close()
                closeList.add(socket)
            }
        }
        // drop failed sockets after iterating, not while iterating
        sockets.removeAll(closeList)
    }

    fun byteArrayOfInts(vararg ints: Int): ByteArray {
        val ret = ByteArray(ints.size)
        for (i in ret.indices) {
            ret[i] = ints[i].toByte()
        }
        return ret
    }

    /**
     * Keeps the low four bytes, least significant first, so 0x01020304 becomes 04 03 02 01. Higher
     * bits are dropped.
     */
    fun intToByteArray(a: Long): ByteArray {
        return byteArrayOf(
            (a and 0xFF).toByte(),
            (a shr 8 and 0xFF).toByte(),
            (a shr 16 and 0xFF).toByte(),
            (a shr 24 and 0xFF).toByte()
        )
    }

    /**
     * With packet debugging on, the tunnel core gets one end of a socket pair instead of the tun fd,
     * and the two bridge threads copy the packets across, mirroring them to the pcap clients of
     * PCAP_PORT on loopback. Returns the fd to hand on.
     */
    fun newFileBridge(fd: FileDescriptor, fdi: Int): Int {
        if (!packetDebug) return fdi
        val socks = ParcelFileDescriptor.createSocketPair()
        PcapDebugFileBridgeThread(fd, this, FileOutputStream(socks[0].fileDescriptor)).start()
        PcapDebugSocketBridgeThread(socks, this, FileOutputStream(fd)).start()
        val server = ServerSocket(PCAP_PORT, 50, InetAddress.getLoopbackAddress())
        Thread { acceptLoop(server, this) }.start()
        return socks[1].fd
    }

    companion object {
        const val PCAP_PORT = 52325

        private fun acceptLoop(server: ServerSocket, owner: PcapDebug) {
            while (true) {
                val accept: Socket = server.accept()
                // Each client gets the file header before any packet record.
                accept.getOutputStream().write(owner.header)
                owner.sockets.add(accept)
            }
        }
    }
}
