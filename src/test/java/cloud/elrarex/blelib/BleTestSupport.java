package cloud.elrarex.blelib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the adapter switched on, waiting while the main looper runs, collecting a flow. */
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
        FlowKt.launchIn(FlowKt.onEach(flow, (value, continuation) -> {
            list.add(value);
            return Unit.INSTANCE;
        }), CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()));
        waitFor(() -> flow.getSubscriptionCount().getValue() > 0, 5000);
        return list;
    }

    public static BleRequest request(int type, String uuid, byte[] value) {
        BleRequest request = new BleRequest();
        request.setRequestType(type);
        request.setCharacteristicUUID(uuid);
        request.setValue(value);
        return request;
    }
}
