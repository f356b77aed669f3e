package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talmefen.stub.DispatchServer;

/**
 * The OBD2 speed reader as far as it runs without a device (job 56): the adapter set in the settings
 * is started with the sign-in, and with Bluetooth off the toolbar shows the OBD error.
 */
@RunWith(RobolectricTestRunner.class)
public class ObdTest extends SignedIn {
    @Override
    DispatchServer startServer() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("TADRIVER", 0).edit()
                .putBoolean(MainMaterialActivity.OBD2_IS_ENABLED, true)
                .putString(MainMaterialActivity.OBD2_ADAPTER_ADDRESS, "00:11:22:33:44:55")
                .putInt(MainMaterialActivity.OBD2_PROTOCOL, 0).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        return super.startServer();
    }

    @Test
    public void adapterWithBluetoothOffShowsTheObdErrorOnTheToolbar() throws Exception {
        ImageView obd = act.findViewById(R.id.ivOBDIcon);
        assertTrue(await(obd::isShown, 5_000));
        assertEquals(R.drawable.ic_obd_off_tb, shadowOf(obd.getDrawable()).getCreatedFromResId());
    }
}
