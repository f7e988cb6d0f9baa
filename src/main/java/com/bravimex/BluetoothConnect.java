/*
 * Opens a client RFCOMM connection to a remote Bluetooth device, given by its MAC address, on the
 * default adapter. It returns the connected socket, or null when the socket cannot be created or
 * the connect attempt fails. Comm.SetupComPort uses the result.
 */
package com.bravimex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnect
{
    private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mBluetoothSocket;
    private BluetoothDevice mBluetoothDevice;
    Function fun = new Function();

    public BluetoothSocket startConnectThread(String connectAddress)
    {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(connectAddress);

        try {
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
        } catch (IOException e) {
            return null;
        }

        // Discovery is cancelled before connect() because a running scan slows or disrupts
        // connection setup.
        mBluetoothAdapter.cancelDiscovery();

        try {
            mBluetoothSocket.connect();
        } catch (IOException connectException) {
            try {
                mBluetoothSocket.close();
            } catch (IOException closeException) {
                return null;
            }
            return null;
        }

        return mBluetoothSocket;
    }
}
