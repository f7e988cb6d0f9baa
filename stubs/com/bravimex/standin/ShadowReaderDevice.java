/*
 * Stands in for the UHF RFID reader module (a device, not rebuilt): a Robolectric shadow of
 * BluetoothDevice, named in robolectric.properties, that hangs UhfReaderStandIn on the two pipes of
 * every RFCOMM socket opened at the reader's address. At any other address opening the socket
 * fails, as it does where no reader answers.
 */
package com.bravimex.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (!device.getAddress().equals(UhfReaderStandIn.address)) {
            throw new IOException("no reader at " + device.getAddress());
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        UhfReaderStandIn.reader.serve(socket, pipes.getOutputStreamSink(), pipes.getInputStreamFeeder());
        return socket;
    }
}
