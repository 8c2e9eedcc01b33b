/*
 * Starts ProviderStub the first time port is read and shares the port through the stub.port system
 * property, so every test class in the JVM uses one server.
 */
package app.cybevio

import java.io.File
import stubs.ProviderStub

/**
 * The stand-in provider and update server (stubs/ProviderStub.java), started once per test JVM on
 * a free port for HTTP and on 443 for updates.example, serving a fresh copy of stubs/data.
 */
object Stub {
    val data = File("target/stub-data")

    val port: Int
        get() = synchronized(System.getProperties()) {
            System.getProperty("stub.port")?.toInt() ?: run {
                // A start copies stubs/data afresh, which replaces any files earlier runs changed.
                data.deleteRecursively()
                File("stubs/data").copyRecursively(data)
                val s = ProviderStub(data, File("target/stub"))
                // Port 0 lets the system pick a free port, which is then read back through port().
                s.start(0, 443)
                System.setProperty("stub.port", s.port().toString())
                s.port()
            }
        }

    /** What a user types as the server: host and port, no scheme. */
    val server get() = "127.0.0.1:$port"

    fun url(path: String) = "http://127.0.0.1:$port$path"
}
