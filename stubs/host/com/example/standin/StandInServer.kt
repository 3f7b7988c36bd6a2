// The HTTPS server on this machine that carries the game-server and XL1-node stand-ins: OkHttp's
// mockwebserver on 127.0.0.1:443 with the certificate from -Dstandin.keystore (PKCS12, password
// changeit, made at build time for service.example and api.chain.xyo.network). Requests for
// api.chain.xyo.network (or path /rpc) go to Xl1NodeStandIn, the rest to GameServerStandIn.
// The JVM resolves those names to 127.0.0.1 through -Djdk.net.hosts.file and trusts the
// certificate through -Djavax.net.ssl.trustStore; the app's URLs stay as written.
package com.example.standin

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object StandInServer {
    private var server: MockWebServer? = null

    // The running server's closer, kept JVM-wide: another Robolectric sandbox (its own copy of this
    // object) may still hold port 443 when a test class forgot stop().
    private const val RUNNING = "standin.server.running"

    @Synchronized fun start() {
        if (server != null) return
        (System.getProperties()[RUNNING] as? java.io.Closeable)?.close()
        val keystore = System.getProperty("standin.keystore")?.let(::File)?.takeIf { it.isFile }
            ?: error("Run with -Dstandin.keystore=<PKCS12 server keystore> (the build makes target/standin-server.p12)")
        val password = System.getProperty("standin.keystorePassword", "changeit").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = route(request)
            }
            start(InetAddress.getLoopbackAddress(), 443)
        }
        System.getProperties()[RUNNING] = java.io.Closeable { stop() }
    }

    @Synchronized fun stop() {
        server?.shutdown()
        server = null
        System.getProperties().remove(RUNNING)
    }

    /** The bodies of the requests recorded so far on [path] (e.g. "/v1/runs/start"), oldest first; drains the record. */
    @Synchronized fun takeBodies(path: String): List<String> =
        generateSequence { server?.takeRequest(0, TimeUnit.MILLISECONDS) }.filter { it.path == path }.map { it.body.readUtf8() }.toList()

    private fun route(request: RecordedRequest): MockResponse = try {
        val host = request.getHeader("Host")?.substringBefore(':')
        val path = request.requestUrl?.encodedPath ?: request.path ?: "/"
        val body = request.body.peek().readUtf8() // peek: the recorded request keeps its body
        if (host == "api.chain.xyo.network" || path == "/rpc") {
            if (request.method == "POST" && path == "/rpc") json(200, Xl1NodeStandIn.handle(body)) else json(404, """{"error":"not_found"}""")
        } else {
            val reply = GameServerStandIn.handle(request.method ?: "GET", path, request.getHeader("Authorization"), body)
            json(reply.status, reply.body).setHeader("Content-Type", reply.contentType)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        json(500, """{"error":"server_error"}""")
    }

    private fun json(status: Int, body: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body)
}
