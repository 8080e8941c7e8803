/*
 * Holds what is known about one discovered device: address, ID, type, firmware, generation,
 * removal and discoverability flags, and a settings JSON object. Equality depends on both the ID
 * and the discovery time, while the hash uses the ID alone. So objects with the same ID share a
 * hash bucket, and the time window decides whether they match.
 */
package cloud.elrarex.smartcontrol.helpers;

import org.json.JSONObject;

public class DeviceData {

    private String ip;
    private String id;
    private long discoveredTime;
    private String type;
    private String firmwareVersion;
    private int generation = 1;
    private boolean toRemove;
    private boolean discoverable;
    private JSONObject setings;


    public DeviceData(String ip, String id, long discoveredTime, String type) {
        this.firmwareVersion = "";
        this.toRemove = false;
        this.discoverable = true;
        this.setings = new JSONObject();
        this.ip = ip;
        this.id = id;
        this.discoveredTime = discoveredTime;
        this.type = type;
    }

    /**
     * Starts from the same defaults as the short constructor, then overwrites firmware, generation
     * and discoverability with the given values.
     */
    public DeviceData(String ip, String id, long discoveredTime, String type, String firmwareVersion, int generation, boolean discoverable) {
        this.firmwareVersion = "";
        this.toRemove = false;
        this.discoverable = true;
        this.setings = new JSONObject();
        this.ip = ip;
        this.id = id;
        this.discoveredTime = discoveredTime;
        this.type = type;
        this.firmwareVersion = firmwareVersion;
        this.generation = generation;
        this.discoverable = discoverable;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getDiscoveredTime() {
        return discoveredTime;
    }

    public void setDiscoveredTime(long discoveredTime) {
        this.discoveredTime = discoveredTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "" + id + ":" + ip + ":" + discoveredTime + ":" + type + ":" + firmwareVersion;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceData) {
            // Matches when the IDs are equal and this object's discovery time plus 70000 ms
            // exceeds the other's. For example, this found at 1,000,000 and the other at 1,050,000
            // match, but not if the other was found at 1,080,000. Only this object's time is
            // shifted, so swapping the two objects can change the answer.
            if (this.id.equals(((DeviceData) obj).getId()) && this.discoveredTime + 70000 > ((DeviceData) obj).getDiscoveredTime() ) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // A null id hashes to 31; otherwise the hash is 31 plus the id's hash code.
        int result = prime + ((id==null) ? 0 : id.hashCode());
        return result;
    }

    public String getFirmwareVersion() {
        // Returns an empty string rather than null, because the setter accepts null.
        return firmwareVersion != null ? firmwareVersion : "";
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public boolean isToRemove() {
        return toRemove;
    }

    public void setToRemove(boolean toRemove) {
        this.toRemove = toRemove;
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public void setDiscoverable(boolean discoverable) {
        this.discoverable = discoverable;
    }

    public boolean isDiscoverable() {
        return this.discoverable;
    }

    public void setSettings(JSONObject settings) {
        this.setings = settings;
    }

    public JSONObject getSettings() {
        return this.setings;
    }
}
