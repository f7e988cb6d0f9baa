/*
 * Runs MainActivity and then ConnectDev under Robolectric with a Bluetooth adapter that is enabled
 * and bonded to two devices: the reader at UhfReaderStandIn.address and a phone at NO_READER,
 * where connecting fails. Tests click through the screens and check the device list rows, the
 * toasts, the discovery dialog and the result ConnectDev hands back. main is kept across calls to
 * openConnectDev, so a result delivered to it shapes the extras of the next opening. Tests that
 * connect end with a disconnect.
 */
package com.bravimex.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.bravimex.standin.UhfReaderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Runs the demo app as a user would: MainActivity, then ConnectDev, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class DemoAppTest {

    /**
     * A bonded device at an address where no reader answers, used for the failing connection.
     */
    private static final String NO_READER = "00:15:83:00:00:99";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private MainActivity main;
    private ShadowActivity.IntentForResult started;

    @Before
    public void pairReaderAndPhone() {
        // A new reader object per test, so no connection state carries over.
        UhfReaderStandIn.reader = new UhfReaderStandIn();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device(UhfReaderStandIn.address, "Reader", true), device(NO_READER, "Phone", true))));
    }

    /**
     * Builds a device through Robolectric's shadow with the given name and bond state.
     */
    private static BluetoothDevice device(String address, String name, boolean bonded) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return device;
    }

    /** Opens MainActivity, or reuses it, and clicks its button to open ConnectDev. */
    private ConnectDev openConnectDev() {
        // main is created once per test, so a connFlag delivered by receiveResult is kept for the
        // next click.
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.BtConnectDev).performClick();
        // The intent MainActivity started is kept in started and used to build ConnectDev, so
        // ConnectDev sees the same extras.
        started = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ConnectDev.class, started.intent).setup().get();
    }

    private static List<String> rows(ConnectDev dev) {
        ListView list = dev.findViewById(R.id.LvDevList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is a map whose deviceInfo entry is the name, a newline and the address.
            rows.add(((Map<?, ?>) list.getItemAtPosition(i)).get("deviceInfo").toString());
        }
        return rows;
    }

    /** Clicks the row of that address and confirms when asked; returns the toast shown. */
    private static String clickRow(ConnectDev dev, String address) {
        ListView list = dev.findViewById(R.id.LvDevList);
        int before = ShadowToast.shownToastCount();
        int position = 0;
        while (!rows(dev).get(position).endsWith(address)) position++;
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // No new toast means the click opened a confirm dialog, whose positive button is then
        // pressed; when already connected the toast comes straight from the click.
        if (ShadowToast.shownToastCount() == before) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static String clickDisconnect(ConnectDev dev) {
        dev.findViewById(R.id.BtDisconnect).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static ConnectDev listPaired(ConnectDev dev) {
        dev.findViewById(R.id.RbPairedDev).performClick();
        return dev;
    }

    @Test
    public void launcherOpensConnectDevWithBothExtras() {
        ConnectDev dev = openConnectDev();
        assertEquals(ConnectDev.class.getName(), started.intent.getComponent().getClassName());
        assertFalse(started.intent.getBooleanExtra("connFlag", true));
        assertEquals(new ArrayList<String>(), started.intent.getStringArrayListExtra("deviceList"));
        assertTrue(rows(dev).isEmpty());
    }

    @Test
    public void pairedDevicesAreListed() {
        ConnectDev dev = listPaired(openConnectDev());
        assertEquals(new HashSet<>(Arrays.asList("Reader\n" + UhfReaderStandIn.address, "Phone\n" + NO_READER)),
                new HashSet<>(rows(dev)));
    }

    @Test
    public void searchListsNamedNewDevicesUntilCancelled() {
        ConnectDev dev = openConnectDev();
        // Choosing new devices starts discovery and shows a progress dialog.
        dev.findViewById(R.id.RbNewDev).performClick();
        assertTrue(adapter.isDiscovering());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());

        // Three found devices: unbonded and named, bonded, and unbonded without a name; only the
        // first is expected as a row.
        for (BluetoothDevice found : Arrays.asList(device("00:15:83:00:00:05", "New", false),
                device("00:15:83:00:00:06", "Bonded", true), device("00:15:83:00:00:07", null, false))) {
            dev.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("New\n00:15:83:00:00:05"), rows(dev));

        ((ProgressDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isDiscovering());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmedRowConnectsOnlyToAReader() {
        ConnectDev dev = listPaired(openConnectDev());
        // The phone fails, the reader connects, and after that a row click reports already
        // connected without asking.
        assertEquals("连接失败", clickRow(dev, NO_READER));
        assertEquals("连接成功\n", clickRow(dev, UhfReaderStandIn.address));
        assertEquals("已连接", clickRow(dev, NO_READER));
        clickDisconnect(dev);
    }

    @Test
    public void disconnectNeedsAConnection() {
        ConnectDev dev = listPaired(openConnectDev());
        // Before any connection, disconnect only shows a toast saying none is connected.
        assertEquals("尚未连接蓝牙设备", clickDisconnect(dev));
        clickRow(dev, UhfReaderStandIn.address);
        assertEquals("断开成功", clickDisconnect(dev));
    }

    @Test
    public void backHandsConnFlagToTheNextOpening() {
        ConnectDev dev = listPaired(openConnectDev());
        clickRow(dev, UhfReaderStandIn.address);
        // Back sets result code 1 with connFlag in the intent; passing it to main lets the next
        // ConnectDev start with connFlag true, so clicking the reader reports it as connected.
        dev.onBackPressed();
        assertEquals(1, shadowOf(dev).getResultCode());
        shadowOf(main).receiveResult(started.intent, 1, shadowOf(dev).getResultIntent());

        ConnectDev next = listPaired(openConnectDev());
        assertTrue(started.intent.getBooleanExtra("connFlag", false));
        assertEquals("已连接", clickRow(next, UhfReaderStandIn.address));
        assertEquals("断开成功", clickDisconnect(next));
    }
}
