/*
 * Tests the OBD2 speed reader with a Bluetooth adapter set in the preferences before the sign-in.
 * The shadow registered in Config makes the insecure RFCOMM socket the app opens a Robolectric
 * socket with readable and writable streams. startServer reads the test's name: tests starting
 * with "answering" get Bluetooth on and a thread that answers as an ELM327 adapter; the other
 * tests get Bluetooth off. One test then checks the toolbar's OBD error icon, and the other
 * records the speed the service reports to a screen.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.talmefen.stub.DispatchServer;

/**
 * The OBD2 speed reader: the adapter set in the settings is started with the sign-in; with
 * Bluetooth off the toolbar shows the OBD error, with an adapter that answers its readings reach the screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ObdTest.Rfcomm.class)
public class ObdTest extends OrderScreens {
    /**
     * This address is both stored as the adapter in the preferences and used to reach the
     * simulated device.
     */
    static final String ADAPTER = "00:11:22:33:44:55";

    /** The device's Bluetooth: Robolectric's, with the insecure RFCOMM socket the app opens. */
    @Implements(BluetoothDevice.class)
    public static class Rfcomm extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Routes the insecure socket call to Robolectric's ordinary RFCOMM socket, whose
            // streams the test can read and feed.
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    @Rule
    public TestName test = new TestName();

    @Override
    DispatchServer startServer() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("TADRIVER", 0).edit()
                .putBoolean(MainMaterialActivity.OBD2_IS_ENABLED, true)
                .putString(MainMaterialActivity.OBD2_ADAPTER_ADDRESS, ADAPTER)
                .putInt(MainMaterialActivity.OBD2_PROTOCOL, 0).commit();
        // The test method's name chooses the setup, so a new test must start with "answering" to
        // get Bluetooth on and a responding adapter.
        boolean adapterOn = test.getMethodName().startsWith("answering");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(adapterOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        if (adapterOn) {
            // Connecting needs BLUETOOTH_CONNECT, which is granted only in the adapter-on case.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            answerAsElm327();
        }
        return super.startServer();
    }

    /** An ELM327 adapter at the other end of the socket: "OK" to each setting, 60 km/h to the speed query. */
    private static void answerAsElm327() throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADAPTER)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The sink yields the bytes the app writes, and the feeder supplies the bytes the app
        // reads.
        InputStream asked = shadowOf(socket).getOutputStreamSink();
        OutputStream answer = shadowOf(socket).getInputStreamFeeder();
        Thread adapter = new Thread(() -> {
            StringBuilder command = new StringBuilder();
            try {
                // Collects characters up to a carriage return, which ends each command.
                for (int c; (c = asked.read()) != -1; ) {
                    if (c != '\r') {
                        command.append((char) c);
                        continue;
                    }
                    // Spaces are dropped before comparing; 010D is the standard speed query, and
                    // 0x3C in the reply is 60 km/h. Every other command gets OK, and each reply
                    // ends with the '>' prompt.
                    answer.write((command.toString().replace(" ", "").equals("010D") ? "41 0D 3C\r>" : "OK\r>").getBytes());
                    answer.flush();
                    command.setLength(0);
                }
            } catch (IOException ended) {
                // the app has closed the connection
            }
        });
        // As a daemon the thread does not keep the JVM alive if the app never closes the socket.
        adapter.setDaemon(true);
        adapter.start();
    }

    @Test
    public void adapterWithBluetoothOffShowsTheObdErrorOnTheToolbar() throws Exception {
        ImageView obd = act.findViewById(R.id.ivOBDIcon);
        assertTrue(await(obd::isShown, 5_000));
        assertEquals(R.drawable.ic_obd_off_tb, shadowOf(obd.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void answeringAdaptersSpeedReachesTheScreensWithoutWaitingForGps() throws Exception {
        // Feeds up to five GPS fixes, one second apart, until the service holds an accepted
        // location.
        for (int i = 0; i < 5 && service().lastOKlocation == null; i++) {
            fix(55.75, 37.62, 10);
            advance(1);
        }
        List<String> told = new CopyOnWriteArrayList<>(); // what a screen hears: speed and source
        // A dynamic proxy stands in for a screen and records only onDistanceUpdate's third and
        // fourth arguments, speed and source, as one string.
        service().setCallback("screen", (TalmefenService.TalmefenServiceCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {TalmefenService.TalmefenServiceCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDistanceUpdate")) {
                        told.add(args[2] + " " + args[3]);
                    }
                    return null;
                }));
        // The list of reports is the failure message, showing what the screen heard instead of 60
        // OBD.
        assertTrue(told.toString(), await(() -> told.contains("60 OBD"), 10_000));
    }
}
