// Stand-in for a network printer (raw TCP "port 9100" printing), which the app reaches at the
// AppSettings `system_printer_ip` on port 9100. Listens on 127.0.0.1 only, takes each job the app
// sends (a PDF wrapped in PJL: UEL, @PJL lines, ENTER LANGUAGE=PDF, the PDF, UEL) and keeps the PJL
// commands and the PDF the job carries.
package com.dratetia.smileprintauto.stubs

import java.io.ByteArrayOutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class NetworkPrinterStandIn(port: Int = 9100) : AutoCloseable {

    class Job(val raw: ByteArray) {
        private val text = String(raw, Charsets.ISO_8859_1)

        /** The @PJL command lines of the job, in order. */
        val pjl: List<String> = Regex("@PJL[^\r\n]*").findAll(text).map { it.value }.toList()

        /** The PDF the job carries, from %PDF- to the last %%EOF, or null if there is none. */
        val pdf: ByteArray? = text.indexOf("%PDF-").takeIf { it >= 0 }?.let { start ->
            val end = text.lastIndexOf("%%EOF").takeIf { it > start }?.plus(5) ?: raw.size
            raw.copyOfRange(start, end)
        }
    }

    private val server: ServerSocket = bind(port)
    private val received = LinkedBlockingQueue<Job>()
    val jobs = mutableListOf<Job>()
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "network-printer-stand-in") {
            while (!server.isClosed) {
                try {
                    server.accept().use { socket ->
                        val bytes = ByteArrayOutputStream()
                        socket.getInputStream().copyTo(bytes)
                        if (bytes.size() > 0) {
                            val job = Job(bytes.toByteArray())
                            synchronized(jobs) { jobs.add(job) }
                            received.add(job)
                        }
                    }
                } catch (e: SocketException) {
                    // closed
                }
            }
        }
    }

    /** Waits for the next job the app sends. */
    fun awaitJob(timeoutMs: Long = 30_000): Job? = received.poll(timeoutMs, TimeUnit.MILLISECONDS)

    override fun close() = server.close()

    private companion object {
        // Another run on this machine may hold the port for a moment: retry for a while.
        fun bind(port: Int): ServerSocket {
            repeat(100) {
                try {
                    return ServerSocket().apply {
                        reuseAddress = true
                        bind(java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
                    }
                } catch (e: BindException) {
                    Thread.sleep(200)
                }
            }
            return ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        }
    }
}
