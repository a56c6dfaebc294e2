// Stand-in for android.net.Network's per-network name lookup (on a phone it asks the network's own
// DNS through a libcore call the JVM lacks): resolves with the host's resolver; sockets come from
// Robolectric's ShadowNetwork socket factory.
package androidhost

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowHostNetwork : ShadowNetwork() {
  @Implementation
  protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

  @Implementation
  protected fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
