// Stand-in for cn.zmyf.netty.NettyClient (outside code, not served): a line-based TCP client on a plain java.net.Socket.
package cn.zmyf.netty

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

class NettyClient private constructor() {
    @Volatile private var socket: Socket? = null
    @Volatile private var writer: Writer? = null
    private var target = ""
    @Volatile private var listener: ((String) -> Unit)? = null
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "NettyClient-send").apply { isDaemon = true } }

    fun setOnMessageListener(l: ((String) -> Unit)?) {
        listener = l
    }

    fun isConnected() = writer != null

    @Synchronized
    fun connect(host: String, port: Int) {
        if (target == "$host:$port" && socket?.isClosed == false) return
        disconnect()
        val s = Socket()
        socket = s
        target = "$host:$port"
        Thread({
            try {
                s.connect(InetSocketAddress(host, port), 10_000)
                writer = s.getOutputStream().writer(Charsets.UTF_8)
                BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        listener?.invoke(line)
                    }
                }
            } catch (e: Exception) {
                System.err.println("NettyClient $host:$port: $e")
            } finally {
                if (socket === s) writer = null
                try { s.close() } catch (e: Exception) { }
            }
        }, "NettyClient").apply { isDaemon = true }.start()
    }

    fun send(text: String) {
        val w = writer ?: return
        sender.execute {
            try {
                w.write(text + "\n")
                w.flush()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @Synchronized
    fun disconnect() {
        writer = null
        socket?.let { try { it.close() } catch (e: Exception) { } }
        socket = null
    }

    companion object {
        private val client by lazy { NettyClient() }

        @JvmStatic
        fun getInstance(): NettyClient = client
    }
}
