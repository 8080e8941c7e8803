// Stand-in for the name lookup of a Network under Robolectric: Android's bundled HTTP stack resolves
// through Network.getAllByName, which calls a libcore-only method, so Network.openConnection fails on the
// JVM. This resolves with the JVM, so a connection opened on a Wi-Fi Network reaches a loopback server.
package stubs.wifi;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(Network.class)
public class LoopbackNetworkShadow extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
