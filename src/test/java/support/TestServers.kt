/*
 * Support shared by the test classes: a pair of loopback servers started once per JVM, a polling
 * wait helper and a log lookup. Tests steer the servers at runtime by changing httpRoutes and
 * refusedDownloads. These are concurrent collections because the server threads read them while
 * test threads write them. Each test class calls startWithNewHome from @BeforeAll. await then lets
 * a test wait for the launcher's background work, and logged checks the message part of
 * launcherLogs.
 */
package support

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtpReply
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import utils.launcherLogs

/**
 * Real servers on loopback at the ports of src/test/resources/config.properties: Apache FtpServer
 * serving the game tree in stubs/ftp and refusing the downloads named in [refusedDownloads], and the
 * JDK's HttpServer answering each path from [httpRoutes], where status 0 drops the connection unanswered.
 */
object TestServers {
    const val FTP_PORT = 21921
    const val HTTP_PORT = 21980
    /**
     * Falls back to the working directory when basedir is unset; absoluteFile fixes the path at
     * first use, and the FTP home below is built from it.
     */
    val projectDir = File(System.getProperty("basedir", ".")).absoluteFile
    /**
     * Maps a request path to its status and body, for example "/status.txt" to 200 and a JSON
     * body.
     */
    val httpRoutes = ConcurrentHashMap<String, Pair<Int, String>>()
    val refusedDownloads: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Kotlin's default lazy is synchronized, so however many classes call startWithNewHome the
     * servers start only once, and nothing here stops them before the JVM exits.
     */
    private val started by lazy {
        val factory = FtpServerFactory()
        val listener = ListenerFactory().apply { serverAddress = "127.0.0.1"; port = FTP_PORT }
        factory.addListener("default", listener.createListener())
        factory.ftplets = mapOf("refuse" to object : DefaultFtplet() {
            override fun onDownloadStart(session: FtpSession, request: FtpRequest): FtpletResult {
                // Compared with the raw RETR argument, so an entry blocks a file only if the
                // client names it exactly that way.
                if (request.argument !in refusedDownloads) return FtpletResult.DEFAULT
                // The 550 reply followed by SKIP means FtpServer sends no data, and the client
                // sees a failed transfer.
                session.write(DefaultFtpReply(550, "refused"))
                return FtpletResult.SKIP
            }
        })
        factory.userManager.save(BaseUser().apply {
            name = "launcher"
            password = "stand-in"
            // Remote paths resolve under stubs/ftp, so /swg_secura_client is
            // stubs/ftp/swg_secura_client.
            homeDirectory = File(projectDir, "stubs/ftp").path
        })
        factory.createServer().start()

        HttpServer.create(InetSocketAddress("127.0.0.1", HTTP_PORT), 0).apply {
            createContext("/") { exchange ->
                val (code, body) = httpRoutes[exchange.requestURI.path] ?: (404 to "not found")
                // Closing without sending headers makes the client see a dropped connection rather
                // than an HTTP error.
                if (code == 0) return@createContext exchange.close()
                val bytes = body.toByteArray()
                // The length comes from the encoded bytes, not the string length, so non-ASCII
                // bodies still match their Content-Length.
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        true
    }

    /** Starts both servers once and gives this test class its own user.home, with a space as many have. */
    fun startWithNewHome() {
        // Reading the lazy value is what triggers the start.
        started
        // Each call makes a new temporary directory, so every test class starts from an empty
        // home.
        System.setProperty("user.home", Files.createTempDirectory("launcher home").toString())
    }
}

fun await(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // The condition is tested before the clock, so a condition already true returns at once
        // even with a zero timeout; otherwise it is polled every 20 ms until check throws.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}

/**
 * Matches a substring of each log entry's message, for example logged("FTP connection failed").
 */
fun logged(text: String) = launcherLogs.value.any { it.first.contains(text) }
