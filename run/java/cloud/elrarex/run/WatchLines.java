package cloud.elrarex.run;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.wearable.SyncDevicesToWearableActivity;

import org.robolectric.Robolectric;

import stubs.wear.WatchStandIn;

/**
 * The watch lines of the start command (the watch stand-in in stubs/ plays the watches and the transport).
 * <pre>
 * watch add ID NAME [capable]   pairs a reachable watch; capable: it offers the app's device capability
 * watch choose ID NAME..        opens the phone's watch chooser (the page's call syncDevicesToWearable), picks watch ID,
 *                               ticks the device rows NAME.., saves
 * watch                         lists what each watch received: WATCH name path payload
 * </pre>
 */
final class WatchLines {

    private WatchLines() {
    }

    static void add(Session session) {
        WatchStandIn.reset();
        session.kinds.put("watch", WatchLines::line);
    }

    private static void line(Session s, String rest) throws Exception {
        String[] a = rest.trim().isEmpty() ? new String[0] : rest.trim().split("\\s+");
        if (a.length == 0) {
            if (WatchStandIn.watches.isEmpty()) s.emit("WATCH none paired");
            for (WatchStandIn.Watch w : WatchStandIn.watches.values())
                for (String got : w.received) s.emit("WATCH " + w.name + " " + got);
        } else if (a[0].equals("add")) {
            WatchStandIn.add(a[1], a[2], a.length > 3 && a[3].equals("capable") ? new String[] {"cloud.elrarex.capability.ACCEPT_SHELLY_DEVICES"} : new String[0]);
        } else if (a[0].equals("choose")) {
            s.page("https://app.native/syncDevicesToWearable");
            SyncDevicesToWearableActivity chooser = Robolectric.buildActivity(SyncDevicesToWearableActivity.class, shadowOf(s.app).getNextStartedActivity()).setup().get();
            s.settle();
            click(s, chooser.findViewById(R.id.wearableList), a[1], true);
            for (int n = 2; n < a.length; n++) click(s, chooser.findViewById(R.id.deviceList), a[n], false);
            chooser.findViewById(R.id.btnSave).performClick();
            s.settle();
        } else s.emit("ERROR unknown watch line: " + rest);
    }

    /** Clicks the row whose name (or, for a watch, id) is given. */
    private static void click(Session s, RecyclerView list, String name, boolean byId) throws Exception {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView shown = row.itemView.findViewById(byId ? R.id.tDevices : R.id.tName);
            if (shown.getText().toString().equals(name)) row.itemView.performClick();
        }
        s.settle();
    }
}
