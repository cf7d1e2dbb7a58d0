package org.prirevia.clearimageiptv

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * Starts the provider stand-in from stubs/ for the tests, once per data folder, on a free port of
 * 127.0.0.1; it logs each request to [log]. The processes end with the test JVM.
 */
object ProviderStub {
    private val started = mutableMapOf<String, String>()
    val log: File = File.createTempFile("provider-stub", ".log")

    @Synchronized
    fun start(data: File = File("stubs/provider-data")): String = started.getOrPut(data.absolutePath) {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/provider_stub.py", "--port", "$port", "--data", data.absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "provider stub did not start: ${log.readText()}" }
            Thread.sleep(50)
        }
        "http://127.0.0.1:$port"
    }
}
