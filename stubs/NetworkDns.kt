/*
 * Stand-in for a part of the phone: Android resolves names per network (Network.getAllByName),
 * which Robolectric's Network cannot do on a plain JVM. This shadow resolves through the
 * machine's own resolver, so code that binds its traffic to a Network (the remote-support agent)
 * runs for real. Used with @Config(shadows = [NetworkDns::class]). Not part of the app.
 */
package stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class NetworkDns : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
