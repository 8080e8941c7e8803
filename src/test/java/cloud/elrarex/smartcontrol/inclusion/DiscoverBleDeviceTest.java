package cloud.elrarex.smartcontrol.inclusion;

import static org.junit.Assert.assertEquals;

import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.Session;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubs.ble.PeerGattShadow;

/** The Bluetooth device service screen with the cloud stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, PeerGattShadow.class})
public class DiscoverBleDeviceTest {
    private Session session;

    @Before
    public void start() throws Exception {
        session = new Session(new File("../run/cloud"), new PrintStream(OutputStream.nullOutputStream())).start();
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void backReturnsNothingProcessed() throws Exception {
        DiscoverBleDevice screen = Robolectric.buildActivity(DiscoverBleDevice.class).setup().get();
        session.settle();
        screen.onBackPressed();
        assertEquals(7691, Shadows.shadowOf(screen).getResultCode());
        assertEquals(0, Shadows.shadowOf(screen).getResultIntent().getIntExtra("processed", -1));
    }
}
