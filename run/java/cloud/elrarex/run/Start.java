package cloud.elrarex.run;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ble.PeerGattShadow;
import stubs.wear.WatchStandIn;
import stubs.location.LocationSettingsShadow;
import stubs.wifi.LoopbackNetworkShadow;
import stubs.wifi.WifiAirShadow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The start command (./start): runs the app under Robolectric with the stand-ins, playing the page with the lines
 * read from the file given as argument, or from standard input. Usage: Start [lines-file] (system property
 * start.cloud: the cloud stand-in's folder, default run/cloud).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, PeerGattShadow.class, WatchStandIn.NodeClientShadow.class, WatchStandIn.CapabilityClientShadow.class,
        WatchStandIn.MessageClientShadow.class, WatchStandIn.DataClientShadow.class,
        LocationSettingsShadow.class, WifiAirShadow.class, LoopbackNetworkShadow.class})
public class Start {

    public static void main(String[] args) {
        // the test below runs in Robolectric's class loader: hand the arguments over as properties
        if (args.length > 0) System.setProperty("start.lines", args[0]);
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) f.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String lines = System.getProperty("start.lines");
        Session session = new Session(new File(System.getProperty("start.cloud", "run/cloud")), System.out).start();
        try (BufferedReader in = new BufferedReader(lines != null ? new FileReader(lines) : new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) session.line(line);
        } finally {
            session.stop();
        }
    }
}
