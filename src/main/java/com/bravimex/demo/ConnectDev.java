/*
 * Lets the user pick a Bluetooth device and connect the reader to it, either from the bonded list
 * or from a fresh discovery scan. Each entry is a name and address joined by a newline, stored in
 * the static deviceList behind one SimpleAdapter. The paired option fills the list directly, while
 * discovery fills it through MyBroadCastReceiver as devices are found. A confirmed item click
 * hands the address to the shared ModuleControl, and the resulting connFlag is returned to the
 * calling activity when the user presses back.
 */
package com.bravimex.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.bravimex.ModuleControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 连接设备(Activity)
 *
 *
 */
public class ConnectDev extends Activity {

    RadioGroup RgSearchDev;
    RadioButton RbPairedDev;
    RadioButton RbNewDev;
    ListView LvDevList;
    Button BtDisconnect;

    ProgressDialog progressDialog;
    volatile UpdateThread td;//最近一次搜索的更新线程
    private BluetoothAdapter myAdapter;//蓝牙设配器

    /**
     * Static, so the same controller and its connection outlive this activity and are shared by
     * every instance of it.
     */
    private static ModuleControl moduleControl = new ModuleControl();//主控类

    private static String sConn = null;//连接状態

    private static String deviceMAC = null;//连接设备MAC地址
    /**
     * Starts from the connFlag extra and is sent back in onBackPressed. While it is true, item
     * clicks only report the existing connection.
     */
    private boolean connFlag = false;
    /**
     * Passed unchanged to UhfReaderConnect on every connect; nothing here changes it from 0.
     */
    private byte flagCrc = 0x00;
    private ArrayList<String> tempList = new ArrayList<String>();

    /**
     * Static and cleared in onCreate, so entries from an earlier instance are dropped when the
     * screen opens again.
     */
    private static List<HashMap<String, String>> deviceList = new ArrayList<HashMap<String, String>>();
    private static SimpleAdapter simpleadapter;

    private static String sFrequency = null;
    private static String sPower = null;

    MyBroadCastReceiver myBroadCastReceiver = new MyBroadCastReceiver();

    /**
     * Created on the main thread, so handleMessage runs there and may touch the dialog even though
     * UpdateThread sends the messages.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // UpdateThread's last message is 13, the only value above 12, so the dialog closes
            // after that final step.
            if (msg.what > 12) {
                progressDialog.cancel();
            }
            progressDialog.setProgress(msg.what);
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devlist);

        RgSearchDev = (RadioGroup) findViewById(R.id.RgSearchDev);
        RbPairedDev = (RadioButton) findViewById(R.id.RbPairedDev);
        RbNewDev = (RadioButton) findViewById(R.id.RbNewDev);
        LvDevList = (ListView) findViewById(R.id.LvDevList);
        BtDisconnect = (Button) findViewById(R.id.BtDisconnect);

        myAdapter = BluetoothAdapter.getDefaultAdapter();

        BtDisconnect.setOnClickListener(new BtDisconnectClickListener());
        RgSearchDev.setOnCheckedChangeListener(new RgSearchDevCheckedChangeListener());
        LvDevList.setOnItemClickListener(new LvDevListItemClickListener());

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(myBroadCastReceiver, filter);
        deviceList.clear();
        simpleadapter = new SimpleAdapter(this, deviceList,
                R.layout.devlist_items, new String[]{"deviceInfo"},
                new int[]{R.id.TvDevItem});
        LvDevList.setAdapter(simpleadapter);

        // The caller must supply the deviceList extra. Each item must already be a name and
        // address separated by a newline, because item clicks split on that newline.
        connFlag = this.getIntent().getBooleanExtra("connFlag", false);

        tempList = this.getIntent().getStringArrayListExtra("deviceList");
        for (String item : tempList) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("deviceInfo", item);
            deviceList.add(map);
            simpleadapter.notifyDataSetChanged();
        }

    }

    /**
     * 搜索添加已配对的设备
     */
    private void AddPairedDevList() {
        deviceList.clear();
        // startActivity returns at once without waiting for the user, so the bonded set below is
        // read whether or not the adapter was turned on.
        if (!myAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(intent);
        }

        Set<BluetoothDevice> devices = myAdapter.getBondedDevices();
        int deviceCount = devices.size();
        if (deviceCount > 0) {
            for (Iterator<BluetoothDevice> iterator = devices.iterator(); iterator
                    .hasNext(); ) {
                BluetoothDevice bluetoothDevice = iterator.next();
                String deviceStr = bluetoothDevice.getName() + "\n"
                        + bluetoothDevice.getAddress();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("deviceInfo", deviceStr);
                deviceList.add(map);
                simpleadapter.notifyDataSetChanged();
            }
        }
    }

