/*
 * Stand-in for the customer's home network: the run makes a network namespace with a veth pair
 * (the phone's side 10.77.0.1, the router 10.77.0.2, a private address as the agent requires) and
 * runs RouterPage inside it on port 80 in its own JVM. Needs root for ip netns. Only this pair of
 * addresses is used; nothing else on any private or public range is reached. Not part of the app.
 */
package stubs

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

class RouterHost {
    val gateway = "10.77.0.2"
    private val id = ProcessHandle.current().pid() % 100000
    private val ns = "isp-router-$id"
    private val phoneSide = "vph$id"
    private val routerSide = "vrt$id"
    private var proc: Process? = null

    private fun sh(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${cmd.joinToString(" ")}: $out" }
    }

    fun start(): RouterHost {
        stop()
        sh("ip", "netns", "add", ns)
        sh("ip", "link", "add", phoneSide, "type", "veth", "peer", "name", routerSide)
        sh("ip", "link", "set", routerSide, "netns", ns)
        sh("ip", "addr", "add", "10.77.0.1/30", "dev", phoneSide)
        sh("ip", "link", "set", phoneSide, "up")
        sh("ip", "netns", "exec", ns, "ip", "addr", "add", "$gateway/30", "dev", routerSide)
        sh("ip", "netns", "exec", ns, "ip", "link", "set", routerSide, "up")
        sh("ip", "netns", "exec", ns, "ip", "link", "set", "lo", "up")
        val java = File(System.getProperty("java.home"), "bin/java").path
        proc = ProcessBuilder("ip", "netns", "exec", ns, java, "-cp", System.getProperty("java.class.path"), "stubs.RouterPageKt", gateway, "80")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 15_000
        while (runCatching { Socket().use { it.connect(InetSocketAddress(gateway, 80), 500) } }.isFailure) {
            check(System.currentTimeMillis() < end) { "router page did not start" }
            Thread.sleep(200)
        }
        return this
    }

    fun stop() {
        proc?.destroyForcibly()?.waitFor(); proc = null
        runCatching { sh("ip", "link", "del", phoneSide) }
        runCatching { sh("ip", "netns", "del", ns) }
    }
}
