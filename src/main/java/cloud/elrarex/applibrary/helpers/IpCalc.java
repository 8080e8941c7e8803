package cloud.elrarex.applibrary.helpers;

// The host addresses of an IPv4 network given by an address and its prefix length.
public class IpCalc {
    private final long network;
    private final long broadcast;

    public IpCalc(String ipAddress, String prefixLength) {
        long ip = NetworkUtils.ipAddressToInt(ipAddress) & 0xFFFFFFFFL;
        long mask = (0xFFFFFFFFL << (32 - Integer.parseInt(prefixLength))) & 0xFFFFFFFFL;
        network = ip & mask;
        broadcast = network | (~mask & 0xFFFFFFFFL);
    }

    // "first-last": the addresses between the network and broadcast addresses.
    public String getValidIpRange() {
        return toDotted(network + 1) + "-" + toDotted(broadcast - 1);
    }

    public int getNumberOfHosts() {
        return (int) (broadcast - network - 1);
    }

    private static String toDotted(long ip) {
        return ((ip >> 24) & 255) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255);
    }
}