    class LvDevListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (connFlag) {
                Toast.makeText(getApplicationContext(), "已连接", Toast.LENGTH_SHORT).show();
            } else {
                @SuppressWarnings("unchecked")
                String selectedBtDevInfo = ((HashMap<String, String>) LvDevList
                        .getItemAtPosition(position)).get("deviceInfo");
                // Index 1 of the split is the address, because every entry is built as name,
                // newline, address.
                deviceMAC = selectedBtDevInfo.split("\n")[1];
                if (deviceMAC != "") {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConnectDev.this);
                    builder.setMessage("确认连接：\n\n" + selectedBtDevInfo);
                    builder.setTitle("提示");
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    byte b[] = new byte[1];
                                    // b is a one-byte array passed to UhfReaderConnect; its
                                    // contents are not read here afterwards.
                                    if (moduleControl.UhfReaderConnect(deviceMAC, b, flagCrc)) {
                                        connFlag = true;
                                        sConn = "连接成功";
                                        Log.v("BreakPoint", "connected");

                                    } else {
                                        sConn = "连接失败";
                                    }

                                    // Both branches show the same sConn text; the success branch
                                    // adds a trailing newline.
                                    if (connFlag) {
                                        Toast.makeText(
                                                getApplicationContext(),
                                                sConn + "\n",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                sConn, Toast.LENGTH_SHORT).show();
                                    }
                                }

                            });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }

                            });

                    builder.create().show();

                }
            }
        }

    }

    public class RgSearchDevCheckedChangeListener implements
            RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Both branches clear the list first, so each choice starts from an empty view.
            if (checkedId == RbPairedDev.getId()) {
                deviceList.clear();
                simpleadapter.notifyDataSetChanged();
                AddPairedDevList();
            } else {
                deviceList.clear();
                simpleadapter.notifyDataSetChanged();
                // Discovery results arrive later through MyBroadCastReceiver, which onCreate
                // registered for ACTION_FOUND.
                myAdapter.startDiscovery();
                progress("正在搜索", "请稍等……");
            }
        }

    }

    class BtDisconnectClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!connFlag) {
                Toast.makeText(getApplicationContext(), "尚未连接蓝牙设备", Toast.LENGTH_SHORT).show();
            } else {
                // connFlag is cleared only when the controller reports success. On failure, the
                // screen still treats the reader as connected.
                if (moduleControl.UhfReaderDisconnect() == true) {
                    connFlag = false;
                    Toast.makeText(getApplicationContext(), "断开成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "断开失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    public void progress(String title, String message) {
        // Each call puts a new dialog and update thread in the fields, and only that thread sends,
        // so the handler always updates the dialog of the most recent scan.
        progressDialog = new ProgressDialog(this);
        td = new UpdateThread();
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setTitle(title);
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消搜索", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling stops discovery as well as closing the dialog. UpdateThread is not
                // stopped here and keeps sending its messages.
                myAdapter.cancelDiscovery();
                progressDialog.cancel();
            }
        });
        progressDialog.show();
        td.start();
    }

    class UpdateThread extends Thread {
        @Override
        public void run() {
            // Sends 0 at once, then sleeps one second before each of 0 to 13. The dialog therefore
            // closes about fourteen seconds after the scan starts.
            if (td == this) handler.sendEmptyMessage(0);
            for (int i = 0; i <= 13; i++) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (td == this) handler.sendEmptyMessage(i);
            }
        }
    }

    public class MyBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Bonded devices are skipped because the paired option lists them. Unnamed devices
                // are dropped so that each entry has text before the newline.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (device.getName() != null && !device.getName().isEmpty()) {
                        String deviceStr = device.getName() + "\n"
                                + device.getAddress();
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("deviceInfo", deviceStr);
                        deviceList.add(map);
                        simpleadapter.notifyDataSetChanged();
                        // Scrolls to the newest entry so the latest device found stays in view.
                        LvDevList.setSelection(deviceList.size() - 1);
                    }
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any scan and undoes the registerReceiver call from onCreate; these two calls must
        // stay paired.
        myAdapter.cancelDiscovery();
        unregisterReceiver(myBroadCastReceiver);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The result must be set before super.onBackPressed finishes the activity, so that the
        // caller receives connFlag under result code 1.
        intent.putExtra("connFlag", connFlag);
        setResult(1, intent);
        super.onBackPressed();
    }


}
