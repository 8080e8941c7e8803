package cloud.elrarex.blelib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import cloud.elrarex.blelib.rpc.RpcInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;

import org.robolectric.RuntimeEnvironment;

/** Test helpers (the start command's blelib lines use them too): the adapter switched on, waiting while the main
 * looper runs, collecting a flow, RpcHandler's reads and writes as BleConnection requests. */
public final class BleTestSupport {
    private BleTestSupport() {
    }

    public static BluetoothAdapter adapterOn() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Runs the main looper (where the stand-in answers) until done holds. */
    public static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public static <T> List<T> collect(MutableSharedFlow<T> flow) throws InterruptedException {
        List<T> list = new CopyOnWriteArrayList<>();
        collect(flow, list::add);
        return list;
    }

    /** Hands each value of the flow to each, from the moment this returns (cancel the job to stop). */
    public static <T> Job collect(MutableSharedFlow<T> flow, Consumer<T> each) throws InterruptedException {
        int before = flow.getSubscriptionCount().getValue();
        Job job = FlowKt.launchIn(FlowKt.onEach(flow, (value, continuation) -> {
            each.accept(value);
            return Unit.INSTANCE;
        }), CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()));
        waitFor(() -> flow.getSubscriptionCount().getValue() > before, 5000);
        return job;
    }

    /** RpcHandler's reads and writes as requests of the connection; a failed read is not answered. */
    public static RpcInterface rpcInterface(BleConnection connection) {
        return new RpcInterface() {
            @Override
            public void write(String uuid, byte[] data) {
                connection.enqueueRequest(request(BleRequest.REQUEST_TYPE_WRITE, uuid, data));
            }

            @Override
            public void read(String uuid, Function2<? super String, ? super byte[], Boolean> result) {
                BleRequest read = request(BleRequest.REQUEST_TYPE_READ, uuid, null);
                read.setCompletion(done -> {
                    if (done.getError() == null && done.getValue() != null) result.invoke(uuid, done.getValue());
                    return Unit.INSTANCE;
                });
                connection.enqueueRequest(read);
            }
        };
    }

    public static BleRequest request(int type, String uuid, byte[] value) {
        BleRequest request = new BleRequest();
        request.setRequestType(type);
        request.setCharacteristicUUID(uuid);
        request.setValue(value);
        return request;
    }
}
