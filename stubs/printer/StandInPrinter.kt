/*
 * Stand-in for a network receipt/kitchen printer (raw ESC/POS over TCP, usually port 9100), which
 * can't be had here. It listens on 127.0.0.1 and keeps the bytes each connection sends, one job
 * per connection, in arrival order. It prints nothing and answers nothing.
 */
package standin.printer

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import kotlin.concurrent.thread

class StandInPrinter(port: Int = 0) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val received = mutableListOf<ByteArray>()
    private val lock = Object()

    /** The port it listens on (a free one when started with port 0). */
    val port: Int get() = server.localPort

    /** The jobs received so far. */
    val jobs: List<ByteArray> get() = synchronized(lock) { received.toList() }

    init {
        thread(isDaemon = true, name = "standin-printer-$port") {
            try {
                while (true) {
                    val bytes = server.accept().use { it.getInputStream().readBytes() }
                    synchronized(lock) { received.add(bytes); lock.notifyAll() }
                }
            } catch (_: SocketException) {} // closed
        }
    }

    /** Waits up to [timeoutMs] until [count] jobs have arrived, then returns the jobs. */
    fun awaitJobs(count: Int, timeoutMs: Long = 5000): List<ByteArray> = synchronized(lock) {
        val end = System.currentTimeMillis() + timeoutMs
        while (received.size < count && System.currentTimeMillis() < end) lock.wait(maxOf(1, end - System.currentTimeMillis()))
        received.toList()
    }

    override fun close() = server.close()
}
