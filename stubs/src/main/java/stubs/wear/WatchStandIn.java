/*
 * Stand-in for the watches and the Play services wearable transport, which do not run here (under Robolectric the
 * served clients fail every Task with API-not-available). Robolectric shadows of the node, capability, message and
 * data clients Wearable hands out answer from the watches registered here, with Tasks that complete: reachable
 * watches and their capabilities, and every message and data item each watch received, kept in order.
 */
package stubs.wear;

import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.WearableStatusCodes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class WatchStandIn {

    /** A watch paired with the phone: what it offers and what it received ("path payload", in order). */
    public static final class Watch implements Node {
        public final String id, name;
        public final Set<String> capabilities = new LinkedHashSet<>();
        public volatile boolean reachable = true;
        public final List<String> received = new CopyOnWriteArrayList<>();

        Watch(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public String getId() { return id; }
        @Override public String getDisplayName() { return name; }
        @Override public boolean isNearby() { return reachable; }
        @Override public String toString() { return name + "(" + id + ")"; }
    }

    public static final Map<String, Watch> watches = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final AtomicInteger requestIds = new AtomicInteger();

    private WatchStandIn() {
    }

    public static Watch add(String id, String name, String... capabilities) {
        Watch w = new Watch(id, name);
        Collections.addAll(w.capabilities, capabilities);
        watches.put(id, w);
        return w;
    }

    public static void reset() {
        watches.clear();
    }

    private static List<Node> reachable(String capability) {
        List<Node> nodes = new ArrayList<>();
        synchronized (watches) {
            for (Watch w : watches.values())
                if (w.reachable && (capability == null || w.capabilities.contains(capability))) nodes.add(w);
        }
        return nodes;
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzfv", isInAndroidSdk = false)
    public static class NodeClientShadow {
        @Implementation
        public Task<List<Node>> getConnectedNodes() {
            return Tasks.forResult(reachable(null));
        }
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzaf", isInAndroidSdk = false)
    public static class CapabilityClientShadow {
        @Implementation
        public Task<CapabilityInfo> getCapability(String capability, int filter) {
            Set<Node> nodes = new LinkedHashSet<>(reachable(capability));
            return Tasks.forResult(new CapabilityInfo() {
                @Override public String getName() { return capability; }
                @Override public Set<Node> getNodes() { return nodes; }
            });
        }
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzfi", isInAndroidSdk = false)
    public static class MessageClientShadow {
        @Implementation
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            Watch w = watches.get(nodeId);
            if (w == null || !w.reachable)
                return Tasks.forException(new ApiException(new Status(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED, "node " + nodeId + " not connected")));
            w.received.add(path + " " + new String(data, StandardCharsets.UTF_8));
            return Tasks.forResult(requestIds.incrementAndGet());
        }
    }

    /** The data layer syncs an item to every reachable watch. */
    @Implements(className = "com.google.android.gms.wearable.internal.zzcw", isInAndroidSdk = false)
    public static class DataClientShadow {
        @Implementation
        public Task<DataItem> putDataItem(PutDataRequest request) {
            List<Node> nodes = reachable(null);
            // With no reachable watch this Task fails, whereas the real data layer stores the item
            // locally, succeeds, and syncs the item to watches once they connect.
            if (nodes.isEmpty())
                return Tasks.forException(new ApiException(new Status(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED, "no watch connected")));
            byte[] data = request.getData();
            for (Node n : nodes) ((Watch) n).received.add(request.getUri().getPath() + " " + DataMap.fromByteArray(data));
            Uri uri = request.getUri();
            return Tasks.forResult(new DataItem() {
                @Override public Uri getUri() { return uri; }
                @Override public byte[] getData() { return data; }
                @Override public DataItem setData(byte[] d) { throw new UnsupportedOperationException(); }
                @Override public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
                @Override public DataItem freeze() { return this; }
                @Override public boolean isDataValid() { return true; }
            });
        }
    }
}
